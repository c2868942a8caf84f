// Stand-in for the AR session manager: a session runs when the host set its camera; the preview texture is kept for the host.
package com.alipay.android.phone.wallet.ant3d.component;

import android.graphics.SurfaceTexture;

import com.alipay.android.phone.xreal.core.XCameraDeviceParam;

public class H5ARSessionManager {
    public interface SessionCameraCallback {
        void onCameraParam(XCameraDeviceParam param);
    }

    private static final H5ARSessionManager INSTANCE = new H5ARSessionManager();

    private volatile XCameraDeviceParam cameraParam;
    private volatile SurfaceTexture previewTexture;

    public static H5ARSessionManager getInstance() {
        return INSTANCE;
    }

    // The host hands in the running session's camera; null means no session runs.
    public void setSessionCamera(XCameraDeviceParam param) {
        cameraParam = param;
    }

    // The texture the camera previews into, for the host to feed frames.
    public SurfaceTexture getPreviewTexture() {
        return previewTexture;
    }

    // Fails without a running session; otherwise takes the texture and reports the camera.
    public boolean setPreviewTexture(SurfaceTexture texture, SessionCameraCallback callback) {
        XCameraDeviceParam param = cameraParam;
        if (param == null) {
            return false;
        }
        previewTexture = texture;
        if (callback != null) {
            callback.onCameraParam(param);
        }
        return true;
    }
}
