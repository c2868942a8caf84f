// Stand-in for the web container's utility class. Reads Bundle/JSONObject values for real; the
// host values (context, debug and wallet flags, providers, appx versions) are set by the host.
package com.alipay.mobile.nebula.util;

import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class H5Utils {
    private static volatile Context context;
    private static volatile boolean debug;
    private static volatile boolean inWallet;
    private static final Map<String, Object> providers = new ConcurrentHashMap<>();
    private static final Map<String, String> appxSdkVersions = new ConcurrentHashMap<>();

    public static void setContext(Context value) {
        context = value;
    }

    public static void setDebug(boolean value) {
        debug = value;
    }

    public static void setInWallet(boolean value) {
        inWallet = value;
    }

    public static void setProvider(String name, Object provider) {
        providers.put(name, provider);
    }

    public static void setAppxSDKVersion(String appId, String version) {
        appxSdkVersions.put(appId, version);
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static boolean isInWallet() {
        return inWallet;
    }

    public static Object getProvider(String name) {
        return providers.get(name);
    }

    public static String getAppxSDKVersion(String appId) {
        return appId == null ? null : appxSdkVersions.get(appId);
    }

    // A missing bundle or key gives "".
    public static String getString(Bundle bundle, String key) {
        String value = bundle != null ? bundle.getString(key) : null;
        return value != null ? value : "";
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        String value = json != null ? json.getString(key) : null;
        return value != null ? value : defaultValue;
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
        Boolean value = json != null ? json.getBoolean(key) : null;
        return value != null ? value : defaultValue;
    }
}
