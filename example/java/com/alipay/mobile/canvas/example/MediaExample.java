/*
 * Takes an isolate's camera and video media-source plugins, and the canvas recorder, through their
 * life cycles under Robolectric and prints each result. Each source is staged in its host
 * singleton before init: the capture camera params and preview size, the AR session's camera, and
 * a registered video player. frame() then posts a frame, so updateMediaTexture or drawMediaToFBO
 * has something to consume. The recorder is created through its native-facing statics once the
 * encoder's input surface and output path are set. RecorderNativeSide replaces its native up-calls
 * with prints.
 */
package com.alipay.mobile.canvas.example;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.alipay.android.phone.mobilecommon.multimedia.video.data.CameraParams;
import com.alipay.android.phone.wallet.ant3d.component.H5ARSessionManager;
import com.alipay.android.phone.xreal.core.XCameraDeviceParam;
import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.isolate.media.UpdateTextureResult;
import com.alipay.mediaflow.MFCanvasRecorderWrapper;
import com.alipay.mobile.beehive.capture.utils.CanvasBridgeManager;
import com.alipay.mobile.beehive.video.h5.BeePlayerManager;
import com.alipay.mobile.beehive.video.h5.BeeVideoPlayerViewWrapper;
import com.alipay.mobile.canvas.media.CanvasVideoRecorderProxy;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * Plays the engine (and the camera, AR and video hosts): installs an isolate, drives its
 * camera and video plugins for a 2d and a WebGL canvas, and records the canvas through the
 * recorder proxy's statics.
 */
class MediaExample {

    static void run() {
        // The config switches video sources on for the isolates set up from here.
        CanvasExample.configService.setConfig("SWITCH_KEY_CANVAS_RENDER_VIDEO", "true");
        TinyCanvasIsolate isolate = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate("2021000000000001", "media_2021000000000001_1");
        // The plugins are looked up by name in the isolate's plugin map; each id returned by init
        // is passed back to the same plugin.
        BaseMediaSourcePlugin camera = isolate.getMediaSourcePlugins().get("CameraSourcePlugin");
        BaseMediaSourcePlugin video = isolate.getMediaSourcePlugins().get("VideoDecoderPlugin");

        // The capture component's open camera, previewing 1920x1080 into its texture.
        CameraParams params = new CameraParams();
        params.setSurfaceTexture(new SurfaceTexture(0));
        CanvasBridgeManager.getInstance().setCurrentCameraParams(params);
        CanvasBridgeManager.getInstance().setCameraPreviewSize(new Rect(0, 0, 1920, 1080));
        int id = camera.init("canvas-2d", false);
        // Posts a frame on the capture texture after init and before the update, so the 2d update
        // has a frame to take.
        frame(params.surfaceTexture());
        // The helper print below turns an UpdateTextureResult into its result code and size.
        print("camera 2d", camera.updateMediaTexture(id, 7));
        print("camera 2d destroy", camera.destroy(id));

        // An AR session whose camera previews at 1280x720.
        XCameraDeviceParam ar = new XCameraDeviceParam();
        ar.cameraPreviewSizeWidth = 1280;
        ar.cameraPreviewSizeHeight = 720;
        H5ARSessionManager.getInstance().setSessionCamera(ar);
        // id is reused for each source in turn; every source is destroyed before the next one is
        // set up.
        id = camera.init("webgl-ARSession", true);
        frame(H5ARSessionManager.getInstance().getPreviewTexture());
        print("camera webgl drawMediaToFBO", camera.drawMediaToFBO(id));
        print("camera webgl destroy", camera.destroy(id));

        // A video component playing 640x360.
        BeeVideoPlayerViewWrapper player = new BeeVideoPlayerViewWrapper(new View(RuntimeEnvironment.getApplication()));
        player.setVideoSize(640, 360);
        BeePlayerManager.getInstance().addPlayer("video-1", player);
        id = video.init("video-1", true);
        // True once init has given the registered player a surface to render into.
        print("video surface set", player.getSurface() != null);
        // Called before any frame is posted, to print the no-frame result.
        print("video no frame yet", video.updateMediaTexture(id, 8));
        // The frame goes to the SurfaceTexture behind the player's surface, reached through
        // Robolectric's shadow.
        frame(Shadows.shadowOf(player.getSurface()).getSurfaceTexture());
        print("video drawMediaToFBO", video.drawMediaToFBO(id));
        print("video destroy", video.destroy(id));

        // The media library's encoder input and output file; the engine records a 720x1280 canvas at 30 fps.
        Surface input = new Surface(new SurfaceTexture(0));
        MFCanvasRecorderWrapper.setHostInputSurface(input);
        MFCanvasRecorderWrapper.setHostOutputPath(RuntimeEnvironment.getApplication().getFilesDir() + "/canvas.mp4");
        print("encoder input surface", input);
        CanvasVideoRecorderProxy recorder = (CanvasVideoRecorderProxy) CanvasVideoRecorderProxy.createVideoRecorderFromNative(42, 720, 1280, 30, 0);
        // Picks out of the CanvasEngine log only the lines that carry the recorder's config.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("CanvasEngine")) {
            if (log.msg.contains("config:")) {
                print("recorder", log.msg);
            }
        }
        recorder.startRecordFromNative();
        // Advances the main looper by 70 ms, so callbacks posted to it in that window run. At 30
        // fps a frame is about 33 ms, which gives two frame intervals.
        ShadowLooper.idleMainLooper(70, TimeUnit.MILLISECONDS);
        // Stops before destroying, so the stop up-call is printed ahead of the teardown.
        recorder.stopRecordFromNative();
        recorder.destroyRecorderFromNative();
    }

    /** The engine's JNI side of the recorder (instead of the native stand-in): prints what it gets. */
    @Implements(CanvasVideoRecorderProxy.class)
    public static class RecorderNativeSide {
        @Implementation
        protected void nOnNeedFrame(long handle, long frame, long pts) {
            CanvasExample.print("to native: frame", "handle=" + handle + " index=" + frame + " pts=" + pts);
        }

        @Implementation
        protected void nOnStartRecord(long handle, Object surface) {
            CanvasExample.print("to native: started", "handle=" + handle + " surface=" + surface);
        }

        @Implementation
        protected void nOnStopRecord(long handle, String path) {
            CanvasExample.print("to native: stopped", "handle=" + handle + " path=" + path);
        }

        @Implementation
        protected void nOnRecordError(long handle, int errType, String errMsg) {
            CanvasExample.print("to native: error", "handle=" + handle + " type=" + errType + " " + errMsg);
        }
    }

    /** What Android does when the producer queues a frame into the texture. */
    private static void frame(SurfaceTexture texture) {
        // postEventFromNative is private, so it is called through reflection. The follow-up idle
        // runs the posted frame-available callback, so listeners have been notified before frame
        // returns.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        ShadowLooper.idleMainLooper();
    }

    private static void print(String what, Object value) {
        // Flattens an UpdateTextureResult into text; any other value is printed as it is.
        if (value instanceof UpdateTextureResult) {
            UpdateTextureResult r = (UpdateTextureResult) value;
            value = "result=" + r.result + " size=" + r.width + "x" + r.height;
        }
        CanvasExample.print(what, value);
    }
}
