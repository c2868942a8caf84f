/*
 * Tests the process-wide canvas boot. The boot helper clears the private static boot flag by
 * reflection, sets the stub launcher's result code and calls initIfNot, so each test sees a first
 * boot. tearDown boots again with a success code, so later tests find a working engine. One test
 * checks what a successful boot installs and loads; the other checks that a failed launch is
 * traced and never attempted again.
 */
package com.alipay.mobile.tinycanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alipay.antgraphic.AntGfxLauncher;
import com.alipay.antgraphic.host.BaseCanvasFeatureConfigMgr;
import com.alipay.antgraphic.host.CanvasHost;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CanvasBooterTest {

    @Before
    public void setUp() {
        TestHost.setUp();
        // With no feature config manager installed at the start, the failure test can assert that
        // a failed boot leaves none.
        CanvasHost.getInstance().setCanvasFeatureConfigMgr(null);
    }

    /** Leaves the process booted with a working launcher, whatever a test did. */
    @After
    public void tearDown() throws Exception {
        boot(AntGfxLauncher.InitConfig.STATUS_OK);
    }

    /** The boot flag lives for the process; a test starts a fresh process's first boot. */
    private static void boot(int launcherStatus) throws Exception {
        Field hasInit = CanvasBooter.class.getDeclaredField("hasInit");
        hasInit.setAccessible(true);
        // The flag persists across tests in one process, so it is cleared before each boot.
        hasInit.set(null, false);
        AntGfxLauncher.initResult = launcherStatus;
        CanvasBooter.initIfNot("2021000000000003");
    }

    @Test
    public void bootLaunchesEngineInstallsProcessorConfigMgrAndLoadsLibrary() throws Exception {
        TestHost.config("tiny_nativeCanvasAllowLoadSkiaSo", "FALSE");
        TestHost.config("tiny_nativeCanvasBackendType", "{\"nanovg\":[\"appA\"]}");
        TestHost.config("tiny_someSwitch", "raw value");
        TinyCanvasIsolateManager.getInstance().registerImageProcessor(null);
        ShadowLog.clear();

        // With STATUS_INITED, as with STATUS_OK in tearDown, the boot goes on to install the image
        // processor and the config manager and to load the library.
        boot(AntGfxLauncher.InitConfig.STATUS_INITED);

        assertFalse(AntGfxLauncher.lastConfig.loadSkiaSo);
        assertNotNull(TinyCanvasIsolateManager.getInstance().getImageProcessor());
        BaseCanvasFeatureConfigMgr mgr = CanvasHost.getInstance().getCanvasFeatureConfigMgr();
        // appA is listed under nanovg in the backend config, so it gets that backend; the unlisted
        // appB falls back to skia. The CONFIG_SERVICE group returns the raw host value for its
        // key, and an unknown group returns an empty string.
        assertEquals("nanovg", mgr.getCanvasFeatureConfig("canvasBackend", "appA"));
        assertEquals("skia", mgr.getCanvasFeatureConfig("canvasBackend", "appB"));
        assertEquals("raw value", mgr.getCanvasFeatureConfig("CONFIG_SERVICE", "tiny_someSwitch"));
        assertEquals("", mgr.getCanvasFeatureConfig("unknown", "appA"));
        boolean loaded = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AntCanvas:Tiny")) {
            loaded |= "CanvasBooter:load antcanvas :true".equals(item.msg);
        }
        assertTrue(loaded);
    }

    @Test
    public void failedLaunchIsTracedAndNeverRetried() throws Exception {
        AntEvent.clearSentEvents();
        // A status of -1 is neither success code, so the first sent event must be 102098 carrying
        // the appId passed to initIfNot.
        boot(-1);
        AntEvent event = AntEvent.getSentEvents().get(0);
        assertEquals("102098", event.getEventID());
        assertEquals("2021000000000003", event.getExtParams().get("appId"));
        assertNull(CanvasHost.getInstance().getCanvasFeatureConfigMgr());

        AntGfxLauncher.lastConfig = null;
        AntGfxLauncher.initResult = AntGfxLauncher.InitConfig.STATUS_OK;
        // After the failed boot, a second call still reports inited, but it does not call the
        // launcher again (lastConfig stays null) and still installs no config manager.
        CanvasBooter.initIfNot("2021000000000003");
        assertTrue(CanvasBooter.hasInited());
        assertNull(AntGfxLauncher.lastConfig);
        assertNull(CanvasHost.getInstance().getCanvasFeatureConfigMgr());
    }
}
