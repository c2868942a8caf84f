/*
 * Stands in for the engine and the app container under app id 2021000000000002 and session-2, kept
 * apart from the other examples' ids. It sets five config keys and then boots the canvas once
 * through CanvasBooter.initIfNot. It queries feature config, sets up an isolate for the session,
 * and reads values back through the by-native up-calls and the logged output. It then loads an app
 * through CanvasNebulaExtension and embeds canvas c1 through embedCanvas, which must run before
 * the widget lookup by that dom id. Finally it resumes and destroys the app, printing isolate,
 * widget, element and render state around the destroy.
 */
package com.alipay.mobile.canvas.example;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.AntGfxLauncher;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.host.BaseCanvasFeatureConfigMgr;
import com.alipay.antgraphic.host.CanvasHost;
import com.alipay.mobile.canvas.extension.CanvasNebulaExtension;
import com.alipay.mobile.canvas.tinyapp.CanvasEmbedViewController;
import com.alipay.mobile.canvas.tinyapp.TinyAppCanvasManager;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidget;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;

/**
 * Plays the engine (boot, up-calls with ids it made up, feature-config queries);
 * plays the app container (an app with an embedded canvas is resumed, then destroyed).
 */
class EngineExample {
    private static final String APP_ID = "2021000000000002";
    private static final String SESSION = "session-2";

    static void run() {
        // All five keys are set before the boot and the isolate set-up below.
        CanvasExample.configService.setConfig("tiny_nativeCanvasAllowLoadSkiaSo", "false");
        // The backend map lists this app id under nanovg, with gcanvas as the default; the
        // isolate's backend is printed below.
        CanvasExample.configService.setConfig("tiny_nativeCanvasBackendType", "{\"canvas_default\":\"gcanvas\",\"nanovg\":[\"" + APP_ID + "\"]}");
        CanvasExample.configService.setConfig("SWITCH_KEY_CANVAS_RENDER_VIDEO", "false");
        // Default 0 and 2 for this app; read back through getPrintFlushCommandByNative below.
        CanvasExample.configService.setConfig("tiny_printFlushCommand", "{\"default\":0,\"" + APP_ID + "\":2}");
        CanvasExample.configService.setConfig("tiny_canvasBackBuffer", "{\"lengthLimit\":8000}");

        CanvasBooter.initIfNot(APP_ID);
        CanvasExample.print("booted, launcher loadSkiaSo", CanvasBooter.hasInited() + ", " + AntGfxLauncher.lastConfig.loadSkiaSo);
        BaseCanvasFeatureConfigMgr featureConfig = CanvasHost.getInstance().getCanvasFeatureConfigMgr();
        CanvasExample.print("feature config canvasBackend", featureConfig.getCanvasFeatureConfig("canvasBackend", APP_ID));
        // Here the first argument is a category and the second is a config key, whereas the
        // canvasBackend query above takes the app id.
        CanvasExample.print("feature config CONFIG_SERVICE tiny_canvasBackBuffer", featureConfig.getCanvasFeatureConfig("CONFIG_SERVICE", "tiny_canvasBackBuffer"));

        TinyCanvasUtil.setupCanvasIsolateByNative(SESSION, APP_ID);
        TinyCanvasIsolate isolate = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION);
        CanvasExample.print("isolate app, backend, media plugins", isolate.getAppId() + ", " + isolate.getConfig().backend + ", " + isolate.getMediaSourcePlugins().keySet());
        // worker_c9 is an id no embed created; the returned value is printed as is.
        CanvasExample.print("createCanvasElementByNative worker_c9", TinyCanvasUtil.createCanvasElementByNative(SESSION, "worker_c9"));
        CanvasExample.print("print flush, back buffer limit, opt raf, only dom id", TinyCanvasUtil.getPrintFlushCommandByNative(APP_ID) + ", "
                + TinyCanvasUtil.getBackBufferLimitByNative(APP_ID) + ", " + TinyCanvasUtil.getOptRafByNative() + ", " + TinyCanvasUtil.isOnlyUseDomId(APP_ID));
        TinyLogUtils.nativeLog(1, "engine says hello");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TinyCanvasConstant.TAG);
        // Reads the last log item under the tag; an empty list would throw
        // IndexOutOfBoundsException.
        CanvasExample.print("nativeLog(1) logged (android.util.Log level, msg)", logs.get(logs.size() - 1).type + ", " + logs.get(logs.size() - 1).msg);

        NebulaApp app = new NebulaApp(APP_ID, SESSION, new Bundle());
        CanvasNebulaExtension extension = new CanvasNebulaExtension();
        extension.onLoadResult(app, new AppLoadResult());
        embedCanvas(RuntimeEnvironment.getApplication());
        // Found by dom id c1, which embedCanvas just registered; a null widget would throw on the
        // next line.
        TinyCanvasWidget widget = TinyAppCanvasManager.getInstance().getTinyCanvasWidgetByDomId(SESSION, "c1");
        CanvasElement element = widget.getCanvas();
        // Render info is set for c1 here so the before and after destroy prints can be compared.
        TinyCanvasUtil.updateRenderInfoByNative(APP_ID, "c1", 2, 4);
        CanvasExample.print("render state of c1 before destroy", RenderStateInfo.getRenderStateInfo(APP_ID, "c1").getInfoString());
        extension.onAppResume(app);
        // Cleared after resume so the loop sees only events from the first draw.
        AntEvent.clearSentEvents();
        element.drawCommands("fillRect", false, true);
        for (AntEvent event : AntEvent.getSentEvents()) {
            // Only event 101219 is printed; if none was sent, nothing is printed.
            if ("101219".equals(event.getEventID())) {
                CanvasExample.print("first frame after resume, first-draw cost event valid", event.getExtParams().get("valid"));
            }
        }
        // Prints the isolate lookup, which may be null after destroy, plus the widget's disposed
        // flag and the element's validity.
        extension.onAppDestroy(app);
        CanvasExample.print("after destroy: isolate, widget disposed, element valid", TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION)
                + ", " + widget.isDisposed() + ", " + element.isValid());
        CanvasExample.print("render state of c1 after destroy", RenderStateInfo.getRenderStateInfo(APP_ID, "c1").getInfoString());
    }

    /** The web container embeds canvas c1 in a page of the app's session. */
    private static void embedCanvas(final Context context) {
        final Bundle params = new Bundle();
        params.putString("appId", APP_ID);
        params.putString("url", "https://app.example/index.html#pages/index");
        // getSession returns a new session object on each call, always with the id SESSION.
        H5Page page = new H5Page() {
            public Bundle getParams() { return params; }
            public H5Session getSession() {
                return new H5Session() {
                    public String getId() { return SESSION; }
                    public H5ContentProvider getWebProvider() { return null; }
                };
            }
            public int getWebViewId() { return 2; }
            public H5Bridge getBridge() { return null; }
            public H5Context getContext() { return new H5Context(context); }
        };
        CanvasEmbedViewController controller = new CanvasEmbedViewController();
        controller.onCreate(context, page);
        controller.getView(300, 150, "c1", "c1", new HashMap<String, String>());
        // The render carries numeric sizes and a null bridge context, so no reply is printed.
        controller.onReceivedRender(JSONObject.parseObject("{\"id\":\"c1\",\"width\":300,\"height\":150}"), null);
    }
}
