/*
 * Options for TinyImageLoader: a null handler means main-thread callbacks, and caching stays off
 * unless set.
 */
package com.alipay.mobile.tinycanvas.misc;

import android.os.Handler;

public class TinyImageLoaderParams {
    // 回调分发线程
    public Handler threadHandler;
    // canvas是否是利用立方跳转进入
    public boolean cube;
    // 是否使用本地缓存
    public boolean enableCache = false;
    // trace参数appId
    public String traceAppId;
    // trace参数domId
    public String traceDomId;
}
