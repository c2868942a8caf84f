/*
 * Tests the static entry points that the native engine calls in TinyCanvasUtil and TinyLogUtils.
 * Setup boots the engine before each test. Config values are planted first, and the cached
 * flush-count config is cleared by reflection. The first test walks an isolate from setup through
 * element creation, render info, config queries and logging to destroy. The second shows that an
 * isolate id is set up only once, and that an empty app id is taken from the id string.
 */
package com.alipay.mobile.tinycanvas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.canvas.media.CameraSourcePlugin;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TinyCanvasUtilTest {
    private final TinyCanvasIsolateManager isolates = TinyCanvasIsolateManager.getInstance();

    @Before
    public void setUp() {
        TestHost.setUp();
        CanvasBooter.initIfNot("2021000000000004");
    }

    @Test
    public void engineUpCallsServeIsolatesElementsAndConfig() throws Exception {
        TestHost.config("tiny_nativeCanvasBackendType", "{\"nanovg\":[\"appUpCall\"]}");
        TestHost.config("SWITCH_KEY_CANVAS_RENDER_VIDEO", "False");
        TestHost.config("tiny_printFlushCommand", "{\"default\":1,\"appUpCall\":3}");
        TestHost.config("tiny_canvasBackBuffer", "{\"lengthLimit\":1024}");
        TestHost.config("tiny_optRaf", "TRUE");
        // sPrintFlushCmdConfig caches the parsed flush config; clearing it makes the next query
        // read the tiny_printFlushCommand value set above.
        Field printFlush = CanvasConfigService.class.getDeclaredField("sPrintFlushCmdConfig");
        printFlush.setAccessible(true);
        printFlush.set(null, null);

        // The isolate takes appUpCall and the backend listed for it, nanovg. It gets a frame
        // animator, the manager's shared image loader and exactly one media source plugin, a
        // CameraSourcePlugin.
        TinyCanvasUtil.setupCanvasIsolateByNative("w_appUpCall_1", "appUpCall");
        TinyCanvasIsolate isolate = isolates.getCanvasIsolate("w_appUpCall_1");
        assertEquals("appUpCall", isolate.getAppId());
        assertEquals("nanovg", isolate.getConfig().backend);
        assertNotNull(isolate.getFrameAnimator());
        assertSame(isolates.getImageLoader(), isolate.getCanvasImageLoader());
        assertEquals(1, isolate.getMediaSourcePlugins().size());
        assertTrue(isolate.getMediaSourcePlugins().values().iterator().next() instanceof CameraSourcePlugin);

        // Element creation succeeds only for a known isolate id, and fails again once
        // tiny_canvasOffscreenSurface sets enable to false.
        assertTrue(TinyCanvasUtil.createCanvasElementByNative("w_appUpCall_1", "worker_c1"));
        assertFalse(TinyCanvasUtil.createCanvasElementByNative("w_unknown_1", "worker_c1"));
        TestHost.config("tiny_canvasOffscreenSurface", "{\"enable\":false}");
        assertFalse(TinyCanvasUtil.createCanvasElementByNative("w_appUpCall_1", "worker_c2"));

        // With arguments 2 and 3, the render state's simple info reads "[0013]".
        TinyCanvasUtil.updateRenderInfoByNative("appUpCall", "c1", 2, 3);
        assertEquals("[0013]", RenderStateInfo.getRenderStateInfo("appUpCall", "c1").getSimpleInfo());
        // appUpCall has its own entry, 3, and any other app gets the default, 1.
        assertEquals(3, TinyCanvasUtil.getPrintFlushCommandByNative("appUpCall"));
        assertEquals(1, TinyCanvasUtil.getPrintFlushCommandByNative("appOther"));
        // The cache is cleared again so later tests read their own flush config.
        printFlush.set(null, null);
        assertEquals(1024, TinyCanvasUtil.getBackBufferLimitByNative("appUpCall"));
        assertFalse(TinyCanvasUtil.getOptRafByNative());

        ShadowLog.clear();
        // Native level 2 is written at Log.ERROR under the TinyCanvasConstant.TAG tag, with the
        // message unchanged.
        TinyLogUtils.nativeLog(2, "native error");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TinyCanvasConstant.TAG);
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("native error", logs.get(0).msg);

        TinyCanvasUtil.destroyCanvasIsolateByNative("w_appUpCall_1");
        assertNull(isolates.getCanvasIsolate("w_appUpCall_1"));
    }

    @Test
    public void isolateIsReusedPerIdAndAppIdComesFromIdWhenMissing() {
        TestHost.config("tiny_nativeCanvasBackendType", "{\"canvas_default\":\"gcanvas\",\"nanovg\":[\"appOther\"]}");
        TinyCanvasUtil.setupCanvasIsolateByNative("w_appR_1", "appR");
        TinyCanvasIsolate first = isolates.getCanvasIsolate("w_appR_1");
        // A second setup for the same id keeps the first isolate, with its appR id and the gcanvas
        // backend from canvas_default, and ignores appOther's nanovg entry.
        TinyCanvasUtil.setupCanvasIsolateByNative("w_appR_1", "appOther");
        assertSame(first, isolates.getCanvasIsolate("w_appR_1"));
        assertEquals("appR", first.getAppId());
        assertEquals("gcanvas", first.getConfig().backend);

        // With an empty appId, the isolate's app id is taken from the id; here "w_appE_2" gives
        // "appE".
        TinyCanvasUtil.setupCanvasIsolateByNative("w_appE_2", "");
        assertEquals("appE", isolates.getCanvasIsolate("w_appE_2").getAppId());
    }
}
