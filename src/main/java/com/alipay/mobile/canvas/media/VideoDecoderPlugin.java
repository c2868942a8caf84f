/*
 * Feeds frames from a video player into GL textures. init makes a detached SurfaceTexture, gives a
 * Surface over it to the player that BeePlayerManager finds by uuid, and stores the info in
 * mVideoMap under an integer handle. updateMediaTexture attaches that SurfaceTexture to the
 * caller's texture on the first available frame, then latches each new frame with its transform.
 * drawMediaToFBO does the same for the renderer's own texture and then draws it into an FBO inside
 * a separate offscreen EGL context, switching back afterwards. destroy removes the handle,
 * releases the SurfaceTexture and renderer, and drops the shared FBO EGL core. The frame-available
 * callback sets a flag that the update path reads and clears, and mVideoMap and the counters are
 * plain fields with no locking.
 */
package com.alipay.mobile.canvas.media;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.isolate.media.UpdateTextureResult;
import com.alipay.mobile.beehive.video.h5.BeePlayerManager;
import com.alipay.mobile.beehive.video.h5.BeeVideoPlayerViewWrapper;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@Keep
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", Level = "product", ExportJarName = "unknown", Product = ":android-phone-wallet-canvas")
public class VideoDecoderPlugin implements BaseMediaSourcePlugin {

    /**
     * TAG is both the plugin type returned by getType and the log tag passed to LogUtils.e.
     */
    public static final String TAG = "VideoDecoderPlugin";

    @Override
    public String getType() {
        return TAG;
    }

    /**
     * Keyed by the hashCode of each info object, which init returns as the handle; entries are
     * added only when init succeeds and are removed by destroy.
     */
    private Map<Integer, MediaSurfaceTextureInfo> mVideoMap = new HashMap<>();
    /**
     * Shared by all videos: frameCount only throttles the frame log to every 150th callback, while
     * updateCount throttles the update log and also sets the pace of checkValidVideoView.
     */
    private int frameCount = 0;
    private int updateCount = 0;
    /**
     * Reflective handle to the wrapper's mPlayerView field, looked up once on first need and then
     * reused for every wrapper.
     */
    private Field mPlayerViewField = null;

    /**
     * One offscreen EGL core used by every video for FBO drawing, created lazily by
     * checkoutFBOContext and dropped by any destroy.
     */
    private EglCore mEglCoreForFBO;
    private volatile boolean isFBOInited = false;


    /**
     * If the weakly held wrapper is gone or looks destroyed, asks the manager again for a player
     * by uuid, passing a new Surface over the same SurfaceTexture so frames keep landing in the
     * existing texture. On failure the old reference stays and the check repeats on a later
     * update.
     */
    private void checkValidVideoView(MediaSurfaceTextureInfo mediaSurfaceTextureInfo) {
        if(mediaSurfaceTextureInfo == null || mediaSurfaceTextureInfo.isDestroy || mediaSurfaceTextureInfo.weakReferenceVideo == null)
            return;
        if(isDestroyedVideoView(mediaSurfaceTextureInfo.weakReferenceVideo.get())) {
            BeeVideoPlayerViewWrapper videoPlayer = BeePlayerManager.getInstance().setPlayerSurface(mediaSurfaceTextureInfo.tinyViewUUID, new Surface(mediaSurfaceTextureInfo.surfaceTexture));
            boolean isOK = videoPlayer != null;
            if(isOK) {
                mediaSurfaceTextureInfo.weakReferenceVideo = new WeakReference<>(videoPlayer);
            }
            LogUtils.i( "VideoDecoderPlugin checkValidVideoView "+mediaSurfaceTextureInfo.tinyViewUUID+"  isOK:"+(isOK?videoPlayer.hashCode() : "false")+" "+mediaSurfaceTextureInfo.hashCode());
        }
    }

    /**
     * Counts as destroyed only when the wrapper is null, or when it is not playing and its
     * mPlayerView field reads null; a playing wrapper, a non-null view or any reflection error
     * counts as alive.
     */
    private boolean isDestroyedVideoView(BeeVideoPlayerViewWrapper playerViewWrapper) {
        boolean isDestroy = true;
        if(playerViewWrapper == null) {
            LogUtils.i("VideoDecoderPlugin VideoView Destroyed_1");
        } else {
            try {
                if(!playerViewWrapper.isPlaying()) {
                    if(mPlayerViewField == null) {
                        // getDeclaredField finds only fields declared on the exact runtime class
                        // of the first wrapper checked.
                        mPlayerViewField = playerViewWrapper.getClass().getDeclaredField("mPlayerView");
                        //设置可访问
                        mPlayerViewField.setAccessible(true);
                    }
                    Object playerView = mPlayerViewField.get(playerViewWrapper);
                    if (playerView == null) {
                        LogUtils.i("VideoDecoderPlugin VideoView Destroyed_2");
                        return isDestroy;
                    }
                }
            } catch (Throwable e) {
                LogUtils.i("VideoDecoderPlugin isDestroyedVideoView "+e.toString()+"  "+playerViewWrapper.toString());
            }
            isDestroy = false;
        }
        return isDestroy;
    }

    @Keep
    public int init(String uuid, boolean isWebgl) {
        // Detached right away so that updateMediaTexture can later attach it to whatever texture
        // the caller supplies.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        surfaceTexture.detachFromGLContext();
        MediaSurfaceTextureInfo mediaSurfaceTextureInfo = new MediaSurfaceTextureInfo();
        mediaSurfaceTextureInfo.surfaceTexture = surfaceTexture;
        mediaSurfaceTextureInfo.tinyViewUUID = uuid;
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {

            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // Only sets the flag; the frame itself is latched later by updateMediaTexture.
                mediaSurfaceTextureInfo.setFrameAvailable(true);
                if(frameCount % 150 == 0)
                    LogUtils.i("VideoDecoderPlugin onFrameAvailable "+ frameCount);
                frameCount++;
            }
        });
        Surface surface = new Surface(surfaceTexture);
        BeeVideoPlayerViewWrapper videoPlayer = BeePlayerManager.getInstance().setPlayerSurface(uuid, surface);
        boolean isOK = videoPlayer != null;
        // The identity hash of the info object is the handle returned to callers and the key of
        // mVideoMap; -1 means the player could not take the surface, which is then released and
        // nothing is stored.
        int mediaId = mediaSurfaceTextureInfo.hashCode();
        LogUtils.i( "VideoDecoderPlugin initVideoDecoder "+ uuid+" "+isWebgl+"  isOK:"+(isOK?videoPlayer.hashCode() : "false")+" "+mediaId);
        int result = -1;
        if (isOK) {
            result = mediaId;
            mediaSurfaceTextureInfo.weakReferenceVideo = new WeakReference<>(videoPlayer);
            // The result is ignored here; the size is read again on first attach.
            mediaSurfaceTextureInfo.initMediaSize();
            if(isWebgl) {
                mediaSurfaceTextureInfo.isWebgl = true;
                // If the renderer fails to init, renderer stays null, so drawMediaToFBO returns -1
                // for this id while updateMediaTexture still works.
                TextureExternalFBORenderer textureExternalFBORenderer = new TextureExternalFBORenderer();
                if (textureExternalFBORenderer.init()) {
                    mediaSurfaceTextureInfo.renderer = textureExternalFBORenderer;
                }
            }
            mVideoMap.put(mediaId, mediaSurfaceTextureInfo);
        } else {
            surface.release();
            surfaceTexture.release();
        }
        return result;
    }

    @Keep
    @NonNull
    public UpdateTextureResult drawMediaToFBO(int id) {
        // Latches a frame into the renderer's own texture, then draws it into the renderer's FBO
        // inside the offscreen EGL context, and switches back to the caller's context afterwards.
        MediaSurfaceTextureInfo mediaSurfaceTextureInfo = mVideoMap.get(id);
        UpdateTextureResult updateTextureResult;
        if(mediaSurfaceTextureInfo == null || mediaSurfaceTextureInfo.renderer == null || mediaSurfaceTextureInfo.isDestroy) {
            LogUtils.i( "VideoDecoderPlugin drawVideoToFBO false "+ id);
            updateTextureResult = new UpdateTextureResult(-1,0,0);
        } else {
            TextureExternalFBORenderer renderer = mediaSurfaceTextureInfo.renderer;
            updateTextureResult = updateMediaTexture(id, renderer.getTextureId());
            if(updateTextureResult.result == 1 && !mediaSurfaceTextureInfo.isDestroy){
                int[] boundTexture = new int[1];
                // This reads the currently bound 2D texture so it can be passed to bindFBO and
                // restored by unbindFBO after drawing.
                GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, boundTexture, 0);
                // If the switch fails, the result becomes -1 even though a frame was already
                // latched into the renderer's texture.
                if (!checkoutFBOContext()) {
                    updateTextureResult.result = -1;
                } else {
                    int preFboId = renderer.bindFBO(boundTexture[0]);
                    if(!mediaSurfaceTextureInfo.isDestroy)
                        renderer.draw(null);
                    // Runs even when draw was skipped, so the previous FBO and texture binding are
                    // restored before the EGL context is switched back.
                    renderer.unbindFBO(preFboId, boundTexture[0]);
                    restoreContext();
                }
            }
        }
        return updateTextureResult;
    }

    @Keep
    @NonNull
    public UpdateTextureResult updateMediaTexture(int id, int textureId) {
        MediaSurfaceTextureInfo mediaSurfaceTextureInfo = mVideoMap.get(id);
        UpdateTextureResult updateTextureResult;
        // Result codes: 1 with size and transform means a new frame was latched; -1 with the size
        // means no new frame yet; -1 with zero size means an unknown or destroyed id, or a failed
        // update.
        if(mediaSurfaceTextureInfo == null || mediaSurfaceTextureInfo.isDestroy) {
            LogUtils.i( "VideoDecoderPlugin updateVideoTexture1 "+ id+"  "+textureId);
            updateTextureResult = new UpdateTextureResult(-1,0,0);
        } else {
            if(updateCount % 150 == 0)
                LogUtils.i( "VideoDecoderPlugin updateVideoTexture "+ updateCount);
            updateCount++;
            // The counter is incremented before this test: the first call logs at 0 and leaves it
            // at 1, and the check runs when it reaches 10, 20 and so on. Because the counter is
            // shared, with two videos updating in turn every such call can fall on the same video.
            if(updateCount % 10 == 0)
                checkValidVideoView(mediaSurfaceTextureInfo);
            if(mediaSurfaceTextureInfo.checkIsFrameAvailable()) {
                mediaSurfaceTextureInfo.setFrameAvailable(false);
                // Attachment happens once, into the context current at that call, so later calls
                // with a different textureId still update the first texture attached.
                if(!mediaSurfaceTextureInfo.isAttached) {
                    mediaSurfaceTextureInfo.isAttached = true;
                    mediaSurfaceTextureInfo.surfaceTexture.attachToGLContext(textureId);
                    // When the size is known, it sets both the default buffer size and the
                    // renderer's size.
                    if(mediaSurfaceTextureInfo.initMediaSize()) {
                        mediaSurfaceTextureInfo.surfaceTexture.setDefaultBufferSize(mediaSurfaceTextureInfo.mediaWidth, mediaSurfaceTextureInfo.mediaHeight);
                        if(mediaSurfaceTextureInfo.renderer != null)
                            mediaSurfaceTextureInfo.renderer.setMediaSize(mediaSurfaceTextureInfo.mediaWidth, mediaSurfaceTextureInfo.mediaHeight);
                    }
                    LogUtils.i( "VideoDecoderPlugin updateVideoTexture0  "+mediaSurfaceTextureInfo.toString());
                }
                if(mediaSurfaceTextureInfo.isDestroy) {
                   updateTextureResult = new UpdateTextureResult(-1,0,0);
                } else {
                    try {
                        // A failure returns -1 with zero size; the frame flag has already been
                        // cleared, so the next success waits for another frame.
                        mediaSurfaceTextureInfo.surfaceTexture.updateTexImage();
                    } catch (Throwable throwable) {
                        LogUtils.e("VideoDecoderPlugin updateVideoTexture2  Error ", throwable.toString());
                        return new UpdateTextureResult(-1,0,0);
                    }
                    mediaSurfaceTextureInfo.surfaceTexture.getTransformMatrix(mediaSurfaceTextureInfo.textureTransform);
                    updateTextureResult = new UpdateTextureResult(1,mediaSurfaceTextureInfo.mediaWidth, mediaSurfaceTextureInfo.mediaHeight, mediaSurfaceTextureInfo.textureTransform);
                }
            } else {
                // With no new frame the last known size is still reported, and the texture keeps
                // its previous content.
                updateTextureResult = new UpdateTextureResult(-1,mediaSurfaceTextureInfo.mediaWidth, mediaSurfaceTextureInfo.mediaHeight);
            }
        }
        return updateTextureResult;
    }

    @Keep
    public int destroy(int id) {
        int result;
        // Removing first makes later calls with this id fail fast; isDestroy marks the info for
        // code that already holds it, such as drawMediaToFBO between its steps.
        MediaSurfaceTextureInfo mediaSurfaceTextureInfo = mVideoMap.remove(id);
        LogUtils.i( "VideoDecoderPlugin destroyVideoDecoder "+ id+" value:"+(mediaSurfaceTextureInfo == null ? "null" : mediaSurfaceTextureInfo.hashCode()));
        if(mediaSurfaceTextureInfo == null)
            result = -1;
        else {
            mediaSurfaceTextureInfo.isDestroy = true;
            SurfaceTexture surfaceTexture = mediaSurfaceTextureInfo.surfaceTexture;
            if(surfaceTexture != null) {
                try {
                    surfaceTexture.setOnFrameAvailableListener(null);
                    // isReleased exists only from API level 26, so older versions release without
                    // checking; errors are caught and logged.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(!surfaceTexture.isReleased())
                            surfaceTexture.release();
                    } else {
                        surfaceTexture.release();
                    }
                } catch (Throwable throwable) {
                    LogUtils.e("VideoDecoderPlugin destroyVideoDecoder Error ", throwable.toString());
                }
            }
            mediaSurfaceTextureInfo.setFrameAvailable(false);
            if(mediaSurfaceTextureInfo.weakReferenceVideo != null)
                mediaSurfaceTextureInfo.weakReferenceVideo.clear();
            if(mediaSurfaceTextureInfo.renderer != null) {
                mediaSurfaceTextureInfo.renderer.destroy();
                mediaSurfaceTextureInfo.renderer = null;
            }
            // Because the core is shared, destroying any one video drops it for all, and the next
            // drawMediaToFBO rebuilds it from the current context.
            releaseFBOContext();
            result = 1;
        }
        return result;
    }

    /**
     * 切换到FBO离屏渲染环境，失败时返回false
     */
    private boolean checkoutFBOContext() {
        // If the EglCore constructor succeeds but initOffscreenSurface throws, the core stays
        // assigned and the switch below is still tried.
        if (mEglCoreForFBO == null) {
            try {
                // isFBOInited stops retrying after a failed first creation; it is reset by
                // releaseFBOContext, which runs only while mEglCoreForFBO is non-null, and when a
                // failed switch or restore drops the core.
                if (isFBOInited) {
                    return false;
                }
                // A null current context means no GL context is bound, so nothing is created and
                // isFBOInited stays false, which allows a retry on the next call.
                EGLContext context = EglCore.eglGetCurrentContext();
                if (context == null) {
                    return false;
                }
                isFBOInited = true;
                mEglCoreForFBO = new EglCore(context, EglCore.FLAG_TRY_GLES3);
                mEglCoreForFBO.initOffscreenSurface(1, 1);
            } catch (Exception e) {
                LogUtils.e(TAG," failed init forFBO", e);
                trace("VIDEO_INIT_FBO_SHARED_CONTEXT_FAIL", e.getMessage());
            }
        }
        if (mEglCoreForFBO != null) {
            // A failed switch drops the EGL core and clears isFBOInited so the next call can
            // rebuild it.
            if (mEglCoreForFBO.checkoutFBOContext()) {
                return true;
            } else {
                mEglCoreForFBO.release();
                mEglCoreForFBO = null;
                isFBOInited = false;
                trace("VIDEO_CHECKOUT_FBO_CONTEXT_FAIL", String.valueOf(EGL14.eglGetError()));
            }
        }
        return false;
    }

    /**
     * restore context
     */
    private void restoreContext() {
        // A failed restore drops the core the same way a failed switch does, so the next
        // drawMediaToFBO builds a new one.
        if (mEglCoreForFBO != null) {
            if (!mEglCoreForFBO.restoreContext()) {
                mEglCoreForFBO.release();
                mEglCoreForFBO = null;
                isFBOInited = false;
                trace("VIDEO_RESTORE_CONTEXT_FAIL", String.valueOf(EGL14.eglGetError()));
            }
        }
    }

    /**
     * 清理FBO 离屏渲染 环境
     */
    private void releaseFBOContext() {
        if (mEglCoreForFBO != null) {
            mEglCoreForFBO.release();
            mEglCoreForFBO = null;
            isFBOInited = false;
        }
    }

    /**
     * Only logs, with the error type as a prefix; nothing else happens on these failures.
     */
    private void trace(String errorType, String message) {
        LogUtils.e(TAG, errorType + " " + message);
    }
}
