// Stand-in for the Cube engine's component helper: gives back the page info the host set.
package com.dalvebex.cube.cubecore.component.utils;

import java.util.Collections;
import java.util.Map;

public class CKComponentHelper {
    private static volatile Map<String, String> pageInfo = Collections.emptyMap();

    // The host hands in the page info (e.g. "pageInstanceId", "appInstanceId") of the page holding the components.
    public static void setPageInfo(Map<String, String> info) {
        pageInfo = info != null ? info : Collections.emptyMap();
    }

    public static Map<String, String> getPageInfo(Map<String, Object> componentData) {
        return pageInfo;
    }
}
