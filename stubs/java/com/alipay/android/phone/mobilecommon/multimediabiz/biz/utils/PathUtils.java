// Stand-in for the multimedia path helpers: the zoom spec of a file-server image URL is the path
// segment after the file id ("original", "200w_200h", ...), or null when there is none.
package com.alipay.android.phone.mobilecommon.multimediabiz.biz.utils;

import android.net.Uri;
import com.alipay.xmedia.apmutils.utils.ExPathUtils;

import java.util.List;

public class PathUtils {
    public static String extractDjangoZoomParams(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        int idIndex = segments.indexOf(ExPathUtils.extractDjangoFileIds(url));
        return idIndex >= 0 && idIndex + 1 < segments.size() ? segments.get(idIndex + 1) : null;
    }
}
