/*
 * Tests CanvasVideoRecorderProxy, the Java side of the engine's video recorder. The native-facing
 * create, start, stop and destroy calls drive the recorder, and the proxy reports frames, start,
 * stop and errors back through its native methods. NativeSide replaces those native methods and
 * appends one line per call to the static toNative list, which setUp clears, so tests can assert
 * the exact order of callbacks.
 */
package com.alipay.mobile.canvas.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.alipay.mediaflow.MFCanvasRecorderWrapper;
import com.alipay.mobile.canvas.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The proxy class is instrumented so that NativeSide can replace its native methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alipay.mobile.canvas.media.CanvasVideoRecorderProxy",
        shadows = CanvasVideoRecorderProxyTest.NativeSide.class)
public class CanvasVideoRecorderProxyTest {
    static final List<String> toNative = new ArrayList<>();

    /** The engine's JNI side: records what the proxy hands to native. */
    @Implements(CanvasVideoRecorderProxy.class)
    public static class NativeSide {
        @Implementation
        protected void nOnNeedFrame(long handle, long frame, long pts) {
            toNative.add("frame " + handle + " " + frame + " " + pts);
        }

        @Implementation
        protected void nOnStartRecord(long handle, Object surface) {
            toNative.add("start " + handle + " " + surface);
        }

        @Implementation
        protected void nOnStopRecord(long handle, String path) {
            toNative.add("stop " + handle + " " + path);
        }

        @Implementation
        protected void nOnRecordError(long handle, int errType, String errMsg) {
            toNative.add("error " + handle + " " + errType + " " + errMsg);
        }
    }

    @Before
    public void setUp() {
        TestHost.setUp();
        toNative.clear();
    }

    private static CanvasVideoRecorderProxy create(long handle, int fps, int bitrate) {
        // Every recorder here is 100x50; fps and bitrate vary per test, and a bitrate of 0 means
        // none was given.
        return (CanvasVideoRecorderProxy) CanvasVideoRecorderProxy.createVideoRecorderFromNative(handle, 100, 50, fps, bitrate);
    }

    @Test
    public void recordsFramesAndHandsTheResultToNative() {
        Surface surface = new Surface(new SurfaceTexture(0));
        // The host input surface and output path are set on the wrapper before create; start and
        // stop then hand them to native.
        MFCanvasRecorderWrapper.setHostInputSurface(surface);
        MFCanvasRecorderWrapper.setHostOutputPath("/sdcard/out.mp4");
        CanvasVideoRecorderProxy recorder = create(9, 10, 0);
        recorder.startRecordFromNative();
        // At 10 fps a frame is due every 100 ms, so 150 ms of looper time yields frames 0 and 1
        // with timestamps 0 and 100000, which is 100 ms counted in microseconds.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        recorder.stopRecordFromNative();
        recorder.destroyRecorderFromNative();
        assertEquals("[start 9 " + surface + ", frame 9 0 0, frame 9 1 100000, stop 9 /sdcard/out.mp4]", toNative.toString());
    }

    /**
     * A bitrate of 0 is replaced by MFCanvasRecorderWrapper.getBps for 100x50 at 10 fps, while
     * 64000 is used as given. Both values are read from the config lines logged under the
     * CanvasEngine tag.
     */
    @Test
    public void bitrateComesFromTheRecorderOnlyWhenNotGiven() {
        create(1, 10, 0);
        create(2, 10, 64000);
        List<String> configs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CanvasEngine")) {
            if (item.msg.contains("config:")) {
                configs.add(item.msg.substring(item.msg.indexOf("bitrate=")));
            }
        }
        assertEquals("[bitrate=" + MFCanvasRecorderWrapper.getBps(100, 50, 10) + ", bitrate=64000]", configs.toString());
    }

    /**
     * Starting recorder 3 without configuration sends error type 1 to native. Recorder 4, started
     * after destroy, sends nothing that carries its handle.
     */
    @Test
    public void recorderErrorsGoToNativeUntilDestroyed() {
        create(3, 0, 0).startRecordFromNative();
        CanvasVideoRecorderProxy destroyed = create(4, 0, 0);
        destroyed.destroyRecorderFromNative();
        destroyed.startRecordFromNative();
        assertEquals("error 3 1 recorder not configured", toNative.get(0));
        assertFalse(toNative.toString().contains(" 4 "));
    }
}
