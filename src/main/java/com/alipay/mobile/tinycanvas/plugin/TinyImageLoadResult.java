/*
 * Outcome of one image load, built either from a decoded Bitmap or from cached image metadata,
 * where success means the chosen source proved usable.
 */
package com.alipay.mobile.tinycanvas.plugin;

import android.graphics.Bitmap;

import com.alipay.mobile.tinycanvas.misc.TinyImageCacheData;

public class TinyImageLoadResult {
    public String path;

    public int width;

    public int height;

    public boolean success;

    public int id;

    public Bitmap bitmap;

    /**
     * Shared defaults for every constructor: id -1 and success false, so a null source yields a
     * failed result with zero width and height.
     */
    private void init(String path) {
        id = -1;
        this.path = path;
        this.success = false;
    }

    public TinyImageLoadResult(String path) {
        init(path);
    }

    public TinyImageLoadResult(String path, Bitmap bitmap) {
        init(path);
        if (null != bitmap) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
            this.success = true;
        }
    }

    public TinyImageLoadResult(String path, TinyImageCacheData cacheData) {
        init(path);
        if (null != cacheData) {
            this.id = cacheData.imageId;
            this.width = cacheData.width;
            this.height = cacheData.height;
            // Success needs a positive image id, so cache data with imageId 0 still copies its
            // size but is reported as failed.
            this.success = this.id > 0;
        }
    }
}
