/*
 * Reports the outcome of one image load, built either from a fresh bitmap or from cache data; it
 * starts with id -1 and no success until a constructor shows otherwise.
 */
package com.alipay.mobile.tinycanvas.image;

import android.graphics.Bitmap;
import android.support.annotation.Keep;

import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * @apiNote 沙箱loadImage结果
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
@Keep
public class TinyImageLoadResult {
    public int id;
    public String path;
    public boolean success;
    public int width;
    public int height;
    public Bitmap bitmap;

    public TinyImageLoadResult(String path) {
        this.init(path);
    }

    public TinyImageLoadResult(String path, Bitmap bitmap) {
        this.init(path);
        if (bitmap != null) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            // Success here needs only a non-null bitmap; the id stays -1 until TinyImageCache.put
            // assigns one.
            this.success = true;

        }
    }

    public TinyImageLoadResult(String path, TinyImageCacheData data) {
        this.init(path);
        if (data != null) {
            this.id = data.imageId;
            this.width = data.width;
            this.height = data.height;
            // Cache data counts as loaded only with a positive id: 10001 succeeds, while 0 or -1
            // fails.
            this.success = this.id > 0;
        }
    }

    private void init(String path) {
        this.id = -1;
        this.path = path;
        this.success = false;
    }
}
