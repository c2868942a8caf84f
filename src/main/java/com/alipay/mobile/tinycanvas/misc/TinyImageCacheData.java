/*
 * Holder for an image's cache id and its pixel width and height.
 */
package com.alipay.mobile.tinycanvas.misc;

public class TinyImageCacheData {

    public int width;

    public int imageId;

    public int height;

    public TinyImageCacheData(int id, int w, int h) {
        this.imageId = id;
        this.width = w;
        this.height = h;
    }
}
