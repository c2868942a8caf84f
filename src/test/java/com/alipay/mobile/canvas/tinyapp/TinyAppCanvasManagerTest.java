/*
 * Exercises how tiny-app canvas widgets are tracked per session. A helper drives an embed-view
 * controller through create, view creation and a first render, so canvas "c1" becomes registered
 * under a session. The first test sends app resume and then app destroy through the Nebula
 * extension, and checks the draw trace and everything destroy leaves behind: the isolate, the
 * widget, its element, the DOM-id lookup and the render state. The second test registers two
 * widgets directly and checks that recycling one widget repeatedly disposes only that one.
 */
package com.alipay.mobile.canvas.tinyapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.canvas.extension.CanvasNebulaExtension;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TinyAppCanvasManagerTest {
    private static final String APP_ID = "2021000000000002";
    private static final String SESSION = "session-resume";

    /** The web container embeds canvas "c1" in a page of the app's session. */
    private static void embedCanvas(final Context context) {
        final Bundle params = new Bundle();
        params.putString("appId", APP_ID);
        params.putString("url", "https://app.test/index.html#pages/index");
        // The page stub supplies appId and url through its params Bundle, a fixed session ID and
        // web view ID 1, and returns null for the bridge and the session's web provider.
        H5Page page = new H5Page() {
            public Bundle getParams() { return params; }
            public H5Session getSession() {
                return new H5Session() {
                    public String getId() { return SESSION; }
                    public H5ContentProvider getWebProvider() { return null; }
                };
            }
            public int getWebViewId() { return 1; }
            public H5Bridge getBridge() { return null; }
            public H5Context getContext() { return new H5Context(context); }
        };
        CanvasEmbedViewController controller = new CanvasEmbedViewController();
        controller.onCreate(context, page);
        // The DOM id "c1" given here and in the render JSON is the id the tests later use to look
        // the widget up within the session.
        controller.getView(100, 50, "c1", "c1", new HashMap<String, String>());
        controller.onReceivedRender(JSONObject.parseObject("{\"id\":\"c1\",\"width\":100,\"height\":50}"), null);
    }

    @Test
    public void appResumeMarksWidgetsAndDestroyCleansUpTheSession() {
        embedCanvas(TestHost.setUp());
        TinyCanvasWidget widget = TinyAppCanvasManager.getInstance().getTinyCanvasWidgetByDomId(SESSION, "c1");
        CanvasElement element = widget.getCanvas();
        RenderStateInfo state = RenderStateInfo.getRenderStateInfo(APP_ID, "c1");
        NebulaApp app = new NebulaApp(APP_ID, SESSION, new Bundle());
        CanvasNebulaExtension extension = new CanvasNebulaExtension();

        // After onAppResume, drawing an empty command string must send event 101219 with its
        // "valid" parameter set to "false". Sent events are cleared just before the draw, so only
        // this draw's events are scanned, and the last matching event wins.
        extension.onAppResume(app);
        AntEvent.clearSentEvents();
        element.drawCommands("", false, true);
        String valid = null;
        for (AntEvent event : AntEvent.getSentEvents()) {
            if ("101219".equals(event.getEventID())) {
                valid = event.getExtParams().get("valid");
            }
        }
        assertEquals("false", valid);

        // Destroy must remove the session's isolate, dispose the widget, invalidate its element
        // and unregister the DOM id. It must also replace the render state with a new object,
        // which assertNotSame detects by identity.
        extension.onAppDestroy(app);
        assertNull(TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION));
        assertTrue(widget.isDisposed());
        assertFalse(element.isValid());
        assertNull(TinyAppCanvasManager.getInstance().getTinyCanvasWidgetByDomId(SESSION, "c1"));
        assertNotSame(state, RenderStateInfo.getRenderStateInfo(APP_ID, "c1"));
    }

    @Test
    public void aWidgetRecycledAgainOrDetachedLeavesTheWidgetsInUseAlone() {
        Context context = TestHost.setUp();
        TinyAppCanvasManager manager = TinyAppCanvasManager.getInstance();
        TinyCanvasWidget first = new TinyCanvasWidget(context);
        TinyCanvasWidget second = new TinyCanvasWidget(context);
        first.setViewId("r1");
        second.setViewId("r2");
        manager.addTinyCanvasWidget("session-recycle", APP_ID, first);
        manager.addTinyCanvasWidget("session-recycle", APP_ID, second);
        // first is recycled three times, the last time with the flag true, and second once with it
        // false. Afterwards first is disposed and second is not, so recycling the same widget
        // again leaves the session's other widget alone.
        manager.recycleTinyCanvasWidget("session-recycle", first, false);
        manager.recycleTinyCanvasWidget("session-recycle", first, false);
        manager.recycleTinyCanvasWidget("session-recycle", first, true);
        manager.recycleTinyCanvasWidget("session-recycle", second, false);
        assertTrue(first.isDisposed());
        assertFalse(second.isDisposed());
    }
}
