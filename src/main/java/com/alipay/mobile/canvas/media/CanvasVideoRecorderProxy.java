/*
 * Connects a native canvas object to the MediaFlow canvas recorder. Native code creates an
 * instance through createVideoRecorderFromNative, passing its handle and encoding settings, and
 * then drives start, stop and destroy through the FromNative methods. The recorder's frame
 * requests and errors are forwarded to native methods together with the stored handle. Starting
 * hands the encoder's input surface to native code, and stopping hands it the output file path.
 * nativeHandle and isRecording are volatile so that listener callbacks see writes made on other
 * threads, and destroy zeroes the handle so that later callbacks stop reaching native code.
 */
package com.alipay.mobile.canvas.media;

import android.view.Surface;

import com.alipay.antgraphic.log.ALog;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mediaflow.MFCanvasRecorder;
import com.alipay.mediaflow.MFCanvasRecorderWrapper;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasVideoRecorderProxy {
    /**
     * Zero means there is no native peer; every native call first checks that this is non-zero.
     */
    private volatile long nativeHandle;


    /**
     * Makes start and stop idempotent: a second start while recording is skipped, and a stop
     * without a start is skipped.
     */
    private volatile boolean isRecording = false;

    public static ChangeQuickRedirect changeQuickRedirect;

    private MFCanvasRecorderWrapper recorderImpl;

    public CanvasVideoRecorderProxy() {

        ALog.i("CanvasVideoRecorderProxy create");
        // onError and onNeedFrame forward to dispatchRecordError and needFrame. onFinished does
        // nothing past the redirect check, because the result reaches native code through
        // stopRecord's return value instead.
        recorderImpl = new MFCanvasRecorderWrapper(new MFCanvasRecorder.IRecordListener() {
            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onError(int errorType, int what, int extra, String msg) {
                if (changeQuickRedirect != null) {
                    if (PatchProxy.proxy(new Object[]{errorType, what, extra, msg, int.class, int.class, int.class,
                            String.class, void.class}, this, changeQuickRedirect, "1"
                    ).isSupported) {

                        return;
                    }
                }

                dispatchRecordError(errorType, msg);
            }

            @Override
            public void onNeedFrame(MFCanvasRecorder.FrameInfo frameInfo) {
                if (changeQuickRedirect != null) {
                    if (PatchProxy.proxy(frameInfo, this, changeQuickRedirect, "3",
                            MFCanvasRecorder.FrameInfo.class, void.class
                    ).isSupported) {

                        return;
                    }
                }

                needFrame(frameInfo);

            }

            @Override
            public void onFinished(MFCanvasRecorder.RecordResult recordResult) {
                if (changeQuickRedirect != null) {
                    if (PatchProxy.proxy(recordResult, this, changeQuickRedirect, "2",
                            MFCanvasRecorder.RecordResult.class, void.class
                    ).isSupported) {

                        return;
                    }
                }

            }
        });


    }

    public void config(int w, int h, int fps, int bitrate) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{w, h, fps, bitrate, int.class, int.class, int.class, int.class,
                    void.class}, this, changeQuickRedirect, "2"
            ).isSupported) {

                return;
            }
        }

        // A bitrate of zero or less means "use the default", which getBps derives from the frame
        // size and fps. A positive bitrate is passed through unchanged.
        if (bitrate <= 0) {
            bitrate = MFCanvasRecorderWrapper.getBps(w, h, fps);
        }
        ALog.i(String.format("CanvasVideoRecorderProxy config:w=%d,h=%d,fps=%d,bitrate=%d", w, h, fps, bitrate));
        recorderImpl.configure(w, h, fps, bitrate);
    }

    public void setNativeHandle(long handle) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(Long.valueOf(handle), this, changeQuickRedirect, "12", long.class, void.class
            ).isSupported) {

                return;
            }
        }

        this.nativeHandle = handle;
    }

    public void startRecord() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "13", void.class
            ).isSupported) {

                return;
            }
        }

        if (isRecording) {
            ALog.i("CanvasVideoRecorderProxy startRecord:skip,is recording");
            return;
        }
        ALog.i("CanvasVideoRecorderProxy startRecord");
        // The flag is set before the recorder starts. If startRecord throws, the flag is rolled
        // back and the exception propagates, so a failed start still lets a later start be tried.
        this.isRecording = true;
        try {
            recorderImpl.startRecord();
        } catch (RuntimeException e) {
            this.isRecording = false;
            throw e;
        }
        // The surface is read only after the recorder has started. Native code receives it only
        // when a handle is present, and native code is expected to render frames into it.
        Surface inputSurface = recorderImpl.getInputSurface();
        if (nativeHandle != 0) {
            ALog.i("CanvasVideoRecorderProxy nOnStartRecord:surface=" + inputSurface);
            nOnStartRecord(nativeHandle, inputSurface);
        }
    }

    public void stopRecord() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "15", void.class
            ).isSupported) {

                return;
            }
        }

        if (!isRecording) {
            ALog.i("CanvasVideoRecorderProxy stopRecord:skip,not recording");
            return;
        }
        ALog.i("CanvasVideoRecorderProxy stopRecord");
        // The flag is cleared before stopping. Stopping is always followed by release, so the
        // wrapper's resources are freed even when no native handle remains to receive the path.
        this.isRecording = false;
        MFCanvasRecorder.RecordResult recordResult = recorderImpl.stopRecord();
        ALog.i("MFRecorder release");
        recorderImpl.release();

        if (nativeHandle != 0) {
            // A null record result reaches native code as an empty path rather than null.
            String pathString = recordResult != null ? recordResult.path : "";
            nOnStopRecord(nativeHandle, pathString);
        } else {
            ALog.i("stopRecord:nOnStopRecord fail,native handle invalid");
        }

    }


    public void destroyRecorder() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "4", void.class
            ).isSupported) {

                return;
            }
        }

        ALog.i("CanvasVideoRecorderProxy:destroyRecorder");
        // Only detaches the native side. The recorder itself is neither stopped nor released here,
        // so stopRecord is still needed to end a recording.
        nativeHandle = 0;
    }

    public void needFrame(MFCanvasRecorder.FrameInfo frameInfo) {

        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(frameInfo, this, changeQuickRedirect, "11", MFCanvasRecorder.FrameInfo.class,
                    void.class
            ).isSupported) {

                return;
            }
        }

        // The handle is copied to a local, so the check and the call use the same value even if
        // destroyRecorder zeroes the field in between.
        long handle = nativeHandle;
        if (handle != 0) {
            nOnNeedFrame(handle, frameInfo.index, frameInfo.pts);
        }
    }

    /**
     * 调用创建
     */
    public static Object createVideoRecorderFromNative(long nativeHandle, int w, int h, int fps, int bitrate) {

        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{nativeHandle, w, h, fps, bitrate,
                    long.class, int.class, int.class, int.class, int.class, Object.class}, null, changeQuickRedirect, "3"
            );
            if (proxyResult.isSupported) {

                return proxyResult.result;
            }
        }

        // Any exception during construction or config is logged, and null is returned to the
        // native caller. The return type is Object, which hands native code either the proxy or
        // null. For example, bitrate 0 makes config pick the getBps default.
        CanvasVideoRecorderProxy recorderProxy = null;

        try {
            recorderProxy = new CanvasVideoRecorderProxy();
            recorderProxy.setNativeHandle(nativeHandle);
            recorderProxy.config(w, h, fps, bitrate);
        } catch (Exception e) {
            LogUtils.w(e);
            recorderProxy = null;
        }
        ALog.i("createVideoRecorderFromNative:result=" + recorderProxy);
        return recorderProxy;
    }

    private void dispatchRecordError(int errType, String msg) {

        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{errType, msg, int.class, String.class, void.class}, this,
                    changeQuickRedirect, "6"
            ).isSupported) {

                return;
            }
        }

        // The same local copy as in needFrame. An error that arrives after destroy is logged and
        // dropped instead of being passed to native code.
        long handle = nativeHandle;
        if (handle != 0) {
            nOnRecordError(handle, errType, msg);
        } else {
            ALog.i("CanvasVideoRecorderProxy:dispatchRecordError:skip,native handle destroyed");
        }
    }


    /**
     * The FromNative methods are separate entry points for the native caller, and each one only
     * delegates to the plain method of the same action.
     */
    public void startRecordFromNative() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "14", void.class
            ).isSupported) {

                return;
            }
        }

        startRecord();
    }

    public void stopRecordFromNative() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "16", void.class
            ).isSupported) {

                return;
            }
        }

        stopRecord();
    }


    public void destroyRecorderFromNative() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "5", void.class
            ).isSupported) {

                return;
            }
        }

        destroyRecorder();
    }


    /**
     * 新帧可用
     *
     * @param handle
     * @param frame
     * @param pts
     */
    private native void nOnNeedFrame(long handle, long frame, long pts);

    /**
     * 开始录制了
     *
     * @param handle
     * @param surface
     */
    private native void nOnStartRecord(long handle, Object surface);

    /**
     * 停止录制了
     *
     * @param handle
     * @param path
     */
    private native void nOnStopRecord(long handle, String path);

    /**
     * 错误
     *
     * @param handle
     * @param errType
     * @param errMsg
     */
    private native void nOnRecordError(long handle, int errType, String errMsg);


}
