// Stand-in for the web container's local-id helper: a local id is the file path in URL-safe
// base64 (no padding), so H5ResourceHandlerUtil.apUrlToFilePath can turn it back into the path.
package com.alipay.mobile.nebulaappproxy.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class H5AppProxyUtil {
    public static String encodeToLocalId(String path) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }
}
