/*
 * Wraps one TinyImageLoader and forwards batch preload requests to its batchLoadImage, with
 * results delivered through the caller's callback. The no-argument constructor uses default
 * TinyImageLoaderParams.
 */
package com.alipay.mobile.tinycanvas.widget;

import android.text.TextUtils;

import com.alipay.mobile.tinycanvas.misc.TinyImageBatchLoadParams;
import com.alipay.mobile.tinycanvas.misc.TinyImageLoader;
import com.alipay.mobile.tinycanvas.misc.TinyImageLoaderParams;

public class PreloadImageWidget {

    /**
     * Created once per widget, so every preload through it shares the same loader options.
     */
    private TinyImageLoader tinyImageLoader;

    public PreloadImageWidget() {
        tinyImageLoader = new TinyImageLoader(new TinyImageLoaderParams());
    }

    public PreloadImageWidget(TinyImageLoaderParams options) {
        tinyImageLoader = new TinyImageLoader(options);
    }


    public void doPreloadImage(TinyImageBatchLoadParams params, TinyImageLoader.ImageBatchLoadCallback callback) {
        tinyImageLoader.batchLoadImage(params, callback);
    }

    public void dispose(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {

        }
    }


}
