package com.alipay.mobile.canvas.extension;

import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * Apps marked to cache their canvas widgets. Nothing in this library marks an app, so every app
 * reads as unmarked.
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CacheCanvasWidgetMap {

    /**
     * appId is ignored, so the answer is false for every id, null included.
     */
    public static boolean getCacheCanvasWidget(String appId) {
        return false;
    }
}
