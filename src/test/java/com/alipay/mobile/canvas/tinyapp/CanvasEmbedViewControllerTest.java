/*
 * Exercises CanvasEmbedViewController under Robolectric by driving it the way the web container
 * does. Each test opens an embed view into a vertical LinearLayout that serves as the web view,
 * sends render parameters as JSON, and, for texture-backed canvases, raises the surface-available
 * callback by hand. Page records every event sent to the worker as index-aligned action and data
 * lists, and Reply collects bridge results. Assertions read those lists, AntEvent's sent events
 * and the canvas isolate state. The main looper is idled after each step, because posted work runs
 * only then.
 */
package com.alipay.mobile.canvas.tinyapp;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.ariver.engine.api.EngineStack;
import com.alibaba.ariver.kernel.api.track.Event;
import com.alibaba.ariver.kernel.api.track.EventTracker;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.downgrade.abnormal.Abnormal;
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
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.debug.CanvasDebugView;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.CanvasTraceUtils;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.view.CanvasViewTouchManager;
import com.alipay.mobile.tinycanvas.view.ExternalSurfaceCanvasView;
import com.alipay.mobile.tinycanvas.view.TinyCanvasTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CanvasEmbedViewControllerTest {
    /**
     * Incremented in every setUp, so each test's page gets a new session id within the run:
     * "embed-s1", "embed-s2", and so on.
     */
    private static int sessions;
    private Activity activity;
    private ViewGroup webView;
    /**
     * Margins of the FrameLayout that holds the embed view inside webView; set them before open to
     * move the canvas. With top = 50, a touch at y = 70 reaches the canvas as y = 20.
     */
    private int left, top;
    private Page page;
    private CanvasEmbedViewController embed;

    @Before
    public void setUp() {
        // The host is reset and recorded AntEvents are cleared before each test, so sent() sees
        // only this test's events; the performance level is also fixed to HIGH for every test.
        TestHost.setUp();
        AntEvent.clearSentEvents();
        MonitorFactory.getMonitorContext().getDevicePerformanceToolset().setPerformanceLevel(DevicePerformanceToolset.LEVEL.HIGH);
        activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(webView = column);
        page = new Page("2021000000000004", "embed-s" + (++sessions));
    }

    /**
     * Undoes global state that individual tests change: the debug flag, the EventTracker proxy,
     * and the engine stack entry pushed by the telemetry test.
     */
    @After
    public void tearDown() {
        H5Utils.setDebug(false);
        RVProxy.set(EventTracker.class, null);
        EngineStack.getInstance().remove("WEB", page.appId);
    }

    /** The container's order: create, view in the web view, attach, render. */
    private ViewGroup open(String domId, boolean selfDraw) {
        // The controller reads selfdraw as a string; "true" makes child 0 of the wrap an
        // ExternalSurfaceCanvasView rather than a TinyCanvasTextureView.
        Map<String, String> viewParams = new HashMap<>();
        viewParams.put("selfdraw", String.valueOf(selfDraw));
        // A fresh controller per open; embed keeps only the latest one, so tests that open twice
        // act on the second.
        embed = new CanvasEmbedViewController();
        embed.onCreate(activity, page);
        // The wrap is added to the hierarchy only after getView returns, and is sized 300x150 to
        // match the size passed here.
        ViewGroup wrap = (ViewGroup) embed.getView(300, 150, domId, domId, viewParams);
        FrameLayout layer = new FrameLayout(activity);
        ViewGroup.MarginLayoutParams at = new ViewGroup.MarginLayoutParams(300, 150);
        at.setMargins(left, top, 0, 0);
        webView.addView(layer, at);
        layer.addView(wrap, new FrameLayout.LayoutParams(300, 150));
        // The attached callback comes after the wrap sits inside webView, matching the container's
        // order; the idle then runs whatever the controller posted.
        embed.onEmbedViewAttachedToWebView(300, 150, domId, domId, viewParams);
        ShadowLooper.idleMainLooper();
        return wrap;
    }

    /**
     * The returned Reply shows whether the render was answered at once or later; in the first test
     * it stays empty until the surface exists and then holds one empty object.
     */
    private Reply render(String json) {
        Reply reply = new Reply();
        embed.onReceivedRender(JSONObject.parseObject(json), reply);
        return reply;
    }

    /** What Android does when it first draws the texture view: creates its surface texture. */
    private static TinyCanvasTextureView surface(ViewGroup wrap) {
        // Child 0 of the wrap is the texture view; the listener is called directly with a new
        // SurfaceTexture because no real draw pass creates one here.
        TinyCanvasTextureView view = (TinyCanvasTextureView) wrap.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 300, 150);
        ShadowLooper.idleMainLooper();
        return view;
    }

    /**
     * Leaves one drawn frame (a single fillRect) and a native render-info update of 1, 1. The
     * watchdog, telemetry, downgrade and debug tests start from this state.
     */
    private TinyCanvasTextureView openAndDraw(String domId) {
        ViewGroup wrap = open(domId, false);
        render("{\"id\":\"" + domId + "\",\"width\":300,\"height\":150}");
        TinyCanvasTextureView view = surface(wrap);
        view.getCanvas().drawCommands("fillRect", true, true);
        TinyCanvasUtil.updateRenderInfoByNative(page.appId, domId, 1, 1);
        return view;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the looper between checks. It
        // returns quietly on timeout, so the caller's following assert reports the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String sent(String eventId, String key) {
        // Returns one ext param per matching event, in send order, as a list string such as "[a,
        // b]"; this is "[]" when none was sent, and "[null]" for an event without that key.
        return AntEvent.getSentEvents().stream().filter(e -> e.getEventID().equals(eventId)).map(e -> e.getExtParams().get(key)).collect(Collectors.toList()).toString();
    }

    private static void touch(View target, long downTime, int action, float x, float y) {
        // A single-pointer event sharing downTime with its gesture, dispatched at the root webView
        // so the touch routing sees it as the container would.
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void embedCreateRenderResizeSnapshotDestroy() throws Exception {
        // Configures one preload font for this app id, with a family unique to the session. The
        // download goes through Page.sendToNative, so open alone loads it into the session's
        // isolate.
        TestHost.config("tiny_nativeCanvas_preload_fonts", "{\"" + page.appId + "\":[{\"family\":\"F5" + page.sessionId + "\",\"source\":\"https://f.test/5.ttf\"}]}");
        ViewGroup wrap = open("c5", false);
        assertTrue(TinyCanvasIsolateManager.getInstance().getCanvasIsolate(page.sessionId).getLoadedFonts().containsKey("F5" + page.sessionId));

        // A width given as the string "300px" is accepted alongside numeric values.
        Reply reply = render("{\"id\":\"c5\",\"width\":\"300px\",\"height\":150}");
        assertTrue(reply.results.isEmpty());
        final CanvasElement element = surface(wrap).getCanvas();
        // The render is answered only once the surface is available: the reply is empty before
        // surface() and holds one empty object after it.
        assertEquals("[{}]", reply.results.toString());

        render("{\"id\":\"c5\",\"width\":200,\"height\":150}");
        // The resize is applied asynchronously, so the test waits for the element width instead of
        // asserting at once.
        await(() -> element.getWidth() == 200);
        assertEquals(200, element.getWidth());

        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("embedview.snapshot.complete"));
        // The pre-snapshot completion is a local broadcast delivered on the main looper, hence the
        // idle before the check.
        embed.triggerPreSnapshot();
        ShadowLooper.idleMainLooper();
        assertEquals("[embedview.snapshot.complete]", broadcasts.toString());
        Bitmap snapshot = embed.getSnapshot(300, 150, "c5", "c5", null);
        assertEquals(300, snapshot.getWidth());

        // Destroying the web view invalidates the canvas element that was created for it.
        embed.onWebViewDestory();
        assertFalse(element.isValid());
    }

    @Test
    public void touchesAndTapsBecomeCanvasEvents() {
        ViewGroup wrap = open("c13", false);
        // disableScroll arrives as the string "true". A down and an up at the same point then
        // produce start, end and tap, so data[0] is the start event and data[2] is the tap, whose
        // detail carries the point.
        render("{\"id\":\"c13\",\"width\":300,\"height\":150,\"disableScroll\":\"true\"}");
        long down = SystemClock.uptimeMillis();
        touch(webView, down, MotionEvent.ACTION_DOWN, 30, 40);
        touch(webView, down, MotionEvent.ACTION_UP, 30, 40);
        assertEquals("[nbcomponent.canvas.onTouchStart, nbcomponent.canvas.onTouchEnd, nbcomponent.canvas.onTap]", page.actions.toString());
        JSONObject start = page.data.get(0);
        assertEquals("c13", start.getString("element"));
        assertEquals(30f, start.getJSONArray("touches").getJSONObject(0).getFloatValue("x"), 0);
        assertEquals(40f, page.data.get(2).getJSONObject("detail").getFloatValue("y"), 0);
    }

    @Test
    public void watchdogReportsRenderNotUpdatedAndWhiteScreen() {
        openAndDraw("c17");
        // Two seconds of looper time with a single drawn frame and no later update; both error
        // types are reported in this order. Each reason starts with webViewId_domId, here "9_c17".
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("[error_render_not_update, error_white_screen]", sent("102099", "type"));
        assertTrue(sent("102099", "reason").startsWith("[" + page.webViewId + "_c17, "));
    }

    @Test
    public void telemetryOfRenderFirstDrawPvAndInitFailure() {
        final List<String> stubs = new ArrayList<>();
        // An app with one alive page is pushed on the engine stack, and the tracker proxy records
        // each stub's track id. The two first-draw milestones are asserted from that list.
        final NebulaApp app = new NebulaApp(page.appId, page.sessionId, new Bundle());
        app.setAlivePageCount(1);
        EngineStack.getInstance().push("WEB", page.appId, () -> app);
        RVProxy.set(EventTracker.class, (node, event) -> stubs.add(((Event.Stub) event).getTrackId()));
        openAndDraw("c18");
        assertEquals("[Attr_NB_RENDER_READY, Attr_FIRST_DRAW_CALL_BINDING]", stubs.toString());
        assertEquals("[c18]", sent("101219", "canvasId"));

        // A PV trace for _createCanvasContext is expected to send event 101142 with type 4.
        CanvasTraceUtils.tracePVEvent(page.appId, "pages/a", "_createCanvasContext", false);
        assertEquals("[4]", sent("101142", "type"));

        open("c18b", false);
        // Destroying the session's isolate between open and render makes the backend fail to
        // start, which is reported as event 102098.
        TinyCanvasUtil.destroyCanvasIsolateByNative(page.sessionId);
        render("{\"id\":\"c18b\",\"width\":300,\"height\":150}");
        assertEquals("[CanvasBackend InitFailed]", sent("102098", "reason"));
    }

    @Test
    public void blankCanvasRemovedBeforeConfirmationIsRecordedForDowngrade() {
        // A different app id on the same session. The downgrade record below is expected to carry
        // this id as its bizId.
        page = new Page("2021000000000019", page.sessionId);
        TinyCanvasTextureView view = openAndDraw("c19");
        // Only 300 ms pass, less than the two seconds the watchdog test idles; removing the views
        // then reports only error_maybe_white_screen, and a TINY_CANVAS abnormal is recorded for
        // the app.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ((ViewGroup) view.getParent().getParent()).removeAllViews();
        assertEquals("[error_maybe_white_screen]", sent("102099", "type"));
        List<Abnormal> records = TestHost.DOWNGRADE.getAbnormals();
        assertEquals("TINY_CANVAS 2021000000000019", records.get(records.size() - 1).getAbnormalType() + " " + records.get(records.size() - 1).getBizId());
    }

    @Test
    public void debugOverlayShowsBackendAndFps() throws Exception {
        // With the debug flag on and the app id whitelisted, the wrap gets a CanvasDebugView as
        // child 1; its child 1 holds the text lines.
        H5Utils.setDebug(true);
        TestHost.config("tiny_nativeCanvas_debug_view_whitelist", page.appId);
        TinyCanvasTextureView view = openAndDraw("c21");
        ShadowLooper.idleMainLooper();
        ViewGroup wrap = (ViewGroup) view.getParent();
        CanvasDebugView overlay = (CanvasDebugView) wrap.getChildAt(1);
        ViewGroup lines = (ViewGroup) overlay.getChildAt(1);
        // The first overlay line is expected to contain "(" + backend + ",", where backend comes
        // from the isolate's config.
        String backend = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(page.sessionId).getConfig().backend;
        assertTrue(((TextView) lines.getChildAt(0)).getText().toString().contains("(" + backend + ","));
        // One second of wall-clock time passes before the next draw; after it, the second overlay
        // line is expected to start with "fps:".
        Thread.sleep(1000);
        view.getCanvas().drawCommands("fillRect", true, true);
        ShadowLooper.idleMainLooper();
        assertTrue(((TextView) lines.getChildAt(1)).getText().toString().startsWith("fps:"));
    }

    @Test
    public void renderParamsBuildTheElement() {
        ViewGroup wrap = open("c-p", false);
        // The element field is ignored for naming: canvasId is webViewId_domId ("9_c-p").
        // canvasBizId joins the app id, the page path taken from the url fragment without its
        // query ("pages/a/index") and that canvasId. "120.5px" becomes width 120.
        render("{\"element\":\"x\",\"id\":\"c-p\",\"width\":\"120.5px\",\"height\":80,\"offscreen\":true}");
        CanvasElement element = TinyAppCanvasManager.getInstance().getTinyCanvasWidgetByDomId(page.sessionId, "c-p").getCanvas();
        assertEquals(page.webViewId + "_c-p", element.getOptions().canvasId);
        assertEquals(page.appId + ",pages/a/index," + page.webViewId + "_c-p", element.getOptions().canvasBiz.canvasBizId);
        assertEquals("120x80 true", element.getOptions().canvasWidth + "x" + element.getOptions().canvasHeight + " " + element.getOptions().offscreen);
        // An offscreen canvas adds no child view to the wrap.
        assertEquals(0, wrap.getChildCount());

        wrap = open("c-q", false);
        render("{\"id\":\"c-q\",\"width\":10,\"height\":10,\"backgroundColor\":\"#11223344\"}");
        // "#11223344" is read as RRGGBBAA, so the alpha byte 44 moves to the front: 0x44112233.
        assertEquals(0x44112233, ((ColorDrawable) wrap.getBackground()).getColor());
    }

    @Test
    public void selfDrawResizesOnChangedHeightAlsoWhenScrollSettingChanges() throws Exception {
        ViewGroup wrap = open("c-r", true);
        // In self-draw mode the surface comes from the container before any render, here with no
        // frame callback.
        embed.onSurfaceAvailable(new Surface(new SurfaceTexture(0)), 300, 150, null);
        render("{\"id\":\"c-r\",\"width\":300,\"height\":150}");
        final CanvasElement element = ((ExternalSurfaceCanvasView) wrap.getChildAt(0)).getCanvasObject();
        // The height changes in the same render that changes the scroll setting, and the resize to
        // 200 is still applied asynchronously.
        render("{\"id\":\"c-r\",\"width\":300,\"height\":200,\"disableScroll\":\"true\"}");
        await(() -> element.getHeight() == 200);
        assertEquals(200, element.getHeight());
    }

    @Test
    public void surfaceCallsBeforeRenderAreReplayedInOrder() {
        ViewGroup wrap = open("c-b", true);
        final List<String> frames = new ArrayList<>();
        Surface first = new Surface(new SurfaceTexture(0));
        // The first surface is destroyed before render and the second replaces it. After the
        // render and one draw, only the callback of the surface that was live fires; the render is
        // answered and onReady is sent.
        embed.onSurfaceAvailable(first, 300, 150, value -> frames.add("first"));
        embed.onSurfaceDestroyed(first);
        embed.onSurfaceAvailable(new Surface(new SurfaceTexture(0)), 300, 150, value -> frames.add("second"));
        Reply reply = render("{\"id\":\"c-b\",\"width\":300,\"height\":150}");
        ((ExternalSurfaceCanvasView) wrap.getChildAt(0)).getCanvasObject().drawCommands("fillRect", true, true);
        assertEquals("[second]", frames.toString());
        assertEquals("[{}]", reply.results.toString());
        assertEquals("[nbcomponent.canvas.onReady]", page.actions.toString());
    }

    @Test
    public void cachedWidgetsAreReusedByDomIdAndOldestRecycledEvicted() {
        page = new Page("APP_ID_PLACEHOLDER", page.sessionId);
        // Opens limit + 1 views and destroys each web view, which hands each widget to the cache.
        // The oldest, k0, is evicted and invalidated, while k1 stays valid. Reopening the dom id
        // k1 gets back the very same element.
        int limit = CanvasConfigService.getInstance().getCacheEmbedViewLimit(page.appId);
        List<CanvasElement> elements = new ArrayList<>();
        for (int i = 0; i <= limit; i++) {
            ViewGroup wrap = open("k" + i, false);
            render("{\"id\":\"k" + i + "\",\"width\":30,\"height\":30}");
            elements.add(((TinyCanvasTextureView) wrap.getChildAt(0)).getCanvas());
            embed.onWebViewDestory();
        }
        assertFalse(elements.get(0).isValid());
        assertTrue(elements.get(1).isValid());
        ViewGroup wrap = open("k1", false);
        assertSame(elements.get(1), ((TinyCanvasTextureView) wrap.getChildAt(0)).getCanvas());
    }

    @Test
    public void scrollableCanvasGetsTouchesInsideItInItsOwnCoordinates() {
        // The canvas sits 50 px down. The first down at y = 20 is outside it and is not forwarded,
        // and the down at (30, 70) becomes (30, 20). The second pointer, at (60, 110), becomes
        // changedTouches identifier 1 at (60, 60), and the cancel ends the gesture.
        top = 50;
        open("c-t", false);
        render("{\"id\":\"c-t\",\"width\":300,\"height\":150}");
        ShadowLooper.idleMainLooper();
        long down = SystemClock.uptimeMillis();
        touch(webView, down, MotionEvent.ACTION_DOWN, 10, 20);
        touch(webView, down, MotionEvent.ACTION_DOWN, 30, 70);
        webView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
                new int[]{0, 1}, new MotionEvent.PointerCoords[]{coords(30, 70), coords(60, 110)}, 0, 1, 1, 0, 0, 0, 0));
        touch(webView, down, MotionEvent.ACTION_CANCEL, 30, 70);
        assertEquals("[nbcomponent.canvas.onTouchStart, nbcomponent.canvas.onTouchStart, nbcomponent.canvas.onTouchCancel]", page.actions.toString());
        JSONArray changed = page.data.get(1).getJSONArray("changedTouches");
        assertEquals("[{\"identifier\":1,\"x\":60.0,\"y\":60.0}]", changed.toJSONString());
        assertEquals(20f, page.data.get(0).getJSONArray("touches").getJSONObject(0).getFloatValue("y"), 0);
    }

    @Test
    public void hackedScrollListenerForwardsTouchesStartedInsideTheMixedRenderContainer() throws Exception {
        // Turns the touch hack on and clears the cached switch and the touch manager singleton so
        // both read the config afresh. The finally block clears them again so later tests read the
        // default.
        TestHost.config("tiny_hackTouchEvent", "1");
        setStatic(CanvasConfigService.class, "sHackTouchEvent", null);
        setStatic(CanvasViewTouchManager.class, "instance", null);
        try {
            activity.setContentView(webView = new FrameLayout(activity));
            // Canvas at (40, 30) in a FrameLayout. The gesture starting at (5, 5) is outside, so
            // its move is dropped. The down at (50, 50) maps to (10, 20), and its move to (400,
            // 250) is still forwarded as x 360, although it leaves the canvas.
            left = 40;
            top = 30;
            open("c-h", false);
            render("{\"id\":\"c-h\",\"width\":300,\"height\":150}");
            ShadowLooper.idleMainLooper();
            long down = SystemClock.uptimeMillis();
            touch(webView, down, MotionEvent.ACTION_DOWN, 5, 5);
            touch(webView, down, MotionEvent.ACTION_MOVE, 60, 60);
            touch(webView, down, MotionEvent.ACTION_DOWN, 50, 50);
            touch(webView, down, MotionEvent.ACTION_MOVE, 400, 250);
            assertEquals("[nbcomponent.canvas.onTouchStart, nbcomponent.canvas.onTouchMove]", page.actions.toString());
            assertEquals("{\"identifier\":0,\"x\":10.0,\"y\":20.0}", page.data.get(0).getJSONArray("touches").getString(0));
            assertEquals(360f, page.data.get(1).getJSONArray("touches").getJSONObject(0).getFloatValue("x"), 0);
        } finally {
            setStatic(CanvasConfigService.class, "sHackTouchEvent", null);
            setStatic(CanvasViewTouchManager.class, "instance", null);
        }
    }

    @Test
    public void forcedTouchRegistrationBindsUnderTheEmbedRoot() {
        ViewGroup wrap = open("c-f", false);
        final List<String> seen = new ArrayList<>();
        // With force set, binding succeeds before any render, and the listener receives the root
        // webView rather than the wrap.
        assertTrue(CanvasViewTouchManager.getInstance().bindTouchEvent(wrap, (v, e) -> seen.add(v == webView ? "root" : "other"), true));
        touch(webView, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("[root]", seen.toString());
    }

    /** The hack switch is read once per process; the test reads it afresh and leaves it unread. */
    private static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        // The fields are static, so the reflective set takes a null target.
        java.lang.reflect.Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        return c;
    }

    /**
     * Collects bridge results in order; sendError records nothing and returns false.
     */
    static class Reply implements H5BridgeContext {
        final List<JSONObject> results = new ArrayList<>();

        public boolean sendBridgeResult(JSONObject result) { return results.add(result); }
        public boolean sendError(H5Event event, H5Event.Error error) { return false; }
    }

    /** The container's page, session and bridge: records what goes to the worker, answers downloadFile. */
    class Page implements H5Page, H5Session, H5Bridge {
        final String appId;
        final String sessionId;
        /**
         * A fixed web view id; canvas ids are built from it, e.g. "9_c-p".
         */
        final int webViewId = 9;
        final Bundle params = new Bundle();
        /**
         * actions and data grow together, one entry per worker event, so the same index pairs an
         * action with its payload.
         */
        final List<String> actions = new ArrayList<>();
        final List<JSONObject> data = new ArrayList<>();

        Page(String appId, String sessionId) {
            this.appId = appId;
            this.sessionId = sessionId;
            params.putString("appId", appId);
            params.putString("url", "https://app.test/index.html#pages/a/index?x=1");
        }

        public Bundle getParams() { return params; }
        public H5Session getSession() { return this; }
        public int getWebViewId() { return webViewId; }
        public H5Bridge getBridge() { return this; }
        /**
         * A new H5Context wrapping the test activity is built on every call.
         */
        public H5Context getContext() { return new H5Context(activity); }
        public String getId() { return sessionId; }
        public H5ContentProvider getWebProvider() { return null; }

        public void sendToWorker(H5Event event, H5CallBack callBack) {
            actions.add(event.getAction());
            // The param is round-tripped through its JSON text before "data" is taken, so later
            // changes to the event do not alter what was recorded.
            data.add(JSONObject.parseObject(event.getParam().toJSONString()).getJSONObject("data"));
        }

        /**
         * Answers every native call, whatever its action, as a downloadFile. It writes the
         * requested url into a per-session file and returns that path as tempFilePath, or error 12
         * if writing fails.
         */
        public void sendToNative(H5Event event, H5BridgeContext bridgeContext) {
            JSONObject result = new JSONObject();
            File file = new File(activity.getFilesDir(), "font" + sessionId + ".ttf");
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(event.getParam().getString("url"));
                result.put("tempFilePath", file.getAbsolutePath());
            } catch (Exception e) {
                result.put("error", 12);
            }
            bridgeContext.sendBridgeResult(result);
        }
    }
}
