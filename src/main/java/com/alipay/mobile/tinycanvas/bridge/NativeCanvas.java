/*
 * Wraps a native command decoder created for a canvas handle and forwards drawing commands, size
 * queries, text measurement and pixel reads and writes to it. The decoder address lives in one
 * volatile field. Every public method checks that field against zero first, so calls made after a
 * failed creation or after dispose do nothing and return 0 or null. dispose releases the native
 * object and clears the field, so a second call is a no-op.
 */
package com.alipay.mobile.tinycanvas.bridge;

import com.alipay.mobile.tinycanvas.backend.CanvasImageData;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.util.TinyTraceUtil;

public class NativeCanvas {

    /**
     * Zero means no native decoder exists: either the handle given to the constructor was 0 or
     * dispose has already run.
     */
    private volatile long nativeDecoderPtr = 0;      // ctx对应的native对象地址

    public NativeCanvas(long canvasHandle, String canvasIdPrefix, String appId, String domId) {
        // A zero handle does not throw; the decoder stays unset and a lost-context event is traced
        // with the app and dom ids.
        if (canvasHandle == 0) {
            TinyLogUtils.e("NativeCanvas", "canvasHandle is null");
            TinyTraceUtil.traceEventCanvasContextLost(appId, domId, "canvasHandle is null");
        } else {
            nativeDecoderPtr = createNativeCommandDecoder(canvasHandle, canvasIdPrefix, appId, domId);
        }
    }

    public void dispose() {
        if (nativeDecoderPtr != 0) {
            destroyNativeCommandDecoder(nativeDecoderPtr);
            // Reset after destroying so later calls skip the freed address instead of passing it
            // to native code.
            nativeDecoderPtr = 0;
        }
    }

    // 执行绘制命令
    public void flushCommand(String cmdData, boolean isSync, boolean needFlush) {
        if (nativeDecoderPtr != 0) {
            // The object returned by the native decode call is discarded.
            nativeDecodeCommand(nativeDecoderPtr, cmdData, isSync, needFlush);
        }
    }

    // 获取宽度
    public int getCanvasWidth() {
        return nativeDecoderPtr != 0 ?  nativeGetCanvasWidth(nativeDecoderPtr) : 0;
    }

    // 获取高度
    public int getCanvasHeight() {
        return nativeDecoderPtr != 0 ?  nativeGetCanvasHeight(nativeDecoderPtr) : 0;
    }

    // 测量文本大小
    public float measureText(String text, String textStyle) {
        return nativeDecoderPtr != 0 ?  nativeMeasureText(nativeDecoderPtr, text, textStyle) : 0;
    }

    // 获取imagedata
    public CanvasImageData getImageData(int x, int y, int width, int height) {
        // Returns null when no decoder exists; otherwise the native result is cast to
        // CanvasImageData.
        return nativeDecoderPtr != 0 ? (CanvasImageData) nativeGetImageData(nativeDecoderPtr, x, y, width, height) : null;
    }

    // 设置imagedata结果
    public void putImageData(final CanvasImageData imageData, final int x, final int y, final int dirtyX, final int dirtyY, final int dirtyWidth, final int dirtyHeight) {
        if (nativeDecoderPtr != 0) {
            // imageData must be non-null here, because its pixels, width and height fields are
            // read directly.
            nativePutImageData(nativeDecoderPtr, imageData.pixels,imageData.width, imageData.height, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight);
        }
    }

    private native static long createNativeCommandDecoder(long canvasHandle, String canvasIdPrefix, String appId, String domId);

    private native static void destroyNativeCommandDecoder(long nativeDecoderPtr);

    private native static Object nativeDecodeCommand(long nativeDecoderPtr, String command, boolean isSync, boolean needFlush);

    private native static int nativeGetCanvasWidth(long nativeDecoderPtr);

    private native static int nativeGetCanvasHeight(long nativeDecoderPtr);

    private native static float nativeMeasureText(long nativeDecoderPtr, String text, String textStyle);

    private native static Object nativeGetImageData(long nativeDecoderPtr, int x, int y, int width, int height);

    private native static void nativePutImageData(long nativeDecoderPtr, byte[] data, int width, int height, int x, int y, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight);
}
