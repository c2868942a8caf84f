/*
 * Mutable set of canvas options with public fields and built-in defaults: vsync frame sync and
 * invalidate after layer update are on, TextureView update and JSI binding are off, and the
 * backend is GCanvas. Only four options have getter and setter pairs; the rest are read and
 * written as fields directly.
 */
package com.alipay.mobile.tinycanvas.widget;

import com.alipay.mobile.canvas.misc.Constants;

public class TinyCanvasFeature {

    public TinyCanvasFeature() {
    }

    public boolean remoteDebugEnabled;
    public boolean msaaEnabled;
    public boolean preserveBackBuffer;
    /**
     * Defaults set here hold for every new instance; fields without an initializer start false.
     */
    public boolean enableTextureViewCanvasUpdate = false;
    public boolean postInvalidateAfterLayerUpdate = true;
    public boolean gameMode;
    public boolean syncCanvasFrameVsync = true;
    public Constants.CanvasBackendType backendType = Constants.CanvasBackendType.CANVAS_BACKEND_GCANVAS;
    public boolean enableJsiBinding = false;

    public boolean isRemoteDebugEnabled() {
        return remoteDebugEnabled;
    }

    public void setRemoteDebugEnabled(boolean remoteDebugEnabled) {
        this.remoteDebugEnabled = remoteDebugEnabled;
    }

    public boolean isMsaaEnabled() {
        return msaaEnabled;
    }

    public void setMsaaEnabled(boolean msaaEnabled) {
        this.msaaEnabled = msaaEnabled;
    }

    public boolean isPreserveBackBuffer() {
        return preserveBackBuffer;
    }

    public void setPreserveBackBuffer(boolean preserveBackBuffer) {
        this.preserveBackBuffer = preserveBackBuffer;
    }

    public boolean isEnableJsiBinding() {
        return enableJsiBinding;
    }

    public void setEnableJsiBinding(boolean enable) {
        this.enableJsiBinding = enable;
    }
}
