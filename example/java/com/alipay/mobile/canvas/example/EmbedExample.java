/*
 * Plays the web container and host around CanvasEmbedViewController for two embeds in one session.
 * canvas1 uses a texture view and canvas2 draws into a Surface the container hands in. Before any
 * embed it sets debug mode, config for the debug view and font preload, device level, an engine
 * stack entry and an event tracker. It then walks canvas1 through create, view, attach, render,
 * surface, resize, touches, frames, render info, trace events, downgrade records and snapshot, and
 * both embeds through destroy. Page serves as page, session and bridge at once and answers
 * downloadFile with a local font. Main-looper idling and sleeps between steps let posted work run
 * before each print.
 */
package com.alipay.mobile.canvas.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.ariver.engine.api.EngineStack;
import com.alibaba.ariver.kernel.api.track.Event;
import com.alibaba.ariver.kernel.api.track.EventTracker;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.canvas.tinyapp.CanvasEmbedViewController;
import com.alipay.mobile.canvas.util.CanvasDowngrade;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.downgrade.DowngradeService;
import com.alipay.mobile.downgrade.abnormal.Abnormal;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.monitor.api.DevicePerformanceToolset;
import com.alipay.mobile.monitor.api.MonitorFactory;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.CanvasTraceUtils;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.view.ExternalSurfaceCanvasView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.HashMap;

/**
 * The web container embeds a canvas in a page through CanvasEmbedViewController.
 */
class EmbedExample {
    /**
     * Matches the whitelist set in CanvasExample and the debug view whitelist set below.
     */
    private static final String APP_ID = "2021000000000001";
    /**
     * The same session as the app loaded in CanvasExample.appLoad; the isolate is looked up by
     * this id.
     */
    private static final String SESSION_ID = "session-1";

    static void run() {
        // The activity is set up and given window focus before any view is added.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        // What the container and the wallet hand in: debug build, config, device level, engine and tracker.
        H5Utils.setDebug(true);
        CanvasExample.configService.setConfig("tiny_nativeCanvas_debug_view_whitelist", APP_ID);
        // The font map is keyed by app id, and each entry has a family and a source URL;
        // Page.sendToNative answers the downloadFile request for it.
        CanvasExample.configService.setConfig("tiny_nativeCanvas_preload_fonts",
                "{\"" + APP_ID + "\":[{\"family\":\"DemoSans\",\"source\":\"https://fonts.example.test/demo.ttf\"}]}");
        MonitorFactory.getMonitorContext().getDevicePerformanceToolset().setPerformanceLevel(DevicePerformanceToolset.LEVEL.HIGH);
        final NebulaApp app = new NebulaApp(APP_ID, SESSION_ID, new Bundle());
        app.setAlivePageCount(1);
        // The supplier hands back this same app for the WEB engine stack entry.
        EngineStack.getInstance().push("WEB", APP_ID, () -> app);
        // Each tracked event prints its track id; the cast throws for an Event that is not an
        // Event.Stub.
        RVProxy.set(EventTracker.class, (node, event) -> print("perf stub", ((Event.Stub) event).getTrackId()));
        // Cleared here so the event loop further down prints only events sent during this example.
        AntEvent.clearSentEvents();

        // The page creates the embed view, which preloads the app's fonts through downloadFile.
        Page page = new Page(activity);
        CanvasEmbedViewController embed = new CanvasEmbedViewController();
        embed.onCreate(activity, page);
        // Looks up the isolate by SESSION_ID right after onCreate; a null isolate would throw
        // NullPointerException here.
        print("fonts preloaded on create", TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION_ID).getLoadedFonts().keySet());
        FrameLayout webView = new FrameLayout(activity);
        activity.setContentView(webView);
        FrameLayout embedLayer = new FrameLayout(activity);
        // Nesting is webView, then embedLayer, then wrap, each 600x300; touches below are
        // dispatched at the top of this chain.
        webView.addView(embedLayer, new FrameLayout.LayoutParams(600, 300));
        ViewGroup wrap = (ViewGroup) embed.getView(600, 300, "canvas1", "canvas1", new HashMap<String, String>());
        embedLayer.addView(wrap, new FrameLayout.LayoutParams(600, 300));
        embed.onEmbedViewAttachedToWebView(600, 300, "canvas1", "canvas1", new HashMap<String, String>());
        // This render gives sizes as "300px" strings, while the resize render below gives plain
        // numbers, so onReceivedRender gets both forms.
        embed.onReceivedRender(JSONObject.parseObject("{\"id\":\"canvas1\",\"width\":\"300px\",\"height\":\"150px\",\"disableScroll\":\"true\"}"), reply("render reply"));
        print("canvas view", wrap.getChildAt(0).getClass().getSimpleName());
        CanvasTextureView textureView = (CanvasTextureView) wrap.getChildAt(0);
        // Android creates the view's surface texture when it first draws the view.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The texture is set on the view and its listener is told directly, at the view's 600x300
        // size.
        textureView.setSurfaceTexture(surfaceTexture);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 600, 300);
        // Runs posted main-thread work before the resize render.
        ShadowLooper.idleMainLooper();
        embed.onReceivedRender(JSONObject.parseObject("{\"id\":\"canvas1\",\"width\":400,\"height\":200,\"disableScroll\":\"true\"}"), reply("render reply (resize)"));
        // Waits 200 ms before reading the element's size, with no looper idling in between.
        sleep(200);
        print("canvas size after resize", textureView.getCanvas().getWidth() + "x" + textureView.getCanvas().getHeight());

        // Android dispatches touches from the web view down: a drag, a tap and a long press.
        long t = SystemClock.uptimeMillis();
        // A drag from (40,20) to (90,60) over 60 ms, then a tap at (120,80) lasting 50 ms.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 20, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 90, 60, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 90, 60, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 120, 80, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 120, 80, 0));
        // Advancing the main looper by 1 second runs tasks due in that time before the long press
        // starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        t = SystemClock.uptimeMillis();
        // Long press: down at (200,100), the looper advanced 1 second while held, then up with
        // event time 1000 ms after down.
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 200, 100, 0));

        // The engine draws frames and reports render info; no frame reaches the texture view.
        for (int i = 0; i < 12; i++) {
            textureView.getCanvas().drawCommands("fillRect(0,0,10,10)", true, true);
            sleep(100);
        }
        TinyCanvasUtil.updateRenderInfoByNative(APP_ID, "canvas1", 1, 1);
        // Advances 2 seconds so tasks due in that time run before the overlay is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The overlay is wrap's child 1, then that view's child 1, whose first two children are
        // TextViews; the casts fail if the layout differs.
        ViewGroup overlay = (ViewGroup) ((ViewGroup) wrap.getChildAt(1)).getChildAt(1);
        print("debug overlay", ((TextView) overlay.getChildAt(0)).getText() + " | " + ((TextView) overlay.getChildAt(1)).getText());
        // The engine also reports a PV and an init error through its up-calls.
        CanvasTraceUtils.tracePVEvent(APP_ID, "pages/index/index", "_createCanvas", true);
        CanvasTraceUtils.traceInitError(APP_ID, "4", "getContext webgl failed");
        // Lists every event sent since the clear above, including any from the two trace calls.
        for (AntEvent e : AntEvent.getSentEvents()) {
            print("event " + e.getEventID(), e.getExtParams());
        }
        // The same DowngradeService instance registered in CanvasExample.setUpHost, found by
        // interface name.
        DowngradeService downgrade = (DowngradeService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(DowngradeService.class.getName());
        for (Abnormal a : downgrade.getAbnormals()) {
            print("downgrade record", a.getAbnormalType() + " " + a.getAbnormalData());
        }
        print("should downgrade " + APP_ID, CanvasDowngrade.shouldDowngrade(APP_ID));
        // An app id with no record, printed for comparison.
        print("should downgrade app-without-record", CanvasDowngrade.shouldDowngrade("app-without-record"));

        // Registered before triggerPreSnapshot, so a snapshot-complete broadcast sent after that
        // call reaches it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                print("local broadcast", intent.getAction());
            }
        }, new IntentFilter("embedview.snapshot.complete"));
        embed.triggerPreSnapshot();
        ShadowLooper.idleMainLooper();
        Bitmap snapshot = embed.getSnapshot(600, 300, "canvas1", "canvas1", null);
        // A null snapshot prints as null instead of a size.
        print("snapshot", snapshot == null ? null : snapshot.getWidth() + "x" + snapshot.getHeight());

        // Self-draw: the container hands in its own surface, here before the render arrives.
        CanvasEmbedViewController selfDraw = new CanvasEmbedViewController();
        selfDraw.onCreate(activity, page);
        HashMap<String, String> selfDrawParams = new HashMap<String, String>();
        selfDrawParams.put("selfdraw", "true");
        ViewGroup selfDrawWrap = (ViewGroup) selfDraw.getView(300, 300, "canvas2", "canvas2", selfDrawParams);
        // The surface wraps a fresh SurfaceTexture and is handed in before canvas2's render
        // arrives, the reverse of canvas1's order.
        Surface surface = new Surface(new SurfaceTexture(0));
        selfDraw.onSurfaceAvailable(surface, 300, 300, value -> print("self-draw frame", value));
        selfDraw.onReceivedRender(JSONObject.parseObject("{\"id\":\"canvas2\",\"width\":300,\"height\":300}"), reply("self-draw render reply"));
        ShadowLooper.idleMainLooper();
        print("self-draw canvas view", selfDrawWrap.getChildAt(0).getClass().getSimpleName());
        ((ExternalSurfaceCanvasView) selfDrawWrap.getChildAt(0)).getCanvasObject().drawCommands("fillRect(0,0,1,1)", true, true);
        selfDraw.onSurfaceSizeChanged(surface, 200, 200);
        selfDraw.onSurfaceDestroyed(surface);

        // Both controllers are destroyed before canvas1's element validity is read.
        embed.onWebViewDestory();
        selfDraw.onWebViewDestory();
        print("canvas after destroy valid", textureView.getCanvas().isValid());
    }

    /**
     * Sleeps on the calling thread and restores the interrupt flag if interrupted.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A bridge context that prints each result or error under the given label and reports true for
     * both.
     */
    private static H5BridgeContext reply(final String what) {
        return new H5BridgeContext() {
            public boolean sendBridgeResult(JSONObject result) {
                print(what, result);
                return true;
            }

            public boolean sendError(H5Event event, H5Event.Error error) {
                print(what, error);
                return true;
            }
        };
    }

    static void print(String what, Object value) {
        CanvasExample.print(what, value);
    }

    /** The container's page. */
    static class Page implements H5Page, H5Session, H5Bridge {
        private final Activity activity;
        private final Bundle params = new Bundle();

        Page(Activity activity) {
            this.activity = activity;
            params.putString("appId", APP_ID);
            params.putString("url", "https://" + APP_ID + ".example.test/index.html#pages/index/index?from=example");
        }

        public Bundle getParams() { return params; }
        public H5Session getSession() { return this; }
        public int getWebViewId() { return 7; }
        public H5Bridge getBridge() { return this; }
        /**
         * A new H5Context wrapping the activity is built on each call.
         */
        public H5Context getContext() { return new H5Context(activity); }
        public String getId() { return SESSION_ID; }
        public H5ContentProvider getWebProvider() { return null; }

        /**
         * Worker messages are only printed; callBack is never invoked.
         */
        public void sendToWorker(H5Event event, H5CallBack callBack) {
            print("to worker " + event.getAction(), event.getParam());
        }

        /** downloadFile: the container downloads to a temp file; here a font the machine has. */
        public void sendToNative(H5Event event, H5BridgeContext bridgeContext) {
            JSONObject result = new JSONObject();
            if ("downloadFile".equals(event.getAction())) {
                // Named by the URL's hash, so the same URL maps to the same file; a missing url
                // throws NullPointerException here, outside the try.
                File out = new File(activity.getFilesDir(), "download_" + Math.abs(event.getParam().getString("url").hashCode()) + ".ttf");
                // Copies the first .ttf found under /usr/share/fonts; a missing folder or no .ttf
                // at all (findFirst().get() throws) is caught and answered with error 12. Other
                // actions get error 1, and the result is sent back in every case.
                try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
                    Files.copy(fonts.filter(f -> f.toString().endsWith(".ttf")).findFirst().get(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    result.put("tempFilePath", out.getAbsolutePath());
                } catch (Exception e) {
                    result.put("error", 12);
                }
            } else {
                result.put("error", 1);
            }
            print("native " + event.getAction() + " " + event.getParam(), result);
            bridgeContext.sendBridgeResult(result);
        }
    }
}
