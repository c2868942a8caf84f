/*
 * Canvas element that reports its lifecycle to native code. The constructor announces creation
 * once the base class has set up the handle and isolate. destroyNativeHandle replaces the base
 * destroy with a native call that also passes the session id. onRecycled notifies native code only
 * while a handle exists. finalize does nothing beyond offering the call to PatchProxy.
 */
package com.alipay.mobile.tinycanvas;

import android.content.Context;

import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.misc.CanvasOptions;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasElement extends CanvasElement {

    public static ChangeQuickRedirect instantRunRedirect;

    public TinyCanvasElement(Context context, CanvasOptions options, boolean fromWorker) {
        super(context, options);
        LogUtils.i("TinyCanvasElement " + options.canvasId);
        // Runs after super, which must already have produced the native handle and isolate;
        // fromWorker is passed as isMultiThreadMode.
        nOnCanvasCreated(getNativeHandle(), getCanvasIsolate().getId(), fromWorker);
    }

    @Override
    protected void destroyNativeHandle(long nativeHandle) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{new Long(nativeHandle)}, this,
                instantRunRedirect, "1", new Class[]{Long.TYPE}, Void.TYPE).isSupported) {
            // The session id is passed in the native method's isolateId parameter.
            nTinyDestroyNativeHandle(nativeHandle, getCanvasSessionId());
        }
    }

    @Override
    protected void finalize() {
        // super.finalize is not called here, so base-class finalization does not run through this
        // override.
        if (instantRunRedirect != null) {
            PatchProxy.proxy(new Object[0], this, instantRunRedirect, "2",
                    new Class[0], Void.TYPE);
        }
    }

    public void onRecycled() {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[0], this, instantRunRedirect, "6",
                new Class[0], Void.TYPE).isSupported) {
            long nativeHandle = getNativeHandle();
            // A zero handle means there is no native object, so no recycle notice is sent.
            if (nativeHandle != 0) {
                nOnCanvasRecycled(nativeHandle, getCanvasSessionId());
            }
        }
    }

    private static native void nTinyDestroyNativeHandle(long nativeHandle, String isolateId);

    private static native void nOnCanvasCreated(long nativeHandle, String isolateId, boolean isMultiThreadMode);

    public native static void nOnCanvasRecycled(long nativeHandle, String isolateId);

}
