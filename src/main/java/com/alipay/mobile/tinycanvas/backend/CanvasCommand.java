/*
 * Holds a command's name, its params and extParams as untyped Objects, and its callback.
 * CanvasCall.toCanvasCommand fills it.
 */
package com.alipay.mobile.tinycanvas.backend;

import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasCommand {
    public String name;
    public Object params;
    public Object extParams;
    public BaseCanvasBackend.Callback callback;
}
