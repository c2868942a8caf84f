/*
 * Tests the camera media source plugin of a canvas isolate. init binds a canvas id to the current
 * camera preview texture, updateMediaTexture and drawMediaToFBO report a result code and the frame
 * size, and destroy releases the id. Frames are simulated by the frame helper, which fires the
 * SurfaceTexture frame-available event. Camera state lives in the CanvasBridgeManager and
 * H5ARSessionManager singletons, which setUp clears along with the static EGL failure counter. The
 * canvas id webgl_ARSession_1 takes its frames and size from the AR session camera instead of the
 * regular preview.
 */
package com.alipay.mobile.canvas.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.Matrix;

import com.alipay.android.phone.mobilecommon.multimedia.video.data.CameraParams;
import com.alipay.android.phone.wallet.ant3d.component.H5ARSessionManager;
import com.alipay.android.phone.xreal.core.XCameraDeviceParam;
import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.isolate.media.UpdateTextureResult;
import com.alipay.mobile.beehive.capture.utils.CanvasBridgeManager;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraSourcePluginTest.IdentityTransform.class)
public class CameraSourcePluginTest {
    /** The producer's transform a SurfaceTexture gives for an untransformed buffer. */
    @Implements(SurfaceTexture.class)
    public static class IdentityTransform {
        @Implementation
        protected void nativeGetTransformMatrix(float[] mtx) {
            // An identity producer matrix means the flipped transform asserted below comes from
            // the plugin itself.
            Matrix.setIdentityM(mtx, 0);
        }
    }

    /** EGL where the make-current call numbered {@code failIn} from now (0 = the next) fails. */
    @Implements(EGL14.class)
    public static class FailingMakeCurrent extends ShadowEGL14 {
        /**
         * Starts at -1; since it only decreases from there it never reaches 0, so make-current
         * then always succeeds.
         */
        static int failIn = -1;

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            // Compares before decrementing: failIn 0 fails the next call, and failIn 1 lets the
            // next call succeed and fails the one after.
            return failIn-- != 0;
        }
    }

    private BaseMediaSourcePlugin camera;

    @Before
    public void setUp() {
        TestHost.setUp();
        // A random isolate id gives each test its own isolate, and the camera plugin is looked up
        // in it by type name.
        camera = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate("app1", "camera_app1_" + Math.random())
                .getMediaSourcePlugins().get("CameraSourcePlugin");
        CanvasBridgeManager.getInstance().setCurrentCameraParams(null);
        H5ARSessionManager.getInstance().setSessionCamera(null);
        FailingMakeCurrent.failIn = -1;
    }

    /** Android's call when the producer queues a frame, then the main looper runs the listener. */
    static void frame(SurfaceTexture texture) {
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        // Idling the main looper runs the frame-available listener before frame returns.
        ShadowLooper.idleMainLooper();
    }

    private CameraParams openCamera(SurfaceTexture preview) {
        CameraParams params = new CameraParams();
        params.setSurfaceTexture(preview);
        CanvasBridgeManager.getInstance().setCurrentCameraParams(params);
        // The preview is 1920x1080 landscape; results report it as 1080x1920, with width and
        // height swapped.
        CanvasBridgeManager.getInstance().setCameraPreviewSize(new Rect(0, 0, 1920, 1080));
        return params;
    }

    private static void assertResult(int result, int width, int height, UpdateTextureResult r) {
        assertEquals(result + " " + width + "x" + height, r.result + " " + r.width + "x" + r.height);
    }

    /**
     * After one frame the first update succeeds with the portrait size. A second update without a
     * new frame returns -1 but keeps the size. destroy answers 1 for a live id and -1 once it is
     * gone.
     */
    @Test
    public void cameraFrameComesWithPortraitSizeAndFlippedTransform() {
        CameraParams params = openCamera(new SurfaceTexture(0));
        int id = camera.init("canvas_1", false);
        frame(params.surfaceTexture());
        UpdateTextureResult r = camera.updateMediaTexture(id, 3);
        assertResult(1, 1080, 1920, r);
        // t' = 1 - t: the rows of the texture come upside down
        assertArrayEquals(new float[]{1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 1, 0, 1}, r.textureTransform, 1e-6f);
        assertResult(-1, 1080, 1920, camera.updateMediaTexture(id, 3));
        assertEquals(1, camera.destroy(id));
        assertEquals(-1, camera.destroy(id));
        assertEquals("CameraSourcePlugin", camera.getType());
    }

    /**
     * The AR session's 1280x720 preview takes precedence over the 1920x1080 camera opened first,
     * giving 720x1280 from the AR preview texture.
     */
    @Test
    public void arSessionCanvasUsesTheArCameraAndDrawsToTheFbo() {
        openCamera(new SurfaceTexture(0));
        XCameraDeviceParam ar = new XCameraDeviceParam();
        ar.cameraPreviewSizeWidth = 1280;
        ar.cameraPreviewSizeHeight = 720;
        H5ARSessionManager.getInstance().setSessionCamera(ar);
        int id = camera.init("webgl_ARSession_1", true);
        frame(H5ARSessionManager.getInstance().getPreviewTexture());
        assertResult(1, 720, 1280, camera.drawMediaToFBO(id));
        assertEquals(1, camera.destroy(id));
    }

    /**
     * The first make-current of the draw fails, so the draw returns -1 while the size is already
     * known. A camera inited after that id is destroyed must draw with result 1 again.
     */
    @Test
    @Config(shadows = FailingMakeCurrent.class)
    public void fboDrawsWorkAgainForACameraInitedAfterAFailedContextSwitch() {
        XCameraDeviceParam ar = new XCameraDeviceParam();
        ar.cameraPreviewSizeWidth = 1280;
        ar.cameraPreviewSizeHeight = 720;
        H5ARSessionManager.getInstance().setSessionCamera(ar);
        int id = camera.init("webgl_ARSession_1", true);
        FailingMakeCurrent.failIn = 0;
        frame(H5ARSessionManager.getInstance().getPreviewTexture());
        assertResult(-1, 720, 1280, camera.drawMediaToFBO(id));
        assertEquals(1, camera.destroy(id));
        id = camera.init("webgl_ARSession_2", true);
        frame(H5ARSessionManager.getInstance().getPreviewTexture());
        assertResult(1, 720, 1280, camera.drawMediaToFBO(id));
    }

    /**
     * init gives -1 both with no camera params and with params whose surface is null, and unknown
     * ids give -1 at size 0x0. Once a surface is set, init succeeds, but before any frame the
     * update returns -1 with size -1x-1.
     */
    @Test
    public void withoutACameraSurfaceResultsAreMinusOne() {
        assertEquals(-1, camera.init("canvas_1", false));
        assertEquals(-1, camera.init("arsession", true));
        CameraParams params = openCamera(null);
        assertEquals(-1, camera.init("canvas_1", false));
        assertResult(-1, 0, 0, camera.updateMediaTexture(12345, 3));
        assertResult(-1, 0, 0, camera.drawMediaToFBO(12345));
        params.setSurfaceTexture(new SurfaceTexture(0));
        int id = camera.init("canvas_1", false);
        assertResult(-1, -1, -1, camera.updateMediaTexture(id, 3));
    }
}
