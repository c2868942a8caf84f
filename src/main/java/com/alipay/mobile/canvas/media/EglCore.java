/*
 * A context is chosen at construction, and initOffscreenSurface must come next, since the pbuffer
 * is created from the config picked then. The saved fields carry the previously current state from
 * a checkout to its restore; a second checkout before a restore overwrites them. release resets
 * every handle to its EGL_NO_ value, so a second release makes no EGL calls.
 */
package com.alipay.mobile.canvas.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * An offscreen EGL context that shares textures with the caller's context, used to render media
 * textures into FBOs without touching the caller's context state. checkoutFBOContext makes it
 * current and remembers what was current before; restoreContext puts that back.
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class EglCore {

    /**
     * Asks for a GLES 3 context first, falling back to GLES 2.
     */
    public static final int FLAG_TRY_GLES3 = 2;

    /**
     * EGL's ES3 renderable-type bit, which EGL14 does not define.
     */
    private static final int EGL_OPENGL_ES3_BIT = 0x40;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mOffscreenSurface = EGL14.EGL_NO_SURFACE;
    private EGLConfig mEGLConfig;

    /**
     * Written by checkoutFBOContext and read only by restoreContext.
     */
    private EGLDisplay mSavedDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mSavedContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mSavedDrawSurface = EGL14.EGL_NO_SURFACE;
    private EGLSurface mSavedReadSurface = EGL14.EGL_NO_SURFACE;

    /**
     * The context current on this thread, or null when there is none.
     */
    public static EGLContext eglGetCurrentContext() {
        EGLContext context = EGL14.eglGetCurrentContext();
        // Both a null result and EGL_NO_CONTEXT are mapped to null, so callers test a single
        // value.
        return context == null || context.equals(EGL14.EGL_NO_CONTEXT) ? null : context;
    }

    public EglCore(EGLContext sharedContext, int flags) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major and minor EGL versions into version[0] and version[1].
        if (mEGLDisplay == null || mEGLDisplay.equals(EGL14.EGL_NO_DISPLAY)
                || !EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // With flag 2 set, ES3 is tried first. If no config matches or the context fails,
        // mEGLContext stays EGL_NO_CONTEXT and the ES2 attempt below runs; with no flags, only ES2
        // is tried.
        if ((flags & FLAG_TRY_GLES3) != 0) {
            createContext(sharedContext, 3, EGL_OPENGL_ES3_BIT);
        }
        if (mEGLContext == null || mEGLContext.equals(EGL14.EGL_NO_CONTEXT)) {
            createContext(sharedContext, 2, EGL14.EGL_OPENGL_ES2_BIT);
        }
        if (mEGLContext == null || mEGLContext.equals(EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("unable to create EGL context: " + EGL14.eglGetError());
        }
    }

    private void createContext(EGLContext sharedContext, int glVersion, int renderableType) {
        // Asks for 8-bit RGBA and pbuffer support, and takes only the first matching config.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Returns without touching any field, so the caller's EGL_NO_CONTEXT check sees the
        // failure.
        if (!EGL14.eglChooseConfig(mEGLDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            return;
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext, contextAttribs, 0);
        // Kept for initOffscreenSurface; if an ES2 attempt follows a failed ES3 one, it overwrites
        // this value.
        mEGLConfig = configs[0];
    }

    public void initOffscreenSurface(int width, int height) {
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        // The pbuffer is width x height and uses the context's own config, as eglMakeCurrent needs
        // a compatible surface.
        mOffscreenSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, surfaceAttribs, 0);
        if (mOffscreenSurface == null || mOffscreenSurface.equals(EGL14.EGL_NO_SURFACE)) {
            throw new RuntimeException("unable to create offscreen surface: " + EGL14.eglGetError());
        }
    }

    /**
     * Makes this context current on its offscreen surface, remembering the current one.
     */
    public boolean checkoutFBOContext() {
        // The state is saved before eglMakeCurrent, because afterwards the current queries would
        // return this context.
        mSavedDisplay = EGL14.eglGetCurrentDisplay();
        mSavedContext = EGL14.eglGetCurrentContext();
        mSavedDrawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        mSavedReadSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        // Returns false if eglMakeCurrent fails; the saved state is recorded anyway, so
        // restoreContext still works.
        return EGL14.eglMakeCurrent(mEGLDisplay, mOffscreenSurface, mOffscreenSurface, mEGLContext);
    }

    /**
     * Makes current again what was current before checkoutFBOContext.
     */
    public boolean restoreContext() {
        // If no display was current before the checkout, this context is unbound instead of
        // something being restored.
        if (mSavedDisplay == null || mSavedDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
            return EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        }
        return EGL14.eglMakeCurrent(mSavedDisplay, mSavedDrawSurface, mSavedReadSurface, mSavedContext);
    }

    /**
     * Destroys this context and its surface; the display stays initialized, as the shared
     * context still uses it.
     */
    public void release() {
        if (mEGLDisplay != null && !mEGLDisplay.equals(EGL14.EGL_NO_DISPLAY)) {
            // The context is unbound first when it is current on this thread, because EGL defers
            // destroying a context that is still current.
            if (mEGLContext.equals(EGL14.eglGetCurrentContext())) {
                EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (mOffscreenSurface != null && !mOffscreenSurface.equals(EGL14.EGL_NO_SURFACE)) {
                EGL14.eglDestroySurface(mEGLDisplay, mOffscreenSurface);
            }
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        }
        // Resets the handles, so a second release skips the EGL calls and eglGetCurrentContext
        // comparisons see no context.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mOffscreenSurface = EGL14.EGL_NO_SURFACE;
    }
}
