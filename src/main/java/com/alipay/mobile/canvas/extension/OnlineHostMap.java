/*
 * Maps app id to online host in a static ConcurrentHashMap that every caller shares.
 */
package com.alipay.mobile.canvas.extension;

import com.alipay.mobile.framework.MpaasClassInfo;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The online host of each loaded app, from its start param "onlineHost".
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class OnlineHostMap {
    private static final ConcurrentHashMap<String, String> sOnlineHostMap = new ConcurrentHashMap<String, String>();

    public static void putOnlineHost(String appId, String onlineHost) {
        // ConcurrentHashMap rejects null keys and values, so a null is dropped here; a later put
        // for the same app replaces its host.
        if (appId != null && onlineHost != null) {
            sOnlineHostMap.put(appId, onlineHost);
        }
    }

    public static String getOnlineHost(String appId) {
        // A null id returns null instead of reaching the map, which would throw.
        return appId == null ? null : sOnlineHostMap.get(appId);
    }
}
