/*
 * Abstract channel that subclasses implement to push call results and named events, each with a
 * map of extra data, back to JavaScript.
 */
package com.alipay.mobile.tinycanvas.misc;

import com.alipay.mobile.framework.MpaasClassInfo;

import java.util.Map;

/**
 * 
 * 发送结果和事件给JS
 * 
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public abstract class BaseJsChannel {
    /**
     * Subclasses decide how the result and its extra parameters are delivered.
     */
    public abstract void sendResultToJs(Object result, Map<String, Object> extParams);

    public abstract void sendEventToJs(String eventId, Map<String, Object> data);
}
