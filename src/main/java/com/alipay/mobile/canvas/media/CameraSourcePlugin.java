/*
 * Feeds camera frames to a canvas as GL textures, taken either from an AR session or from the
 * normal camera's current SurfaceTexture; the source is chosen by whether the canvas id contains
 * "arsession", ignoring case. init registers a MediaSurfaceTextureInfo in mCameraMap under its
 * hashCode and returns that key, or -1 on failure. updateMediaTexture attaches the SurfaceTexture
 * on the first available frame and latches each new frame with a vertically flipped transform.
 * drawMediaToFBO, for WebGL entries that got a renderer, does that into the renderer's texture and
 * draws into its FBO under a shared offscreen EGL context; destroy removes the entry and frees its
 * texture, renderer and that shared context.
 */
package com.alipay.mobile.canvas.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.alipay.android.phone.mobilecommon.multimedia.video.data.CameraParams;
import com.alipay.android.phone.wallet.ant3d.component.H5ARSessionManager;
import com.alipay.android.phone.xreal.core.XCameraDeviceParam;
import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.isolate.media.UpdateTextureResult;
import com.alipay.mobile.beehive.capture.utils.CanvasBridgeManager;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 相机渲染 Support ARSession and NormalCamera
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
@Keep
public class CameraSourcePlugin implements BaseMediaSourcePlugin
{

    public static final String TAG = "CameraSourcePlugin";
    /**
     * Keyed by the identity hash of each MediaSurfaceTextureInfo; the same number is the id handed
     * back to callers by init.
     */
    private Map<Integer, MediaSurfaceTextureInfo> mCameraMap = new HashMap();
    /**
     * One offscreen EGL core shared by every entry, created lazily from whatever context is
     * current in checkoutFBOContext and dropped by any successful destroy.
     */
    private EglCore mEglCoreForFBO;
    /**
     * frameCount and updateCount only throttle logging: a line is written on the 0th, 150th, 300th
     * call and so on.
     */
    private int frameCount = 0;
    private int updateCount = 0;
    /**
     * Once true, checkoutFBOContext will not build a new core even if mEglCoreForFBO was dropped
     * after a failure; only releaseFBOContext, reached through destroy, resets it.
     */
    private volatile boolean isFBOInited = false;

    private int initARSessionCamera(final String canvasId, final boolean isWebgl)
    {
        // The texture is created on name 0 and detached at once so that updateMediaTexture can
        // attach it later to the caller's texture id on the rendering context.
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.detachFromGLContext();
        final MediaSurfaceTextureInfo mediaInfo = new MediaSurfaceTextureInfo();
        mediaInfo.surfaceTexture = texture;
        texture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
        {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture)
            {
                mediaInfo.setFrameAvailable(true);
                if (frameCount % 150 == 0)
                {
                    LogUtils.i(TAG + " AR onFrameAvailable " + frameCount);
                }
                frameCount++;
            }
        });
        // Computed before the session callback is registered so the callback's log line and the
        // returned id match.
        final int mediaId = mediaInfo.hashCode();
        boolean isOK = H5ARSessionManager.getInstance().setPreviewTexture(texture, new H5ARSessionManager.SessionCameraCallback()
        {
            @Override
            public void onCameraParam(XCameraDeviceParam xCameraDeviceParam)
            {
                // The AR camera parameters arrive asynchronously and are held only weakly; nothing
                // here reads them back except destroy, which clears the reference.
                mediaInfo.weakReferenceARCamera = new WeakReference<>(xCameraDeviceParam);
                LogUtils.i(TAG + " initARCameraDecoder XCameraDeviceParam: " + canvasId + " " + isWebgl + xCameraDeviceParam.hashCode() + " " + mediaId);
            }
        });
        LogUtils.i(TAG + " initARCameraDecoder " + canvasId + " " + isWebgl + "  isOK:" + isOK + " " + mediaId);
        if (isOK)
        {
            // If renderer.init fails the renderer stays null, so updateMediaTexture still works
            // for this id but drawMediaToFBO returns -1 for it.
            if (isWebgl)
            {//外置纹理需要转OES
                mediaInfo.isWebgl = true;
                TextureExternalFBORenderer renderer = new TextureExternalFBORenderer();
                boolean inited = renderer.init();
                if (inited)
                {
                    mediaInfo.renderer = renderer;
                }
            }
            mCameraMap.put(mediaId, mediaInfo);
            return mediaId;
        }
        // The session refused the texture, so it is released here and no entry is stored.
        texture.release();
        return -1;
    }

    private int initNormalCamera(final String canvasId, final boolean isWebgl)
    {
        int cameraId = -1;
        // Borrows the SurfaceTexture owned by the current camera parameters and replaces its frame
        // listener; destroy later releases that same texture. Returns -1 when there are no
        // parameters or the surface is empty.
        WeakReference<CameraParams> paramsWeakReference = CanvasBridgeManager.getInstance().getCurrentCameraParams();
        if (paramsWeakReference != null)
        {
            CameraParams params = paramsWeakReference.get();
            if (params != null && !params.isEmptySurface())
            {
                final MediaSurfaceTextureInfo mediaInfo = new MediaSurfaceTextureInfo();
                mediaInfo.surfaceTexture = params.surfaceTexture();
                mediaInfo.surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener()
                {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture)
                    {
                        mediaInfo.setFrameAvailable(true);
                        if (frameCount % 150 == 0)
                        {
                            LogUtils.i(TAG + " Normal onFrameAvailable " + frameCount);
                        }
                        frameCount++;
                    }
                });
                cameraId = mediaInfo.hashCode();
                mediaInfo.weakReferenceNormalCamera = new WeakReference<CameraParams>(params);
                if (isWebgl)
                {//外置纹理需要转OES
                    mediaInfo.isWebgl = true;
                    TextureExternalFBORenderer renderer = new TextureExternalFBORenderer();
                    boolean inited = renderer.init();
                    if (inited)
                    {
                        mediaInfo.renderer = renderer;
                    }
                }
                mCameraMap.put(cameraId, mediaInfo);
                LogUtils.i(TAG + " initNormalCameraDecoder " + canvasId + " " + isWebgl + "  isOK:true " + cameraId);
                return cameraId;
            }
        }
        LogUtils.i(TAG + " initNormalCameraDecoder " + canvasId + " " + isWebgl + "  isOK:false " + cameraId);
        return cameraId;
    }

    @Override
    @Keep
    public int init(String canvasId, boolean isWebGL)
    {
        // Null or empty ids return -1 without creating anything.
        if (TextUtils.isEmpty(canvasId))
        {
            return -1;
        }
        // For example "myARSession1" lowers to "myarsession1", which contains the filter and takes
        // the AR path.
        String canvasId_lower = canvasId.toLowerCase();
        String filter_arsession = "arsession";
        if (canvasId_lower.contains(filter_arsession))
        {
            return initARSessionCamera(canvasId, isWebGL);
        }
        else
        {
            return initNormalCamera(canvasId, isWebGL);
        }
    }

    @NonNull
    @Override
    @Keep
    public UpdateTextureResult updateMediaTexture(int id, int textureId)
    {
        UpdateTextureResult code;
        // Unknown or destroyed ids give -1 with size 0x0; a live entry with no new frame gives -1
        // with its last known size; 1 comes only with a freshly latched frame.
        MediaSurfaceTextureInfo info = mCameraMap.get(id);
        if (info != null && !info.isDestroy)
        {
            if (updateCount % 150 == 0)
            {
                LogUtils.i(TAG + " updateVideoTexture " + updateCount);
            }
            updateCount++;
            if (info.checkIsFrameAvailable())
            {
                // The flag is cleared before latching, so a frame arriving during updateTexImage
                // sets it again and is picked up on the next call.
                info.setFrameAvailable(false);
                // Attachment happens once, on the first frame, so textureId values passed on later
                // calls are not used; the media size is read once here and pushed to the renderer.
                if (!info.isAttached)
                {
                    info.isAttached = true;
                    info.surfaceTexture.attachToGLContext(textureId);
                    if (info.initMediaSize() && info.renderer != null)
                    {
                        info.renderer.setMediaSize(info.mediaWidth, info.mediaHeight);
                    }
                    LogUtils.i(TAG + " updateCameraTexture0  " + info.toString());
                }
                // Rechecked after the attach, since destroy may have marked the entry in the
                // meantime.
                if (info.isDestroy)
                {
                    code = new UpdateTextureResult(-1, 0, 0);
                }
                else
                {
                    try
                    {
                        // updateTexImage can throw if the texture was released or is not attached
                        // to the current context; that is reported as -1.
                        info.surfaceTexture.updateTexImage();
                    }
                    catch (Throwable e)
                    {
                        LogUtils.e(TAG + " updateCameraTexture2  Error ", e.toString());
                        return new UpdateTextureResult(-1, 0, 0);
                    }
                    // Post-multiplying a 180 degree turn about X and then a -1 shift on Y maps a
                    // coordinate y to 1 - y before the SurfaceTexture's own transform, e.g. y = 0
                    // becomes 1 and y = 1 becomes 0.
                    info.surfaceTexture.getTransformMatrix(info.textureTransform);
                    //先上下反转，再沿Y轴平移
                    Matrix.rotateM(info.textureTransform, 0, 180f, 1f, 0f, 0f);
                    Matrix.translateM(info.textureTransform, 0, 0, -1f, 0f);
                    code = new UpdateTextureResult(1, info.mediaWidth, info.mediaHeight, info.textureTransform);
                }
            }
            else
            {
                code = new UpdateTextureResult(-1, info.mediaWidth, info.mediaHeight);
            }
        }
        else
        {
            LogUtils.i(TAG + " updateCameraTexture1 " + id + "  " + textureId);
            code = new UpdateTextureResult(-1, 0, 0);
        }
        return code;
    }

    @NonNull
    @Override
    @Keep
    public UpdateTextureResult drawMediaToFBO(int id)
    {
        // Only WebGL entries with a renderer qualify; the frame is latched into the renderer's own
        // texture rather than one supplied by the caller.
        MediaSurfaceTextureInfo info = mCameraMap.get(id);
        if (info != null && info.renderer != null && !info.isDestroy)
        {
            TextureExternalFBORenderer renderer = info.renderer;
            UpdateTextureResult code = updateMediaTexture(id, renderer.getTextureId());
            if (code.result == 1)
            {
                if (!info.isDestroy)
                {
                    // The caller's bound 2D texture is saved so unbindFBO can restore it.
                    int[] boundTexture = new int[1];
                    GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);
                    // If the shared context cannot be made current the result becomes -1, although
                    // the frame has already been latched and is not delivered again.
                    int checkoutResult = checkoutFBOContext() ? 1 : 0;
                    if (checkoutResult == 0)
                    {
                        code.result = -1;
                    }
                    else
                    {
                        //绑定FBO
                        int preFboId = renderer.bindFBO(boundTexture[0]);
                        if (!info.isDestroy)
                        {
                            renderer.draw(code.textureTransform);
                        }
                        renderer.unbindFBO(preFboId, boundTexture[0]);
                        restoreContext();
                    }
                }
            }
            return code;
        }
        else
        {
            LogUtils.i(TAG + " drawCameraToFBO false ");
            return new UpdateTextureResult(-1, 0, 0);
        }
    }

    @Override
    @Keep
    public int destroy(int id)
    {
        // Removing first makes later lookups for this id miss immediately; returns 1 when an entry
        // existed, otherwise -1.
        MediaSurfaceTextureInfo info = mCameraMap.remove(id);
        LogUtils.i(TAG + " destroyCameraDecoder " + id + " value:" + (info == null ? "null" : info.hashCode()));
        if (info != null)
        {
            info.isDestroy = true;
            SurfaceTexture texture = info.surfaceTexture;
            if (texture != null)
            {
                try
                {
                    texture.setOnFrameAvailableListener(null);
                    // isReleased exists only from API 26, so older versions call release directly
                    // and rely on the catch below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        if (!texture.isReleased())
                        {
                            texture.release();
                        }
                    }
                    else
                    {
                        texture.release();
                    }
                }
                catch (Throwable e)
                {
                    LogUtils.e(TAG + " destroyCameraDecoder Error ", e.toString());
                }
            }
            info.setFrameAvailable(false);
            if (info.weakReferenceARCamera != null)
            {
                info.weakReferenceARCamera.clear();
            }
            if (info.weakReferenceNormalCamera != null)
            {
                info.weakReferenceNormalCamera.clear();
            }
            if (info.renderer != null)
            {
                info.renderer.destroy();
                info.renderer = null;
            }
            // Drops the shared context even when other entries remain; the next drawMediaToFBO
            // rebuilds it from whichever context is current then.
            releaseFBOContext();
            return 1;
        }
        else
        {
            return -1;
        }
    }

    /**
     * Returns true only when the shared offscreen context is now current; a 1x1 offscreen surface
     * is enough because drawing goes into the renderer's FBO.
     */
    private boolean checkoutFBOContext()
    {
        boolean success = true;
        if (mEglCoreForFBO == null)
        {
            try
            {
                if (!isFBOInited)
                {
                    EGLContext currentContext = EglCore.eglGetCurrentContext();
                    if (currentContext != null)
                    {
                        isFBOInited = true;
                        mEglCoreForFBO = new EglCore(currentContext, EglCore.FLAG_TRY_GLES3);
                        mEglCoreForFBO.initOffscreenSurface(1, 1);
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                // A failed construction leaves mEglCoreForFBO null with isFBOInited already true,
                // so the method returns false until destroy resets the flag.
                LogUtils.e(TAG, " failed init forFBO", e);
                trace("CAMERA_INIT_FBO_SHARED_CONTEXT_FAIL", e.getMessage());
            }
        }
        if (mEglCoreForFBO != null)
        {
            // On failure the core is released and dropped; with isFBOInited still true, later
            // calls keep returning false until a destroy.
            if (!mEglCoreForFBO.checkoutFBOContext())
            {
                success = false;
                mEglCoreForFBO.release();
                mEglCoreForFBO = null;
                trace("CAMERA_CHECKOUT_FBO_CONTEXT_FAIL", String.valueOf(EGL14.eglGetError()));
                return success;
            }
            return true;
        }
        return false;
    }

    private void restoreContext()
    {
        if (mEglCoreForFBO != null)
        {
            // A failed restore also discards the shared core, with the same effect on later
            // checkouts as a failed checkout.
            if (!mEglCoreForFBO.restoreContext())
            {
                mEglCoreForFBO.release();
                mEglCoreForFBO = null;
                trace("CAMERA_RESTORE_CONTEXT_FAIL", String.valueOf(EGL14.eglGetError()));
            }
        }
    }

    private void releaseFBOContext()
    {
        if (mEglCoreForFBO != null)
        {
            mEglCoreForFBO.release();
            mEglCoreForFBO = null;
        }
        isFBOInited = false;
    }

    /**
     * Reports failure events through the error log with the event name first.
     */
    private void trace(String event, String msg)
    {
        LogUtils.e(CameraSourcePlugin.TAG, event + " " + msg);
    }

    @Override
    public String getType()
    {
        return TAG;
    }

}
