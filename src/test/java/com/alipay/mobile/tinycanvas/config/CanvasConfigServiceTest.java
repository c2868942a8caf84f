/*
 * Checks how CanvasConfigService turns host config strings into per-app answers. Values are
 * planted with TestHost.config or rvConfig. Some answers are cached in private statics, which the
 * tests clear by reflection. The embed-view settings are read when an instance is built, so a
 * fresh instance is made through the private constructor after changing them. The tests cover
 * preload fonts, the back buffer limit, the tiny_optRaf switch, per-app lists, the backend choice,
 * on/off feature items and the embed-view cache limit.
 */
package com.alipay.mobile.tinycanvas.config;

import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_GCANVAS;
import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_NANOVG;
import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_SKIA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.mobile.canvas.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CanvasConfigServiceTest {

    @Before
    public void setUp() {
        TestHost.setUp();
    }

    /** The service reads the embed-view settings once, when the process first asks for it. */
    private static CanvasConfigService freshService() throws Exception {
        Constructor<CanvasConfigService> constructor = CanvasConfigService.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    public void answersFromTheConfigTheHostFilled() throws Exception {
        TestHost.config("tiny_nativeCanvas_preload_fonts", "{\"appA\":[{\"family\":\"Din\",\"source\":\"https://f.test/din.ttf\"}]}");
        TestHost.config("tiny_canvasBackBuffer", "{\"lengthLimit\":4096}");
        TestHost.config("tiny_optRaf", "false");
        TestHost.config("tiny_instructionReplayBlackList", "appB");
        TestHost.config("tiny_nativeCanvas_debug_view_whitelist", "appA");
        TestHost.config("tiny_whiteScreenCheckCanvas", "appA,appC");
        // The white-screen app list is cached in this static field; clearing it makes the next
        // check read the list configured just above.
        Field whiteScreen = CanvasConfigService.class.getDeclaredField("sWhiteScreenCheckCanvas");
        whiteScreen.setAccessible(true);
        whiteScreen.set(null, null);
        TestHost.rvConfig("tiny_cacheEmbedView", "appA");

        // Preload fonts map app IDs to JSON arrays of font entries; an app without an entry gets
        // null.
        assertEquals("Din", CanvasConfigService.shouldPreloadFonts("appA").getJSONObject(0).getString("family"));
        assertNull(CanvasConfigService.shouldPreloadFonts("appB"));
        assertEquals(4096, CanvasConfigService.getBackBufferLimit("appA"));
        assertFalse(CanvasConfigService.getRafOpt());
        // appB is on the replay black list, so only appB is refused. The debug view uses a white
        // list holding appA, and the white-screen check uses the list "appA,appC".
        assertTrue(CanvasConfigService.enableInstructionReplay("appA"));
        assertFalse(CanvasConfigService.enableInstructionReplay("appB"));
        assertTrue(CanvasConfigService.shouldShowDebugView("appA"));
        assertFalse(CanvasConfigService.shouldShowDebugView("appB"));
        assertTrue(CanvasConfigService.checkCanvasAfterWhiteScreen("appC"));
        assertFalse(CanvasConfigService.checkCanvasAfterWhiteScreen("appB"));
        // The cache is cleared again so later tests do not see this test's list.
        whiteScreen.set(null, null);
        assertTrue(freshService().isCacheEmbedView("appA"));
        assertFalse(freshService().isCacheEmbedView("appB"));

        // A fresh TestHost.setUp drops the planted values, so the back buffer limit falls back to
        // 20000 and tiny_optRaf reads as true.
        TestHost.setUp();
        assertEquals(20000, CanvasConfigService.getBackBufferLimit("appA"));
        assertTrue(CanvasConfigService.getRafOpt());
    }

    @Test
    public void backendIsChosenPerAppWithFallbacks() {
        // With no backend config at all, skia is returned.
        assertEquals(CANVAS_BACKEND_SKIA, CanvasConfigService.getCanvasBackendConfig("appA"));
        TestHost.config("tiny_nativeCanvasBackendType", "{\"canvas_default\":\"gcanvas\",\"skia\":[\"appA\"],\"nanovg\":[\"appA\",\"appB\"]}");
        // appA is in both the skia and nanovg lists and gets skia. appB is only in nanovg and gets
        // nanovg. The unlisted appC gets the canvas_default value, gcanvas.
        assertEquals(CANVAS_BACKEND_SKIA, CanvasConfigService.getCanvasBackendConfig("appA"));
        assertEquals(CANVAS_BACKEND_NANOVG, CanvasConfigService.getCanvasBackendConfig("appB"));
        assertEquals(CANVAS_BACKEND_GCANVAS, CanvasConfigService.getCanvasBackendConfig("appC"));
        TestHost.config("tiny_nativeCanvasBackendType", "{\"canvas_default\":\"Metal\"}");
        // An unrecognised default such as "Metal", and text that is not JSON, both fall back to
        // skia.
        assertEquals(CANVAS_BACKEND_SKIA, CanvasConfigService.getCanvasBackendConfig("appC"));
        TestHost.config("tiny_nativeCanvasBackendType", "not json");
        assertEquals(CANVAS_BACKEND_SKIA, CanvasConfigService.getCanvasBackendConfig("appC"));
    }

    @Test
    public void switchOnUsesBlackListAndSwitchOffUsesWhiteList() {
        // With enable "TRUE", the item follows the black list, so appA is off and other apps such
        // as appC are on.
        TestHost.config("tiny_feature", "{\"enable\":\"TRUE\",\"blackList\":\"appA\",\"whiteList\":\"appA,appB\"}");
        CanvasFeatureConfigItem on = CanvasConfigService.parseFeatureConfig("tiny_feature", false);
        assertFalse(on.isEnabled("appA"));
        assertTrue(on.isEnabled("appC"));
        // With enable 0, the item follows the white list, so appA is on and appC, which is not
        // listed, is off.
        TestHost.config("tiny_feature", "{\"enable\":0,\"blackList\":\"appA\",\"whiteList\":\"appA,appB\"}");
        CanvasFeatureConfigItem off = CanvasConfigService.parseFeatureConfig("tiny_feature", true);
        assertTrue(off.isEnabled("appA"));
        assertFalse(off.isEnabled("appC"));
        TestHost.config("tiny_feature", "{\"whiteList\":\"appB\"}");
        // With no enable key and the second argument true, appC is enabled even though the white
        // list names only appB.
        assertTrue(CanvasConfigService.parseFeatureConfig("tiny_feature", true).isEnabled("appC"));
        TestHost.config("tiny_feature", "[broken");
        // Malformed JSON yields null rather than an item.
        assertNull(CanvasConfigService.parseFeatureConfig("tiny_feature", true));
    }

    @Test
    public void embedViewLimitReadsAppEntriesAndDefault() throws Exception {
        // Without any rvConfig value, the limit is 15.
        assertEquals(15, freshService().getCacheEmbedViewLimit("appA"));
        TestHost.rvConfig("tiny_cacheEmbedView_limit", "{\"appA\":0,\"default\":3,\"appB\":-2,\"appC\":7}");
        CanvasConfigService service = freshService();
        // appA's explicit 0 is kept, appB's negative -2 gives way to the default 3, and appC's 7
        // is used. Unknown and empty app IDs get the default 3.
        assertEquals(0, service.getCacheEmbedViewLimit("appA"));
        assertEquals(3, service.getCacheEmbedViewLimit("appB"));
        assertEquals(7, service.getCacheEmbedViewLimit("appC"));
        assertEquals(3, service.getCacheEmbedViewLimit("appD"));
        assertEquals(3, service.getCacheEmbedViewLimit(""));
    }
}
