// Stand-in for the media library's canvas recorder: records into the input surface the host set, asks for
// frames at the configured rate on the main looper, and finishes with the output path the host set.
package com.alipay.mediaflow;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

public class MFCanvasRecorderWrapper {
    public static final int ERROR_NOT_CONFIGURED = 1;

    private static volatile Surface hostInputSurface;
    private static volatile String hostOutputPath;

    private final MFCanvasRecorder.IRecordListener listener;
    private Handler handler;
    private int width;
    private int height;
    private int fps;
    private int bitrate;
    private volatile boolean recording;
    private long frameIndex;
    private Surface inputSurface;

    private final Runnable frameRequest = new Runnable() {
        @Override
        public void run() {
            if (!recording) {
                return;
            }
            listener.onNeedFrame(new MFCanvasRecorder.FrameInfo(frameIndex, frameIndex * 1000000L / fps));
            frameIndex++;
            handler.postDelayed(this, 1000L / fps);
        }
    };

    // The host hands in the encoder's input surface and where the recording is written.
    public static void setHostInputSurface(Surface surface) {
        hostInputSurface = surface;
    }

    public static void setHostOutputPath(String path) {
        hostOutputPath = path;
    }

    public MFCanvasRecorderWrapper(MFCanvasRecorder.IRecordListener listener) {
        this.listener = listener;
    }

    // Bits per second for a picture of w x h at fps: 0.2 bit per pixel per frame.
    public static int getBps(int w, int h, int fps) {
        return (int) (w * (long) h * fps / 5);
    }

    public void configure(int w, int h, int fps, int bitrate) {
        this.width = w;
        this.height = h;
        this.fps = fps;
        this.bitrate = bitrate;
    }

    public void startRecord() {
        if (recording) {
            return;
        }
        if (width <= 0 || height <= 0 || fps <= 0) {
            listener.onError(ERROR_NOT_CONFIGURED, 0, 0, "recorder not configured");
            return;
        }
        inputSurface = hostInputSurface;
        frameIndex = 0;
        recording = true;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(frameRequest);
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    // Null when not recording.
    public MFCanvasRecorder.RecordResult stopRecord() {
        if (!recording) {
            return null;
        }
        recording = false;
        handler.removeCallbacks(frameRequest);
        MFCanvasRecorder.RecordResult result = new MFCanvasRecorder.RecordResult(hostOutputPath);
        listener.onFinished(result);
        return result;
    }

    public void release() {
        recording = false;
        if (handler != null) {
            handler.removeCallbacks(frameRequest);
        }
        inputSurface = null;
    }
}
