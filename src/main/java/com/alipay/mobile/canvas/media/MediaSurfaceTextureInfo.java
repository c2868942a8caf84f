/*
 * Holds the state of one SurfaceTexture fed by a normal camera, an AR camera or a video player,
 * together with render-side data: the renderer, the transform matrix and the webgl flag.
 * isFrameAvailable is written and read under a private lock through setFrameAvailable and
 * checkIsFrameAvailable, so one thread can flag a new frame and another can read it. initMediaSize
 * fills mediaWidth and mediaHeight from the first source that yields positive dimensions. The
 * sources are held through weak references, so this object does not keep them alive.
 */
package com.alipay.mobile.canvas.media;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;

import com.alipay.android.phone.mobilecommon.multimedia.video.data.CameraParams;
import com.alipay.android.phone.xreal.core.XCameraDeviceParam;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.beehive.capture.utils.CanvasBridgeManager;
import com.alipay.mobile.beehive.video.h5.BeeVideoPlayerViewWrapper;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.lang.ref.WeakReference;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class MediaSurfaceTextureInfo {
    volatile boolean isDestroy = false;

    /**
     * 新图片可用
     **/
    volatile boolean isFrameAvailable = false;
    SurfaceTexture surfaceTexture;

    public static ChangeQuickRedirect changeQuickRedirect;

    public void setFrameAvailable(boolean available) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(Boolean.valueOf(available), this, changeQuickRedirect, "3", boolean.class,
                    void.class
            ).isSupported) {

                return;
            }
        }

        // Writes go through the lock as well as the volatile field. toString reads the field
        // without the lock.
        synchronized (lock) {
            this.isFrameAvailable = available;
        }
    }

    public boolean checkIsFrameAvailable() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, changeQuickRedirect, "1", boolean.class
            );
            if (proxyResult.isSupported) {

                return (boolean) proxyResult.result;
            }
        }

        synchronized (lock) {
            return isFrameAvailable;
        }
    }


    boolean isAttached = false;
    String tinyViewUUID;

    /**
     * -1 marks the size as unknown until initMediaSize succeeds.
     */
    int mediaWidth = -1;
    int mediaHeight = -1;


    WeakReference<CameraParams> weakReferenceNormalCamera;
    WeakReference<XCameraDeviceParam> weakReferenceARCamera;
    WeakReference<BeeVideoPlayerViewWrapper> weakReferenceVideo;


    private final Object lock = new Object();
    boolean isWebgl = false;
    TextureExternalFBORenderer renderer;
    /**
     * Sized for a 4x4 matrix, which is what SurfaceTexture.getTransformMatrix fills.
     */
    float[] textureTransform = new float[16];

    boolean initMediaSize() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, changeQuickRedirect, "2", boolean.class
            );
            if (proxyResult.isSupported) {

                return (boolean) proxyResult.result;
            }
        }

        // Sources are tried in order: normal camera, then AR camera, then video. A source that
        // yields non-positive sizes has still overwritten the fields, so after a false return they
        // hold the last attempted values.
        if (weakReferenceNormalCamera != null) {
            CameraParams cameraParams = weakReferenceNormalCamera.get();
            Rect rect = CanvasBridgeManager.getInstance().getCameraPreviewSize();
            if (cameraParams != null && rect != null) {
                // Width and height are swapped. A preview rect of 1280x720 gives mediaWidth 720
                // and mediaHeight 1280. The camera params must still be reachable, even though
                // only the bridge's preview rect is read.
                mediaHeight = rect.width();
                mediaWidth = rect.height();
                if (mediaWidth > 0 && mediaHeight > 0) {
                    return true;
                }
            }
        }
        if (weakReferenceARCamera != null) {
            XCameraDeviceParam xCameraDeviceParam = weakReferenceARCamera.get();
            if (xCameraDeviceParam != null) {
                // The AR camera's preview size is swapped in the same way as the normal camera's.
                mediaHeight = xCameraDeviceParam.cameraPreviewSizeWidth;
                mediaWidth = xCameraDeviceParam.cameraPreviewSizeHeight;
                if (mediaWidth > 0 && mediaHeight > 0) {
                    return true;
                }
            }
        }

        if (weakReferenceVideo != null) {
            BeeVideoPlayerViewWrapper beeVideoPlayerViewWrapper = weakReferenceVideo.get();
            if (beeVideoPlayerViewWrapper != null) {
                // The video size is taken as reported, without a swap.
                mediaWidth = beeVideoPlayerViewWrapper.getVideoWidth();
                mediaHeight = beeVideoPlayerViewWrapper.getVideoHeight();
                if (mediaWidth > 0 && mediaHeight > 0) {
                    return true;
                }
            }
        }

        // Reached when every reference is null or cleared, or when no source yields positive
        // sizes.
        return false;
    }

    @Override
    public String toString() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, changeQuickRedirect, "4", String.class
            );
            if (proxyResult.isSupported) {

                return (String) proxyResult.result;
            }
        }

        // surfaceTexture, the video reference and the renderer are printed as hash codes, so
        // instances can be told apart without printing their contents.
        return "MediaSurfaceTextureInfo{" +
                "isDestroy=" + isDestroy +
                ", isFrameAvailable=" + isFrameAvailable +
                ", isAttached=" + isAttached +
                ", tinyViewUUID=" + tinyViewUUID +
                ", surfaceTexture=" + (surfaceTexture != null ? surfaceTexture.hashCode() : "null") +
                ", videoWidth=" + mediaWidth +
                ", videoHeight=" + mediaHeight +
                ", weakReferenceNormalCamera=" + weakReferenceNormalCamera +
                ", weakReferenceARCamera=" + weakReferenceARCamera +
                ", weakReferenceVideo=" + (weakReferenceVideo != null ? weakReferenceVideo.hashCode() : "null") +
                ", isWebgl=" + isWebgl +
                ", renderer=" + (renderer != null ? renderer.hashCode() : "null") +
                '}';
    }
}
