// Stand-in for the media path helpers: the file id of a file-server image URL is the path
// segment starting with "A*", or null when there is none.
package com.alipay.xmedia.apmutils.utils;

import android.net.Uri;

public class ExPathUtils {
    public static String extractDjangoFileIds(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            if (segment.startsWith("A*")) {
                return segment;
            }
        }
        return null;
    }
}
