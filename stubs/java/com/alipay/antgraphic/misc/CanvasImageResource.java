// Stand-in for an image held by a canvas isolate: id, source path and bitmap.
package com.alipay.antgraphic.misc;

import android.graphics.Bitmap;

public class CanvasImageResource {
    public final String id;
    public final String path;
    public final Bitmap bitmap;

    public CanvasImageResource(String id, String path, Bitmap bitmap) {
        this.id = id;
        this.path = path;
        this.bitmap = bitmap;
    }

    public int getWidth() {
        return bitmap != null ? bitmap.getWidth() : 0;
    }

    public int getHeight() {
        return bitmap != null ? bitmap.getHeight() : 0;
    }
}
