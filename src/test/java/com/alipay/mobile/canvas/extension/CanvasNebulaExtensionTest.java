/*
 * Checks how CanvasNebulaExtension.onLoadResult fills an app's start params from config switches:
 * native and binding canvas, self draw, the UC render mode, the worker plugin list and the app's
 * online host. setUp turns every switch on for all apps. Each test then narrows one switch through
 * TestHost and loads a NebulaApp, whose start bundle the extension edits in place.
 */
package com.alipay.mobile.canvas.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.alibaba.ariver.app.api.AppLoadResult;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CanvasNebulaExtensionTest {
    private static final String APP_ID = "2021000000000001";

    @Before
    public void setUp() {
        TestHost.setUp();
        // Native and binding canvas for all apps, self draw on and render mode 3 form the baseline
        // every test starts from.
        TestHost.config("ta_nativeCanvas_android", "{\"useNativeCanvas\":true,\"useBindingCanvas\":\"all\"}");
        TestHost.config("tiny_nativeCanvasSelfDraw", "{\"enable\":true}");
        TestHost.config("tiny_nativeCanvasUcRenderMode", "{\"ucRenderMode\":\"3\"}");
        // The JSI worker switch is set in the rv config and enables the worker for any app; the
        // last test blacklists this app there.
        TestHost.rvConfig("ta_jsiWorkerCfg", "{\"enable\":true,\"whiteList\":\"*\"}");
    }

    /**
     * The extension edits the given bundle, so the same object is returned for the assertions.
     */
    private Bundle load(Bundle startParams) {
        new CanvasNebulaExtension().onLoadResult(new NebulaApp(APP_ID, "s1", startParams), new AppLoadResult());
        return startParams;
    }

    /**
     * Marks the app as using the appx route framework and supplies the onlineHost that the
     * extension records for the app id.
     */
    private static Bundle appxNG() {
        Bundle bundle = new Bundle();
        bundle.putString("appxRouteFramework", "YES");
        bundle.putString("onlineHost", "https://host.test/pkg");
        return bundle;
    }

    @Test
    public void appLoadInjectsCanvasStartParams() {
        Bundle params = load(appxNG());
        assertTrue(params.getBoolean("hasNativeCanvas"));
        assertTrue(params.getBoolean("useBindingCanvas"));
        assertEquals("1", params.getString("canvas.selfdraw"));
        assertEquals(3, params.getInt("canvas_uc_render_mode"));
        assertEquals("https://host.test/pkg", OnlineHostMap.getOnlineHost(APP_ID));
    }

    /**
     * With the global switch off, listing the app id in the whitelist still turns native canvas on
     * and appends gcanvas_runtime to the existing plugin list with a comma. A whitelisted game
     * mode changes the render mode from 3 to 2, even though its enable flag is false.
     */
    @Test
    public void gameModeOverridesRenderModeAndWhitelistAddsPlugin() {
        TestHost.config("ta_nativeCanvas_android", "{\"useNativeCanvas\":false,\"whiteList\":\"" + APP_ID + "\"}");
        TestHost.config("tiny_nativeCanvasGameMode", "{\"enable\":false,\"whiteList\":\"" + APP_ID + "\"}");
        Bundle params = new Bundle();
        params.putString("v8WorkerPlugins", "other");
        load(params);
        assertTrue(params.getBoolean("hasNativeCanvas"));
        assertEquals("other,gcanvas_runtime", params.getString("v8WorkerPlugins"));
        assertEquals(2, params.getInt("canvas_uc_render_mode"));
    }

    /**
     * A JSI worker blacklist entry for the app keeps native canvas off and leaves self draw unset.
     * Outside the wallet, a components list that names canvas still yields gcanvas_runtime as the
     * only plugin, but no native canvas.
     */
    @Test
    public void nativeCanvasStaysOffOutsideWalletOrWithoutJsiWorker() {
        TestHost.rvConfig("ta_jsiWorkerCfg", "{\"enable\":true,\"whiteList\":\"*\",\"blackList\":\"" + APP_ID + "\"}");
        Bundle params = load(appxNG());
        assertFalse(params.getBoolean("hasNativeCanvas"));
        assertFalse(params.containsKey("canvas.selfdraw"));

        H5Utils.setInWallet(false);
        Bundle components = new Bundle();
        components.putString("components", "map,canvas");
        load(components);
        assertFalse(components.getBoolean("hasNativeCanvas"));
        assertEquals("gcanvas_runtime", components.getString("v8WorkerPlugins"));
    }
}
