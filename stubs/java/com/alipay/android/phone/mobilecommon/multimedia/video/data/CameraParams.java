// Stand-in for the camera bridge's parameters: the preview surface the host set.
package com.alipay.android.phone.mobilecommon.multimedia.video.data;

import android.graphics.SurfaceTexture;

public class CameraParams {
    private SurfaceTexture surfaceTexture;

    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public SurfaceTexture surfaceTexture() {
        return surfaceTexture;
    }

    public boolean isEmptySurface() {
        return surfaceTexture == null;
    }
}
