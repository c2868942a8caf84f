/*
 * Pairs a pixel byte array with its width and height. The constructor stores the array reference
 * as given and does not check its length against the size.
 */
package com.alipay.mobile.tinycanvas.backend;

import android.support.annotation.Keep;

import com.alipay.mobile.framework.MpaasClassInfo;

@Keep
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasImageData {

    public byte[] pixels;
    public int width;
    public int height;

    public CanvasImageData(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
}
