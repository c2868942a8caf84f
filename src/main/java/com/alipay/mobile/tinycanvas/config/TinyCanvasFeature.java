/*
 * Groups per-canvas rendering options with their defaults: backend type, MSAA, back-buffer
 * preservation, remote debugging, game mode, vsync and texture-view update toggles, destroying
 * with the embed view, and instruction replay. Most options are public fields read and written
 * directly. Five have getter and setter pairs whose bodies first defer to PatchProxy through
 * $Redirect. The two private fields are volatile and can be reached only through their accessors,
 * so a write on one thread is seen by reads on other threads.
 */
package com.alipay.mobile.tinycanvas.config;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasFeature {
    public static ChangeQuickRedirect $Redirect;

    /**
     * Reachable both directly and through its accessors; defaults to false.
     */
    public boolean remoteDebugEnabled;

    /**
     * Off by default, unlike the two update toggles below it, which default to true.
     */
    public boolean enableTextureViewCanvasUpdate = false;

    public boolean postInvalidateAfterLayerUpdate = true;

    public boolean syncCanvasFrameVsync = true;

    /**
     * Public field with accessors; writing it directly skips the patch hook that setMsaaEnabled
     * honors.
     */
    public boolean msaaEnabled;

    public boolean preserveBackBuffer;

    /**
     * Volatile and off by default; changed only through setEnableDestroyWhenEmbedViewDestroy.
     */
    private volatile boolean enableDestroyWhenEmbedViewDestroy; // 是否支持跟随EmbedViewDestroy销毁CanvasContext

    /**
     * Defaults to the GCanvas backend until a caller assigns another type.
     */
    public TinyCanvasConstant.CanvasBackendType backendType = TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_GCANVAS;

    public boolean gameMode; // 游戏模式

    /**
     * Volatile and on by default, so replay stays active unless setEnableInstructionReplay(false)
     * is called.
     */
    private volatile boolean enableInstructionReplay = true;
    
    public boolean isRemoteDebugEnabled() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "5", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return remoteDebugEnabled;
    }

    /**
     * Behaves the same as assigning the public field unless a patch handles the call, in which
     * case the field is left untouched.
     */
    public void setRemoteDebugEnabled(boolean remoteDebugEnabled) {
        if (null != $Redirect
                && PatchProxy.proxy(Boolean.valueOf(remoteDebugEnabled), this, $Redirect, "10", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        }
        this.remoteDebugEnabled = remoteDebugEnabled;
    }

    public boolean isMsaaEnabled() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "3", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return msaaEnabled;
    }

    public void setMsaaEnabled(boolean msaaEnabled) {
        if (null != $Redirect
                && PatchProxy.proxy(Boolean.valueOf(msaaEnabled), this, $Redirect, "8", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        }
        this.msaaEnabled = msaaEnabled;
    }

    public boolean isPreserveBackBuffer() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "4", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return preserveBackBuffer;
    }

    /**
     * Like the other setters here, this returns early without storing anything when PatchProxy
     * reports the call as supported.
     */
    public void setPreserveBackBuffer(boolean preserveBackBuffer) {
        if (null != $Redirect
                && PatchProxy.proxy(Boolean.valueOf(preserveBackBuffer), this, $Redirect, "9", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        }
        this.preserveBackBuffer = preserveBackBuffer;
    }

    public void setEnableDestroyWhenEmbedViewDestroy(boolean enableDestroyWhenEmbedViewDestroy) {
        if (null != $Redirect && PatchProxy.proxy(Boolean.valueOf(enableDestroyWhenEmbedViewDestroy), this, $Redirect, "6", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        }
        this.enableDestroyWhenEmbedViewDestroy = enableDestroyWhenEmbedViewDestroy;
    }

    /**
     * Reads the volatile field, so a value set on another thread is visible here.
     */
    public boolean getEnableDestroyWhenEmbedViewDestroy() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "1", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return enableDestroyWhenEmbedViewDestroy;
    }

    public void setEnableInstructionReplay(boolean enable) {
        if (null != $Redirect && PatchProxy.proxy(Boolean.valueOf(enable), this, $Redirect, "7", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        }
        enableInstructionReplay = enable;
    }

    public boolean getEnableInstructionReplay() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "2", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return enableInstructionReplay;
    }
}
