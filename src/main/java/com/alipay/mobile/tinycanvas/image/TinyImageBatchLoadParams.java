/*
 * Carries one batch request: the session whose cache and isolate are used, the image paths, and
 * extra parameters copied by reference into every single-image load.
 */
package com.alipay.mobile.tinycanvas.image;

import com.alipay.mobile.framework.MpaasClassInfo;

import java.util.List;
import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageBatchLoadParams {
    public String sessionId;
    public List<String> paths;
    public Map<String, Object> extParams;

    public TinyImageBatchLoadParams(String sessionId, List<String> paths, Map<String, Object> extParams) {
        this.sessionId = sessionId;
        this.paths = paths;
        this.extParams = extParams;
    }
}
