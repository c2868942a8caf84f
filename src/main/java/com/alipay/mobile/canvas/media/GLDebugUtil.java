/*
 * Debug helper that, when enabled, captures the current GL read framebuffer to a JPEG file on
 * every 120th call to save. A capture reads the pixels with glReadPixels, flips the rows, because
 * GL returns the bottom row first, loads them into an ARGB_8888 Bitmap, and writes the file. save
 * must run on a thread with a current GL context. frameCount is per-instance state that decides
 * which calls capture.
 */
package com.alipay.mobile.canvas.media;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class GLDebugUtil {

    private final static String TAG = "GLDebugUtil";

    /**
     * When false, save does nothing and frameCount stays at zero.
     */
    private boolean saveEnable = false;

    private int frameCount = 0;

    public static ChangeQuickRedirect changeQuickRedirect;

    public GLDebugUtil(boolean saveEnable) {
        this.saveEnable = saveEnable;
    }

    /**
     * 调试的时候用这个方法保存位图
     *
     * @param width
     * @param height
     */
    public void save(int width, int height) {

        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{width, height, int.class, int.class, void.class}, this,
                    changeQuickRedirect, "3"
            ).isSupported) {

                return;
            }
        }

        if (saveEnable) {
            // Capture happens while the count is 0, 120, 240 and so on, so the first call and
            // every 120th call after it are captured.
            if (frameCount % 120 == 0) {
                saveBitmap(convertToBitmapFromFBO(width, height));
            }
            frameCount++;
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(bitmap, this, changeQuickRedirect, "4", Bitmap.class, void.class
            ).isSupported) {

                return;
            }
        }

        // The file is named by the current millisecond under a fixed directory. An IOException,
        // for example when the directory does not exist, is printed and swallowed.
        String filepath = "/sdcard/canvas/" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream fileOut = new FileOutputStream(filepath)) {
            // The buffered stream is flushed and closed here, and try-with-resources closes
            // fileOut afterwards.
            BufferedOutputStream bos = new BufferedOutputStream(fileOut);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private Bitmap convertToBitmapFromFBO(int width, int height) {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{width, height, int.class, int.class,
                    Bitmap.class}, this, changeQuickRedirect, "2"
            );
            if (proxyResult.isSupported) {

                return (Bitmap) proxyResult.result;
            }
        }

        long start = System.currentTimeMillis();

        Bitmap bitmap = null;
        // Holds one int per pixel, and each int carries the four RGBA bytes that glReadPixels
        // writes. Width 4 and height 2 give 8 ints.
        IntBuffer pixelBuffer = IntBuffer.allocate(width * height);
        // The error check only logs. Its result is ignored, so the read goes ahead even after a GL
        // error.
        checkGLIsError("convertToBitmapFromFBO1 ");
        LogUtils.i(TAG + "  convertToBitmapFromFBO  1:" + (System.currentTimeMillis() - start));
        //这里就是读取的像素值
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        checkGLIsError("convertToBitmapFromFBO2 ");
        int[] pixels = pixelBuffer.array();


        LogUtils.i(TAG + "  convertToBitmapFromFBO  2:" + (System.currentTimeMillis() - start));

        int[] rowBuffer = new int[width];
        //把读取到的像素值转换到Bitmap可以识别的像素值
        for (int i = 0, k = height; i < k / 2; i++) {

            System.arraycopy(pixels, (k - i - 1) * width, rowBuffer, 0, width);
            System.arraycopy(pixels, i * width, pixels, (k - i - 1) * width, width);
            System.arraycopy(rowBuffer, 0, pixels, i * width, width);
        }

        LogUtils.i(TAG + "  convertToBitmapFromFBO  3:" + (System.currentTimeMillis() - start));
        //创建Bitmap
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        //把颜色填充到Bitmap中
        bitmap.copyPixelsFromBuffer(pixelBuffer);


        return bitmap;
    }


    /**
     * Reads one error flag from glGetError. It returns true after logging the error name, and
     * false when GL reports no error.
     */
    private static boolean checkGLIsError(String str) {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(str, null, changeQuickRedirect, "1", String.class,
                    boolean.class
            );
            if (proxyResult.isSupported) {

                return (boolean) proxyResult.result;
            }
        }

        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.i(TAG, str + ": glError " + GLUtils.getEGLErrorString(error));
            return true;
        }
        return false;
    }


}
