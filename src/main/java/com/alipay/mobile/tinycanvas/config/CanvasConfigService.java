/*
 * Reads canvas feature switches from two remote configuration services and turns them into typed
 * answers, most of them keyed by appId. A singleton, built lazily through a holder class, loads
 * the embed-view caching list and limits once at construction from RVConfigService. The other
 * public queries are static and read the micro-application ConfigService through
 * getConfigServiceValue, which caches the service handle. Some answers (print-flush command,
 * hack-touch flag, white-screen list) are parsed on first use and kept in static fields for the
 * life of the process, while the rest re-read config on every call. Each method except the
 * constructor first offers its call to PatchProxy through changeQuickRedirect, and returns the
 * redirected result when it reports isSupported.
 */
package com.alipay.mobile.tinycanvas.config;

import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.canvas.extension.CacheCanvasWidgetMap;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CANVAS_BACKENDS;
import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_GCANVAS;
import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_NANOVG;
import static com.alipay.mobile.tinycanvas.util.TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_SKIA;

/**
 * Holds config keys, cached parse results and the per-appId lookups; instances come only from
 * getInstance because the constructor is private.
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")

public class CanvasConfigService {
    /**
     * Keys of remote config entries; each constant is the name passed to getConfigServiceValue or
     * RVConfigService.getConfig, and the public ones let other classes read the same entries.
     */
    private static final String  CONFIG_OPT_RAF = "tiny_optRaf";

    public static final String   INSTRUCTION_REPLAY_BLACKLIST = "tiny_instructionReplayBlackList";
    private static final String  CONFIG_WHITE_SCREEN_CHECK_CANVAS = "tiny_whiteScreenCheckCanvas";
    private static final String CONFIG_CANVAS_BACK_BUFFER = "tiny_canvasBackBuffer";
    public static final String CONFIG_GAME_MODE = "tiny_nativeCanvasGameMode";

    public static final String   TINY_PRELOAD_CANVAS_FONTS = "tiny_nativeCanvas_preload_fonts";
    public static final String CONFIG_DEBUG_VIEW = "tiny_nativeCanvas_debug_view_whitelist";
    public static final String CONFIG_UC_RENDER_MODE = "tiny_nativeCanvasUcRenderMode";
    public static final String TINY_STARTUP_UC_RENDER_MODE = "canvas_uc_render_mode";


    public static final String CONFIG_ENABLE_CANVAS_FRAME_UPDATE = "tiny_nativeCanvasCustomTextureviewUpdate";
    public static final String CONFIG_ENABLE_OFFSCREEN_SURFACE = "tiny_canvasOffscreenSurface";
    public static final String CONFIG_POST_UPDATE_UC = "tiny_nativeCanvasPostUpdateUc";
    public static final String CONFIG_BACKEND_TYPE = "tiny_nativeCanvasBackendType";
    public static final String CONFIG_NATIVE_CANVAS_PRESERVE_BACKBUFFER = "tiny_native_canvas_perservebackbuffer";
    public static final String CONFIG_NATIVE_CANVAS_MSAA = "native_canvas_msaa";
    public static final String CONFIG_SYNC_CANVAS_FRAME_VSYNC = "native_canvas_sync_canvas_frame_vsync";
    public static final String CONFIG_NATIVE_CANVAS_DISABLE_LOAD_FONT = "tiny_closeLoadCanvasFontFace";

    public static final String SWITCH_KEY_CANVAS_RENDER_VIDEO = "SWITCH_KEY_CANVAS_RENDER_VIDEO";
    public static final String SWITCH_KEY_CANVAS_RENDER_CAMERA = "SWITCH_KEY_CANVAS_RENDER_CAMERA";
    public static final String CONFIG_PRINT_FLUSH_COMMAND = "tiny_printFlushCommand";
    public static final String CONFIG_HACK_TOUCH_EVENT = "tiny_hackTouchEvent";
    public static final String CONFIG_CACHE_EMBEDVIEW = "tiny_cacheEmbedView";
    private static final String CONFIG_DISABLE_NEW_IMAGELOADER = "tiny_disableNewImageloader";
    public static final String CONFIG_CACHE_EMBEDVIEW_LIMIT = "tiny_cacheEmbedView_limit";

    /**
     * Redirect hook checked at the top of every method; while it is null each method runs its own
     * body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    /**
     * Appids that always get embed-view caching whatever the remote config says; wrapped with
     * Collections.synchronizedSet so that single add and contains calls are serialized.
     */
    private static Set<String> sCachedEmbedViewWhiteSet = Collections.synchronizedSet(new HashSet<String>());
    static {
        //白名单appId，默认打开缓存
        sCachedEmbedViewWhiteSet.add("APP_ID_PLACEHOLDER");
    }


    /**
     * Fallback answer of getPrintFlushCommand; stays -1 unless the parsed config holds a "default"
     * key, and is reset to -1 when parsing throws.
     */
    private static int sDefaultPrintFlushCmdConfig = -1;
    /**
     * Per-appId print-flush values; null means not yet loaded, and once created (even empty) the
     * config is never read again.
     */
    private static Map<String, Integer> sPrintFlushCmdConfig = null;

    /**
     * Three-state cache for getHackTouchEvent: null until the first call, then fixed to the parsed
     * flag.
     */
    private static Boolean sHackTouchEvent = null;

    /**
     * Appids listed in CONFIG_WHITE_SCREEN_CHECK_CANVAS; null until checkCanvasAfterWhiteScreen
     * first builds it.
     */
    private static Set<String> sWhiteScreenCheckCanvas;
    /**
     * Used by getBackBufferLimit when config is absent or gives a non-positive lengthLimit.
     */
    private static final int DEFAULT_CANVAS_BACK_BUFFER_LIMIT = 20000;


    /**
     * Cached ConfigService handle filled by getConfigServiceIfEmpty; a null lookup result is not
     * cached, so the lookup repeats on the next call.
     */
    private static ConfigService configService;



    /**
     * 是否缓存embedview：
     * 1.白名单appId：使用sCachedEmbedViewWhiteSet，默认打开
     * 2.可配：tiny_cacheEmbedView，逗号分隔，支持all
     */
    private Set<String> mCacheEmbedViewSet;
    /**
     * Embed-view limit for appids without a usable entry; replaced by the "default" key of
     * CONFIG_CACHE_EMBEDVIEW_LIMIT when that key is present.
     */
    private int mDefaultCacheEmbedViewLimit = 15;
    /**
     * Per-appId embed-view limits; stays null when the limit config is empty or fails to parse
     * before the map is made.
     */
    private Map<String ,Integer> mCacheEmbedViewLimit = null;

    /**
     * Loads embed-view settings once; later changes to the remote config are not picked up by this
     * singleton.
     */
    private CanvasConfigService() {
        initConfigValues();
    }

    /**
     * Returns the single instance; the holder class defers construction, and with it the
     * RVConfigService reads, until the first call, and JVM class initialization runs that
     * construction only once.
     */
    public static CanvasConfigService getInstance() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(null, redirect, "11", CanvasConfigService.class);
            if (result.isSupported) {
                return (CanvasConfigService) result.result;
            }
        }
        return CanvasConfigServiceInner.INSTANCE;
    }

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    private static class CanvasConfigServiceInner {
        public static final CanvasConfigService INSTANCE = new CanvasConfigService();
    }


    /**
     * Both embed-view settings come from RVConfigService via RVProxy; when no such service is
     * registered they keep their defaults (null set, limit 15, null map).
     */
    private void initConfigValues() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null && PatchProxy.proxy(this, redirect, "17", void.class).isSupported){
            return;
        }
        RVConfigService rvConfigService = RVProxy.get(RVConfigService.class);
        if (rvConfigService != null) {
            String cacheEmbedViewStr = rvConfigService.getConfig(CONFIG_CACHE_EMBEDVIEW, null);
            initCacheEmbedView(cacheEmbedViewStr);
            String cacheEmbedViewLimitStr = rvConfigService.getConfig(CONFIG_CACHE_EMBEDVIEW_LIMIT, null);
            initCacheEmbedViewLimit(cacheEmbedViewLimitStr);
        }
    }

    /**
     * Splits the comma list as-is into the set, clearing an existing set first so that entries
     * from an earlier load do not linger; a null or empty string leaves the set untouched.
     * Example: "a,b,all" stores a, b and all, and the "all" entry makes isCacheEmbedView true for
     * every appId. Entries are not trimmed, so "a, b" stores " b".
     */
    private void initCacheEmbedView(String cacheStr){
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null && PatchProxy.proxy(cacheStr, this, redirect, "15", String.class, void.class).isSupported){
            return;
        }
        if (!TextUtils.isEmpty(cacheStr)) {
            try {
                if (mCacheEmbedViewSet == null) {
                    mCacheEmbedViewSet = Collections.synchronizedSet(new HashSet<String>());
                }else{
                    mCacheEmbedViewSet.clear();
                }
                String[] appsStr = cacheStr.split(",");
                mCacheEmbedViewSet.addAll(Arrays.asList(appsStr));
            } catch (Throwable e) {
                LogUtils.e("initCacheEmbedView..e:" + e);
            }
        }
    }

    /**
     * Expects a JSON object that maps appId to limit, where the key "default" replaces
     * mDefaultCacheEmbedViewLimit. Example: {"default":10,"x":30,"y":-1} gives default 10 and x
     * 30, and stores y as -1, which getCacheEmbedViewLimit later treats as 10. Malformed JSON
     * throws before the map is created, so the map stays null.
     */
    private void initCacheEmbedViewLimit(String limitStr){
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null && PatchProxy.proxy(limitStr, this, redirect, "16", String.class, void.class).isSupported){
            return;
        }
        if(!TextUtils.isEmpty(limitStr)){
            try {
                JSONObject toJson = JSONObject.parseObject(limitStr);
                mCacheEmbedViewLimit = new HashMap<>();
                Set<String> enables = toJson.keySet();
                for (String enable : enables) {
                    if(enable.equals("default")){
                        mDefaultCacheEmbedViewLimit = toJson.getIntValue(enable);
                    }else{
                        mCacheEmbedViewLimit.put(enable, toJson.getInteger(enable));
                    }
                }
            }catch (Exception e){
                LogUtils.e( "initCacheEmbedViewLimit..e:" + e);
            }
        }
    }

    /**
     * True when any of four sources lists the appId: CacheCanvasWidgetMap, the static white set,
     * the configured set, or a configured "all" entry. The sources are checked in that order, and
     * the first hit skips the rest.
     */
    public boolean isCacheEmbedView(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, this, redirect, "18", String.class, boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }
        return CacheCanvasWidgetMap.getCacheCanvasWidget(appId) ||sCachedEmbedViewWhiteSet.contains(appId) || (mCacheEmbedViewSet != null &&
                (mCacheEmbedViewSet.contains(appId) || mCacheEmbedViewSet.contains("all")));
    }

    /**
     * Example with map {x=30, y=-1} and default 10: "x" gives 30, "y" gives 10 because negative
     * values fall back, an unlisted appId gives 10, and a zero entry is returned as 0. An empty
     * appId or a map that was never loaded returns the default directly.
     */
    public int getCacheEmbedViewLimit(String appId){
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, this, redirect, "6", String.class, int.class);
            if (result.isSupported) {
                return (Integer)result.result;
            }
        }
        if(TextUtils.isEmpty(appId) || mCacheEmbedViewLimit == null){
            return mDefaultCacheEmbedViewLimit;
        }
        Integer limit = mCacheEmbedViewLimit.get(appId);
        return limit == null || limit < 0 ? mDefaultCacheEmbedViewLimit : limit;
    }


    /**
     * Returns null for an empty key or when no ConfigService can be found; otherwise returns
     * whatever ConfigService.getConfig gives, read fresh on each call.
     */
    public static String getConfigServiceValue(String key) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(key, null, redirect, "9", String.class, String.class);
            if (result.isSupported) {
                return (String)result.result;
            }
        }
        String value = null;
        if (!TextUtils.isEmpty(key)) {
            ConfigService configService = getConfigServiceIfEmpty();
            if (null != configService) {
                value = configService.getConfig(key);
            }
        }
        return value;
    }

    /**
     * Defaults to enabled. It is disabled when the blacklist text contains "all" or the appId as a
     * plain substring of the raw string, with no splitting, so "abc" also matches a list holding
     * "abc123".
     */
    public static boolean enableInstructionReplay(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "4", String.class, boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }
        boolean enable = true;
        if (!TextUtils.isEmpty(appId)) {
            String appIdListString = getConfigServiceValue(INSTRUCTION_REPLAY_BLACKLIST);
            if (!TextUtils.isEmpty(appIdListString)) {
                if (appIdListString.contains("all") || appIdListString.contains(appId)) {
                    enable =  false;
                }
            }
        }
        return enable;
    }

    /**
     * Config is a JSON object from appId to a JSON array, and this returns that array. It returns
     * null for an empty appId, empty config, a missing key or a parse error, which is logged and
     * not thrown.
     */
    public static JSONArray shouldPreloadFonts(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "22", String.class, JSONArray.class);
            if (result.isSupported) {
                return (JSONArray)result.result;
            }
        }
        JSONArray fonts = null;
        if (!TextUtils.isEmpty(appId)) {
            String appIdListString = getConfigServiceValue(TINY_PRELOAD_CANVAS_FONTS);
            TinyLogUtils.i("preload all fonts:" + appIdListString);
            if (!TextUtils.isEmpty(appIdListString)) {
                try {
                    JSONObject toJson = JSON.parseObject(appIdListString);
                    fonts = toJson.getJSONArray(appId);
                } catch (Exception e) {
                     TinyLogUtils.i("preload all exception:" + e);
                }
            }
        }
        return fonts;
    }

    /**
     * Shows the view when the config text contains "all" or the appId as a substring; an empty
     * appId or empty config gives false.
     */
    public static boolean shouldShowDebugView(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "23", String.class, boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }
        if (!TextUtils.isEmpty(appId)) {
            String appIdListString = getConfigServiceValue(CONFIG_DEBUG_VIEW);
            if (!TextUtils.isEmpty(appIdListString)) {
                if (appIdListString.contains("all") || appIdListString.indexOf(appId) >= 0) {
                    return true;
                }
                appIdListString.indexOf("none");
                return false;
            }
        }
        return false;
    }

    /**
     * Lazy and unsynchronized: concurrent first calls may each run the lookup before either one
     * stores the result.
     */
    private static ConfigService getConfigServiceIfEmpty() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(null, redirect, "8", ConfigService.class);
            if (result.isSupported) {
                return (ConfigService)result.result;
            }
        }
        if(configService == null){
            configService = getServiceByInterface(ConfigService.class);
        }
        return configService;
    }

    /**
     * Looks the service up in the micro application context by the interface's fully qualified
     * class name. The cast to T is unchecked, so a mismatched caller type fails only where the
     * result is used.
     */
    private static <T> T getServiceByInterface(Class interfaceClass) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(interfaceClass, null, redirect, "14", Class.class, Object.class);
            if (result.isSupported) {
                return (T)result.result;
            }
        }
        return (T) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(interfaceClass.getName());
    }

    /**
     * With no config, returns an item whose enabled flag is the caller's default and whose lists
     * are not set. Otherwise it parses a JSON object: "enable" goes through toBool with the
     * caller's default, and "blackList" and "whiteList" are comma strings split into arrays.
     * Example: {"enable":"TRUE","blackList":"a,b"} yields enabled true and blacklist [a, b]. Any
     * exception, such as invalid JSON, yields null rather than a default item, so callers must
     * handle null.
     */
    public static CanvasFeatureConfigItem parseFeatureConfig(String configName, boolean enabled) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(new Object[]{configName, enabled, String.class, boolean.class,
                    CanvasFeatureConfigItem.class}, null, redirect, "21");
            if (result.isSupported) {
                return (CanvasFeatureConfigItem)result.result;
            }
        }
        String featureItemString = CanvasConfigService.getConfigServiceValue(configName);
        CanvasFeatureConfigItem featureItem = null;
        try {
            if (TextUtils.isEmpty(featureItemString)) {
                featureItem = new CanvasFeatureConfigItem();
                featureItem.setEnabled(enabled);
            } else {
                featureItem = new CanvasFeatureConfigItem();
                JSONObject jsonItem = JSON.parseObject(featureItemString);
                featureItem.setEnabled(toBool(jsonItem.get("enable"), enabled));
                String blacklist = jsonItem.getString("blackList");
                if (!TextUtils.isEmpty(blacklist))
                    featureItem.setAppIdBlackList(blacklist.split(","));
                String whitelist = jsonItem.getString("whiteList");
                if (!TextUtils.isEmpty(whitelist))
                    featureItem.setAppIdWhiteList(whitelist.split(","));
                LogUtils.i(String.format("parseFeatureConfig(%s):%s", configName, featureItemString));
            }
        } catch (Exception err) {
            LogUtils.w(err);
            featureItem = null;
            LogUtils.i(String.format("parseFeatureConfig(%s):null", configName));
        }
        return featureItem;
    }

    /**
     * Backend is Skia unless CONFIG_BACKEND_TYPE selects another.
     */
    public static CanvasBackendType getCanvasBackendConfig(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "7", String.class, CanvasBackendType.class);
            if (result.isSupported) {
                return (CanvasBackendType)result.result;
            }
        }
        return parseCanvasBackendType(CONFIG_BACKEND_TYPE, appId, CANVAS_BACKEND_SKIA);
    }

    /**
     * Starts from the given default and lets "canvas_default" override it. It then scans each name
     * in CANVAS_BACKENDS for a JSON array that lists this appId; the first listing found returns
     * that backend at once, so an appId listed under two names gets the one that comes earlier in
     * CANVAS_BACKENDS. Example: {"canvas_default":"gcanvas"} with the appId not listed gives
     * GCANVAS, while "canvas_default":"xyz" keeps the default. A parse error is logged, and
     * whatever backendType held at that point is returned.
     */
    private static CanvasBackendType parseCanvasBackendType(String configName, String appId, CanvasBackendType defaultBackendType) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(new Object[]{configName, appId, defaultBackendType, String.class,
                    String.class, CanvasBackendType.class, CanvasBackendType.class}, null, redirect, "20");
            if (result.isSupported) {
                return (CanvasBackendType)result.result;
            }
        }

        String configString = CanvasConfigService.getConfigServiceValue(configName);
        CanvasBackendType backendType = defaultBackendType;
        try {
            if (!TextUtils.isEmpty(configString)) {
                JSONObject config = JSON.parseObject(configString);
                backendType = parseBackendString(config.getString("canvas_default"), backendType);
                for (String backend : CANVAS_BACKENDS) {
                    JSONArray apps = config.getJSONArray(backend);
                    if (null != apps) {
                        for (int i=0; i<apps.size(); i++) {
                            String item = apps.getString(i);
                            if (null != item && item.equals(appId)) {
                                backendType = parseBackendString(backend, backendType);
                                return backendType;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            TinyLogUtils.e("parseCanvasBackendType Error:" + e.toString());
        }
        return backendType;
    }

    /**
     * Maps exactly "skia", "gcanvas" or "nanovg" (case-sensitive) to its enum value; null or any
     * other string returns the given fallback unchanged.
     */
    private static CanvasBackendType parseBackendString(String backend,
                                                        CanvasBackendType defaultBackendType) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(new Object[]{backend, defaultBackendType, String.class,
                    CanvasBackendType.class, CanvasBackendType.class}, null, redirect, "19");
            if (result.isSupported) {
                return (CanvasBackendType)result.result;
            }
        }
        CanvasBackendType backendType = defaultBackendType;
        if (null != backend) {
            switch (backend) {
                case "skia": backendType = CANVAS_BACKEND_SKIA; break;
                case "gcanvas": backendType = CANVAS_BACKEND_GCANVAS; break;
                case "nanovg": backendType = CANVAS_BACKEND_NANOVG; break;
                default: break;
            }
        }
        return backendType;
    }

    /**
     * Synchronized on the class, so the one-time load and later map reads do not interleave.
     * Config is a JSON object of appId to int plus an optional "default". Example:
     * {"default":1,"x":0} gives x 0 and any other appId 1; without "default" the fallback is -1.
     */
    public static synchronized int getPrintFlushCommand(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "12", String.class, int.class);
            if (result.isSupported) {
                return (Integer)result.result;
            }
        }

        if(null == sPrintFlushCmdConfig) {
            sPrintFlushCmdConfig = new HashMap<>();
            try {
                String configString = getConfigServiceValue(CONFIG_PRINT_FLUSH_COMMAND);
                if (!TextUtils.isEmpty(configString)) {
                    JSONObject toJson = JSONObject.parseObject(configString);
                    Set<String> enables = toJson.keySet();
                    for (String enable: enables) {
                        if (enable.equals("default")) {
                            sDefaultPrintFlushCmdConfig = toJson.getIntValue(enable);
                        } else {
                            sPrintFlushCmdConfig.put(enable, toJson.getInteger(enable));
                        }
                    }
                }
            } catch (Exception e) {
                // If parsing throws, the empty or partly filled map is kept, so later calls skip
                // loading and answer from it or from -1.
                TinyLogUtils.e("getPrintFlushCommand..e" + e.getMessage());
                sDefaultPrintFlushCmdConfig = -1;
                return sDefaultPrintFlushCmdConfig;
            }
        }
        // A key present with a JSON null value stores null and falls through to the default.
        if(sPrintFlushCmdConfig.containsKey(appId)) {
            Integer value = sPrintFlushCmdConfig.get(appId);
            if(value != null) {
                return value;
            }
        }

        return sDefaultPrintFlushCmdConfig;
    }

    /**
     * Only the exact string "1" turns the flag on; the value is read once and then kept until the
     * process ends. The method is not synchronized, so two first calls may both read config.
     */
    public static boolean getHackTouchEvent() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(null, redirect, "10", boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }

        if(null == sHackTouchEvent) {
            try {
                // Set before reading so that an exception leaves false cached rather than null,
                // which would fail to unbox on return.
                sHackTouchEvent = false;
                String configString = getConfigServiceValue(CONFIG_HACK_TOUCH_EVENT);
                if (!TextUtils.isEmpty(configString)) {
                    if (configString.equals("1")) {
                        sHackTouchEvent = true;
                    }
                }
            } catch (Exception e) {
                TinyLogUtils.e("getHackTouchEvent..e:" + e.getMessage());
            }
        }
        return sHackTouchEvent;
    }

    /**
     * Builds the set once under the class lock from a comma list, then answers by exact
     * membership. Entries are not trimmed, so "a, b" stores " b" and matches only that.
     */
    public static synchronized boolean checkCanvasAfterWhiteScreen(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "3", String.class, boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }
        if(null == sWhiteScreenCheckCanvas) {
            sWhiteScreenCheckCanvas = new HashSet<String>();
            try {
                String configString = getConfigServiceValue(CONFIG_WHITE_SCREEN_CHECK_CANVAS);
                if (!TextUtils.isEmpty(configString)) {
                    String[] appIdListString = configString.split(",");
                    if(appIdListString != null) {
                        sWhiteScreenCheckCanvas.addAll(Arrays.asList(appIdListString));
                    }
                }
            } catch (Exception e) {
                TinyLogUtils.e("checkCanvasAfterWhiteScreen..e:" + e.getMessage());
            }
        }
        return sWhiteScreenCheckCanvas.contains(appId);
    }

    /**
     * Re-reads config on every call. Example: {"lengthLimit":5000} gives 5000, while 0, a negative
     * value, a missing key or invalid JSON gives 20000.
     */
    public static int getBackBufferLimit(String appId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(appId, null, redirect, "5", String.class, int.class);
            if (result.isSupported) {
                return (Integer)result.result;
            }
        }
        int limit = DEFAULT_CANVAS_BACK_BUFFER_LIMIT;
        try {
            String configString = getConfigServiceValue(CONFIG_CANVAS_BACK_BUFFER);
            if (!TextUtils.isEmpty(configString)) {
                JSONObject configObject = JSONObject.parseObject(configString);
                int limitInt = configObject.getIntValue("lengthLimit");
                if(limitInt > 0) {
                    limit = limitInt;
                }
            }
        } catch (Exception e) {
            TinyLogUtils.e("ResizeCanvasByNativeEnabled..e");
        }
        return limit;
    }

    /**
     * Empty config means enabled; otherwise only the exact, case-sensitive "true" enables it, so
     * "1" or "TRUE" disables it. An exception also disables it.
     */
    public static boolean getRafOpt() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if(redirect != null){
            PatchProxyResult result = PatchProxy.proxy(null, redirect, "13", boolean.class);
            if (result.isSupported) {
                return (Boolean)result.result;
            }
        }
        boolean enable = true;
        try {
            String configString = getConfigServiceValue(CONFIG_OPT_RAF);
            if(!TextUtils.isEmpty(configString)) {
                enable = TextUtils.equals(configString, "true");
            }
        } catch (Exception e) {
            enable = false;
            TinyLogUtils.e("getRafOpt..e: " + e.getMessage());
        }
        return enable;
    }

    /**
     * String values are lowercased and compared to "true", so "TRUE" is true and "yes" is false,
     * while an empty string keeps the default. Boolean values are used as they are, and Integer
     * values are true when positive. null or any other type, such as Long or Double, keeps the
     * default.
     */
    private static boolean toBool(Object value, boolean defaultValue) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{value, defaultValue, Object.class, boolean.class,
                    boolean.class}, null, redirect, "24");
            if (result.isSupported) {
                return (Boolean) result.result;
            }
        }
        boolean bValue = defaultValue;
        if (null != value) {
            if (value instanceof String) {
                String sValue = (String) value;
                if (!TextUtils.isEmpty(sValue)) {
                    sValue = sValue.toLowerCase();
                    bValue = TextUtils.equals(sValue, "true");
                }
            } else if (value instanceof Boolean) {
                bValue = (Boolean) value;
            } else if (value instanceof Integer) {
                int iValue = (Integer)value;
                bValue = iValue > 0;
            }
        }
        return bValue;
    }
}
