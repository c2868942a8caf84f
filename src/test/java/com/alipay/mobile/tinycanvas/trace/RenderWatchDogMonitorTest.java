/*
 * Tests the white-screen watchdog of a texture-backed canvas view. blankDrawingView sets the
 * device level to low and attaches the view to a focused activity with a texture that never
 * produces a frame. It then signals the first screen and records render info, so every sample
 * finds the view blank. The tests advance the main looper by exact amounts and read the "type"
 * parameter of each sent event, then check the report and the app's downgrade state.
 */
package com.alipay.mobile.tinycanvas.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.canvas.util.CanvasDowngrade;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.monitor.api.DevicePerformanceToolset;
import com.alipay.mobile.monitor.api.MonitorFactory;
import com.alipay.mobile.tinycanvas.view.TinyCanvasTextureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RenderWatchDogMonitorTest {
    private static final String APP_ID = "2021000000000017";

    @Before
    public void setUp() {
        TestHost.setUp();
        AntEvent.clearSentEvents();
    }

    private static List<String> reported() {
        // Collects the "type" ext param of every sent event, in send order, so whole sequences can
        // be compared as one string.
        List<String> types = new ArrayList<>();
        for (AntEvent e : AntEvent.getSentEvents()) {
            types.add(e.getExtParams().get("type"));
        }
        return types;
    }

    /** A drawing canvas on a low-level device whose surface texture never got a frame: every sample is blank. */
    private static TinyCanvasTextureView blankDrawingView(String domId, SurfaceTexture texture) {
        // The device level sets the sample delays; on a low-level device they are the ones traced
        // in the first test.
        MonitorFactory.getMonitorContext().getDevicePerformanceToolset().setPerformanceLevel(DevicePerformanceToolset.LEVEL.LOW);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        TinyCanvasTextureView view = new TinyCanvasTextureView(activity, APP_ID, domId, "9_" + domId);
        activity.setContentView(view);
        view.setSurfaceTexture(texture);
        view.onCanvasFirstScreenUpdated();
        RenderStateInfo.updateRenderInfo(APP_ID, domId, 1, 1);
        return view;
    }

    @Test
    public void whiteScreenIsReportedOnlyAfterASecondBlankSampleAndDowngradesThatApp() {
        blankDrawingView("w-two", new SurfaceTexture(0));

        // A low-level device samples after 12000 / 25 ms, then again 12000 / 6 ms later.
        ShadowLooper.idleMainLooper(480, TimeUnit.MILLISECONDS);
        // Worked through: 12000 / 25 = 480 ms to the first sample, then 12000 / 6 = 2000 ms to the
        // second. Idling 1999 ms stops one millisecond short, so nothing is reported yet and the
        // app is not downgraded.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertEquals("[]", reported().toString());
        assertFalse(CanvasDowngrade.shouldDowngrade(APP_ID));
        // The final millisecond reaches the second blank sample. It reports error_white_screen
        // once and records an abnormal for this app ID in the host's downgrade store. From then on
        // shouldDowngrade is true for this app and false for an app with no record.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals("[error_white_screen]", reported().toString());
        assertEquals(APP_ID, TestHost.DOWNGRADE.getAbnormals().get(TestHost.DOWNGRADE.getAbnormals().size() - 1).getBizId());
        assertTrue(CanvasDowngrade.shouldDowngrade(APP_ID));
        assertFalse(CanvasDowngrade.shouldDowngrade("app-without-record"));
    }

    @Test
    public void suspicionLeftBeforeAFrameUpdateIsReportedWhenTheSurfaceGoes() {
        SurfaceTexture texture = new SurfaceTexture(0);
        TinyCanvasTextureView view = blankDrawingView("w-frame", texture);

        // The first blank sample leaves the suspicion; a frame arrives before the second sample.
        ShadowLooper.idleMainLooper(480, TimeUnit.MILLISECONDS);
        view.onSurfaceTextureUpdated(texture);
        // Destroying the surface reports the pending suspicion from the first sample, even though
        // a frame came after it and no second sample ran.
        view.onSurfaceTextureDestroyed(texture);
        assertEquals("[error_white_screen]", reported().toString());
    }
}
