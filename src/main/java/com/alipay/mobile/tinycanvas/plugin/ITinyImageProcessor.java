/*
 * Contract for loading and saving canvas images asynchronously, where each call reports its
 * outcome only through the callback passed in, never by return value.
 */
package com.alipay.mobile.tinycanvas.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface ITinyImageProcessor {

    interface ImageLoadCallback {
        void onLoadComplete(TinyImageLoadResult result);
    }

    interface ImageSaveCallback {
        void onSaveComplete(JSONObject result);
    }

    void loadImage(final TinyImageLoadParams params, final ImageLoadCallback callback);

    void saveToTempFilePath(Map<String, Object> params, final ImageSaveCallback callback);
}
