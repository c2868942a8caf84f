/*
 * Describes one image load: the session, the path or URL, and extra parameters passed on to the
 * image processor.
 */
package com.alipay.mobile.tinycanvas.image;

import com.alipay.mobile.framework.MpaasClassInfo;

import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageLoadParams {
    public String sessionId;
    public String path;
    public Map<String, Object> extParams;
}
