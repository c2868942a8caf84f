// Stand-in for the capture component's canvas bridge: gives back the current camera and preview size the host set.
package com.alipay.mobile.beehive.capture.utils;

import android.graphics.Rect;

import com.alipay.android.phone.mobilecommon.multimedia.video.data.CameraParams;

import java.lang.ref.WeakReference;

public class CanvasBridgeManager {
    private static final CanvasBridgeManager INSTANCE = new CanvasBridgeManager();

    private volatile WeakReference<CameraParams> currentCameraParams;
    private volatile Rect cameraPreviewSize;

    public static CanvasBridgeManager getInstance() {
        return INSTANCE;
    }

    // The host hands in the open camera (held weakly, as the camera owns it) and its preview size.
    public void setCurrentCameraParams(CameraParams params) {
        currentCameraParams = params != null ? new WeakReference<>(params) : null;
    }

    public WeakReference<CameraParams> getCurrentCameraParams() {
        return currentCameraParams;
    }

    public void setCameraPreviewSize(Rect size) {
        cameraPreviewSize = size;
    }

    public Rect getCameraPreviewSize() {
        return cameraPreviewSize;
    }
}
