/*
 * Holds the id and pixel size of an image already stored for a session, as rebuilt by
 * TinyImageCache.getById from the stored resource.
 */
package com.alipay.mobile.tinycanvas.image;

import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageCacheData {
    public int imageId;
    public int width;
    public int height;

    public TinyImageCacheData(int imageId, int width, int height) {
        this.imageId = imageId;
        this.width = width;
        this.height = height;
    }
}
