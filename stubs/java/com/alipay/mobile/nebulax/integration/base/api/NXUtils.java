// Stand-in for the app container's lookup of the page behind a Cube card; the host registers pages.
package com.alipay.mobile.nebulax.integration.base.api;

import com.alipay.mobile.h5container.api.H5Page;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NXUtils {
    private static final Map<String, H5Page> pages = new ConcurrentHashMap<>();

    public static void putSessionByCubeId(String appInstanceId, String pageInstanceId, H5Page page) {
        pages.put(appInstanceId + "/" + pageInstanceId, page);
    }

    public static H5Page getSessionByCubeId(String appInstanceId, String pageInstanceId) {
        return pages.get(appInstanceId + "/" + pageInstanceId);
    }
}
