// Stand-in for the app container's resource URL helper. A local id (see H5AppProxyUtil) becomes
// "https://resource/<localId>.<type>", and such a URL maps back to the file path it encodes.
package com.alibaba.ariver.commonability.file;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class H5ResourceHandlerUtil {
    private static final String RESOURCE_PREFIX = "https://resource/";

    public static String localIdToUrl(String localId, String type) {
        return RESOURCE_PREFIX + localId + "." + type;
    }

    // The file path behind a resource URL, or null for any other URL.
    public static String apUrlToFilePath(String url) {
        if (url == null || !url.startsWith(RESOURCE_PREFIX)) {
            return null;
        }
        String name = url.substring(RESOURCE_PREFIX.length());
        int dot = name.lastIndexOf('.');
        String localId = dot >= 0 ? name.substring(0, dot) : name;
        try {
            return new String(Base64.getUrlDecoder().decode(localId), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
