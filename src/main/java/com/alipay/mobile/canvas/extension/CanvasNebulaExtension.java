/*
 * Decides, when a tiny app finishes loading, whether it runs with native canvas, binding canvas
 * and the gcanvas_runtime V8 worker plugin, and writes those choices into the app's start-params
 * Bundle. It also passes resume and destroy events on to the canvas managers and to registered
 * listeners. onLoadResult records the online host and then calls injectCanvasStartParams. That
 * method merges the remote "ta_nativeCanvas_android" switch (parsed into a CanvasSwitchObject),
 * debug-build preference overrides and the JSI worker config, then adds native-canvas-only extras
 * from their own configs. The listener list is static, so every instance shares it.
 */
package com.alipay.mobile.canvas.extension;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.app.api.point.app.AppDestroyPoint;
import com.alibaba.ariver.app.api.point.app.AppOnLoadResultPoint;
import com.alibaba.ariver.app.api.point.app.AppResumePoint;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.canvas.tinyapp.TinyAppCanvasManager;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasNebulaExtension implements AppDestroyPoint, AppOnLoadResultPoint, AppResumePoint {

    /**
     * Values of the debug preference strings read by getJsiSwitchDevMode and resetSwitchInDevMode;
     * "0" leaves the decision to remote config.
     */
    public static final String DEVMODE_FORCE_DEFAULT = "0"; // 不强制开关
    public static final String DEVMODE_FORCE_ENABLE = "1"; // 强制开启
    public static final String DEVMODE_FORCE_DISABLE = "2";  // 强制关闭

    /**
     * Mutable result of parseUseNativeCanvasConfig. All flags start false, so with no config,
     * unparsable config, or outside the wallet there is no native or binding canvas, and only the
     * start params can request the plugin.
     */
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    private static class CanvasSwitchObject {
        boolean useNativeCanvas = false;
        boolean shouldLoadPlugin = false;
        /**
         * When true, shouldLoadCanvasPlugin refuses the plugin even if the start params list
         * "canvas".
         */
        boolean loadPluginHitBlacklist = false;
        boolean useBindingCanvas = false;

        /**
         * Debug force-enable; loadPluginHitBlacklist is not cleared, so a blacklisted app still
         * skips the plugin.
         */
        public void setAllEnable() {
            useNativeCanvas = true;
            shouldLoadPlugin = true;
            useBindingCanvas = true;
        }

        /**
         * shouldLoadPlugin and loadPluginHitBlacklist are left as they were, so plugin loading
         * still follows config and start params.
         */
        public void setAllDisable() {
            useNativeCanvas = false;
            useBindingCanvas = false;
        }
    }

    private static final String TAG = "CanvasNebulaExtension";

    /**
     * Copy-on-write, so the loops in onAppDestroy and onAppResume iterate a snapshot and a
     * listener registering during a callback does not disturb them.
     */
    private static final List<IAppLifeCycleListener> sAppLifeCycleListeners = new CopyOnWriteArrayList<IAppLifeCycleListener>();

    public static void registerAppLifeCycleListener(IAppLifeCycleListener listener) {
        // Null and already-present listeners are ignored, so each listener is notified once per
        // event.
        if (listener != null && !sAppLifeCycleListeners.contains(listener)) {
            sAppLifeCycleListeners.add(listener);
        }
    }

    @Override
    public void onInitialized() {
        LogUtils.i("AntCanvas CanvasNebulaExtension onInit:" + this);
    }

    @Override
    public void onFinalized() {
        LogUtils.i("AntCanvas CanvasNebulaExtension onFinalized:" + this);
    }

    @Override
    public void onLoadResult(App app, AppLoadResult result) {
        LogUtils.i("AntCanvas CanvasNebulaExtension onLoadResult:" + this);
        // With no start params nothing is injected and no online host is recorded.
        Bundle startPar = app.getStartParams();
        if (startPar != null) {
            String tinyAppId = app.getAppId();
            OnlineHostMap.putOnlineHost(tinyAppId, startPar.getString("onlineHost"));
            injectCanvasStartParams(startPar, tinyAppId);
        }
    }

    /**
     * 是否需要加载native.canvas插件
     * 未命中黑名单时，开关未要求加载则读取start params 是否有"components"，且包含"canvas"
     */
    private boolean shouldLoadCanvasPlugin(Bundle startPar,  CanvasSwitchObject switchObject) {
        // Priority order: a blacklist veto wins, then a config request, then the "components"
        // start param. A String is matched as a substring, so "canvas,map" gives true. A JSONArray
        // needs an element equal to "canvas". Any other type, including absent, gives false.
        boolean shouldLoadPlugin = false;
        if (switchObject.loadPluginHitBlacklist) {
            return shouldLoadPlugin;
        } else if (switchObject.shouldLoadPlugin) {
            return true;
        }
        // Any exception while reading components leaves the result false.
        try {
            Object components = startPar.get("components");
            LogUtils.e("shouldLoadCanvasPlugin :" + components);
            if (components instanceof String) {
                if (((String) components).contains("canvas")) {
                    shouldLoadPlugin = true;
                }
            } else if (components instanceof JSONArray) {
                if (((JSONArray) components).contains("canvas")) {
                    shouldLoadPlugin = true;
                }
            }
        } catch (Throwable throwable) {
            LogUtils.e("shouldLoadCanvasPlugin e:" + throwable);
        }
        return shouldLoadPlugin;
    }

    /**
     * Native and binding canvas are taken from the switch object only when the JSI V8 worker is in
     * use; otherwise both stay false even if config enabled them, although the plugin may still be
     * added.
     */
    private void injectCanvasStartParams(Bundle startPar, String curAppId) {
        boolean useNativeCanvas = false;
        boolean useBindingCanvas = false;
        CanvasSwitchObject switchObject = null;
        try {
            if (H5Utils.isInWallet()) {
                // The appxNG check feeds the rule that, with the switch on, only appxNG or
                // whitelisted apps get native canvas.
                switchObject = isConfigNativeCanvasEnabled(curAppId, isAppxNG(curAppId, startPar));
                // Must run after config parsing so the debug preference overrides the remote
                // result.
                resetSwitchInDevMode(switchObject);
                if (useJsiV8Worker(curAppId)) {
                    useNativeCanvas = switchObject.useNativeCanvas;
                    useBindingCanvas = switchObject.useBindingCanvas;
                }
            } else {
                // Outside the wallet a default object is used, so only the "components" start
                // param can add the plugin.
                switchObject = new CanvasSwitchObject();
            }
            // Written even when false, so the key always carries an explicit value.
            startPar.putBoolean("hasNativeCanvas", useNativeCanvas); // 是否使用Native.Canvas
            String v8WorkerPlugins = startPar.getString("v8WorkerPlugins", null);
            // Adds the plugin without duplicating it: empty or null becomes "gcanvas_runtime",
            // "foo" becomes "foo,gcanvas_runtime", and a value already containing the name is kept
            // unchanged.
            if (shouldLoadCanvasPlugin(startPar, switchObject)) {
                if (TextUtils.isEmpty(v8WorkerPlugins)) {
                    v8WorkerPlugins = "gcanvas_runtime";
                } else if (!v8WorkerPlugins.contains("gcanvas_runtime")) {
                    v8WorkerPlugins += ",gcanvas_runtime";
                }
                startPar.putString("v8WorkerPlugins", v8WorkerPlugins);
            }
            startPar.putBoolean("useBindingCanvas", useBindingCanvas);
            LogUtils.i(String.format("injectCanvasStartParams:hasNativeCanvas=%s, useBindingCanvas=%s, v8WorkerPlugins=%s", useNativeCanvas, useBindingCanvas, v8WorkerPlugins));
        } catch (Throwable throwable) {
            LogUtils.e("injectCanvasStartParams e:" + throwable);
        }

        // This step and the two below only apply when native canvas is on.
        boolean ucSelfDraw = false;
        if (useNativeCanvas) {
            ucSelfDraw = isConfigNativeCanvasUcSelfDraw(curAppId);
            startPar.putString("canvas.selfdraw", ucSelfDraw ? "1" : "0");
        }

        String ucRenderMode = "";
        if (useNativeCanvas) {
            // Only "1", "2" or "3" are stored, as an int. For example, config
            // {"ucRenderMode":"3","appIds":"a,b"} gives 3 for app "a"; for app "c" the value comes
            // back empty and the key is not set.
            ucRenderMode = parseCanvasSpecificConfigStringValue("tiny_nativeCanvasUcRenderMode", "ucRenderMode", curAppId);
            if (!TextUtils.isEmpty(ucRenderMode) && (TextUtils.equals("2", ucRenderMode)
                    || TextUtils.equals("3", ucRenderMode) || TextUtils.equals("1", ucRenderMode))) {
                startPar.putInt("canvas_uc_render_mode", Integer.parseInt(ucRenderMode));
            }
        }

        boolean gameMode = false;
        if (useNativeCanvas) {
            // Runs after the render-mode step, so game mode overwrites it: render mode "3" plus
            // game mode enabled ends as 2.
            gameMode = parseCanvasSpecificConfig("tiny_nativeCanvasGameMode", "enable", curAppId);
            if (gameMode) {
                startPar.putInt("canvas_uc_render_mode", 2);
            }
        }

        LogUtils.i(String.format("otherStartParams:  ucSelfDraw=%s, ucRenderMode=%s, gameMode=%s", ucSelfDraw, ucRenderMode, gameMode));
    }

    private CanvasSwitchObject isConfigNativeCanvasEnabled(String tinyId, boolean isAppxNG) {
        return parseUseNativeCanvasConfig("ta_nativeCanvas_android", "useNativeCanvas", tinyId, isAppxNG);
    }

    private boolean isConfigNativeCanvasUcSelfDraw(String tinyId) {
        return parseCanvasSpecificConfig("tiny_nativeCanvasSelfDraw", "enable", tinyId);
    }

    /**
     * 读取配置中的字符串值，配置了 appIds 时只对其中的小程序生效，否则返回空串
     */
    private String parseCanvasSpecificConfigStringValue(String configKey, String ucRenderModeKey, String tinyId) {
        // Returns the value only when "appIds" is empty or lists tinyId exactly, with no trimming,
        // so "a, b" does not match "b". Otherwise it returns "".
        String configServiceValue = CanvasConfigService.getConfigServiceValue(configKey);
        String ucRenderModeValue = "";
        if (TextUtils.isEmpty(configServiceValue)) {
            return ucRenderModeValue;
        }
        JSONObject jsonObject = JSON.parseObject(configServiceValue);
        if (jsonObject == null) {
            return ucRenderModeValue;
        }
        // May be null when the key is missing; callers test with TextUtils.isEmpty, which treats
        // null as empty.
        ucRenderModeValue = jsonObject.getString(ucRenderModeKey);
        boolean match = false;
        String appIdsValue = jsonObject.getString("appIds");

        if (!TextUtils.isEmpty(appIdsValue)) {
            String[] appIds = appIdsValue.split(",");
            for (String inId : appIds) {
                if (TextUtils.equals(inId, tinyId)) {
                    match = true;
                    break;
                }
            }
        } else {
            match = true;
        }
        if (!match) {
            ucRenderModeValue = "";
        }
        return ucRenderModeValue;
    }

    /**
     * A global switch with per-app exceptions. When enabled, the blacklist turns it off for listed
     * apps; when disabled or missing, the whitelist turns it on. Example:
     * {"enable":true,"blackList":"x"} is false for x and true for others.
     * {"enable":false,"whiteList":"x"} is true only for x.
     */
    private boolean parseCanvasSpecificConfig(String configKey, String enableSwitch, String tinyId) {
        String configServiceValue = CanvasConfigService.getConfigServiceValue(configKey);
        boolean enableValue = false;
        if (TextUtils.isEmpty(configServiceValue)) {
            return enableValue;
        }
        JSONObject jsonObject = JSON.parseObject(configServiceValue);
        if (jsonObject == null) {
            return enableValue;
        }
        Boolean enable = jsonObject.getBoolean(enableSwitch);
        if (enable != null) {
            enableValue = enable;
        }
        if (enableValue) {
            // 黑名单
            String blackList = jsonObject.getString("blackList");
            if (!TextUtils.isEmpty(blackList)) {
                String[] split = blackList.split(",");
                for (String item : split) {
                    if (TextUtils.equals(item, tinyId)) {
                        return false;
                    }
                }
            }
        } else {
            // 白名单
            String whiteList = jsonObject.getString("whiteList");
            if (!TextUtils.isEmpty(whiteList)) {
                String[] split = whiteList.split(",");
                for (String s : split) {
                    if (TextUtils.equals(s, tinyId)) {
                        return true;
                    }
                }
            }
        }
        return enableValue;
    }

    private boolean useJsiV8Worker(String tinyId) {
        // In debug builds, preference "1" forces true and "0" defers to enableJsiWorker; any other
        // value gives false. In non-debug builds the mode is always "0".
        return (DEVMODE_FORCE_DEFAULT.equalsIgnoreCase(getJsiSwitchDevMode()) && enableJsiWorker(tinyId)) ||
                DEVMODE_FORCE_ENABLE.equalsIgnoreCase(getJsiSwitchDevMode());
    }

    /**
     * Requires "enable" true. The blacklist beats the whitelist, and the whitelist must contain
     * the app or be exactly "*". Example: whiteList "*" with blackList "a" gives false for a and
     * true for others. whiteList "*,b" has two entries, so "*" is no wildcard and only b passes.
     * Errors give false.
     */
    private boolean enableJsiWorker(String appId) {
        try {
            JSONObject jsiWorkerCfg = RVProxy.get(RVConfigService.class).getConfigJSONObject("ta_jsiWorkerCfg");
            TinyLogUtils.d("AntCanvas", "enableJsiWorker: " + jsiWorkerCfg.toJSONString() + ", appId:" + appId);
            if (jsiWorkerCfg != null) {
                final String whiteListValue = H5Utils.getString(jsiWorkerCfg, "whiteList", null);
                final String blackListValue = H5Utils.getString(jsiWorkerCfg, "blackList", null);
                final boolean enable = H5Utils.getBoolean(jsiWorkerCfg, "enable", false);
                if (!enable) {
                    return false;
                }
                ArrayList<String> jsiWorkerBlackList = initJsiWorkerAppList(blackListValue);
                if (jsiWorkerBlackList.contains(appId)) {
                    return false;
                }

                ArrayList<String> jsiWorkerWhiteList = initJsiWorkerAppList(whiteListValue);
                if (jsiWorkerWhiteList.contains(appId)) {
                    return true;
                }
                if (jsiWorkerWhiteList.size() == 1 && "*".equals(jsiWorkerWhiteList.get(0))) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            LogUtils.i("enableJsiWorker error: " + throwable);
        }
        return false;
    }

    private ArrayList<String> initJsiWorkerAppList(String value) {
        // Splits on commas, trims entries and drops empty ones: " a, ,b " becomes [a, b]. Null or
        // empty input gives an empty list.
        ArrayList<String> appList = new ArrayList<String>();
        if (!TextUtils.isEmpty(value)) {
            String[] appIds = value.split(",");
            for (String id : appIds) {
                id = id.trim();
                if (!TextUtils.isEmpty(id)) {
                    appList.add(id);
                }
            }
        }
        return appList;
    }

    private String getJsiSwitchDevMode() {
        // Shared preferences are only consulted in debug builds.
        if (H5Utils.isDebug()) {
            return PreferenceManager.getDefaultSharedPreferences(H5Utils.getContext()).getString("jsi_v8worker_dev_mode_settings", DEVMODE_FORCE_DEFAULT);
        }
        return DEVMODE_FORCE_DEFAULT;
    }

    /**
     * Dev模式，强制设置
     */
    private void resetSwitchInDevMode(CanvasSwitchObject switchObject) {
        // Only in debug builds. The force-enable preference turns on all flags via setAllEnable,
        // "2" turns off the canvas flags via setAllDisable, and other values keep the config
        // result.
        if (H5Utils.isDebug()) {
            String nativeCanvasDevMode = PreferenceManager.getDefaultSharedPreferences(H5Utils.getContext()).getString("native_canvas_dev_mode_setting", DEVMODE_FORCE_DEFAULT);
            TinyLogUtils.d(TAG, "DevMode: " + nativeCanvasDevMode);
            if (DEVMODE_FORCE_ENABLE.endsWith(nativeCanvasDevMode)) {
                switchObject.setAllEnable();
            } else if (DEVMODE_FORCE_DISABLE.equals(nativeCanvasDevMode)) {
                switchObject.setAllDisable();
            }
        }
    }


    /**
     * With the switch on, a blacklisted app loses native canvas and gets a plugin veto. Other apps
     * get native canvas only if appxNG, while whitelisted apps get native canvas and the plugin
     * regardless. With the switch off, whitelisted apps get both, and a blacklist hit then vetoes
     * only the plugin. Example: {"useNativeCanvas":true,"whiteList":"a"} gives a both true, and a
     * non-appxNG app b gets both false.
     */
    private CanvasSwitchObject parseUseNativeCanvasConfig(String configKey, String enableSwitch, String tinyId, boolean isAppxNG) {
        String configServiceValue = CanvasConfigService.getConfigServiceValue(configKey);
        CanvasSwitchObject switchObject = new CanvasSwitchObject();

        if (TextUtils.isEmpty(configServiceValue)) {
            return switchObject;
        }
        JSONObject jsonObject = JSON.parseObject(configServiceValue);
        if (jsonObject == null) {
            return switchObject;
        }
        boolean useNativeCanvas = false;
        boolean shouldLoadPlugin = false;
        boolean loadPluginHitBlacklist = false;
        boolean useBindingCanvas = false;

        Boolean enable = jsonObject.getBoolean(enableSwitch);
        if (enable != null) {
            useNativeCanvas = enable;
        }
        if (useNativeCanvas) {
            // 黑名单
            String blackList = jsonObject.getString("blackList");
            if (!TextUtils.isEmpty(blackList)) {
                String[] split = blackList.split(",");
                for (String id : split) {
                    if (TextUtils.equals(id, tinyId)) {
                        useNativeCanvas = false;
                        loadPluginHitBlacklist = true;
                        break;
                    }
                }
            }
            // A non-whitelisted appxNG app gets native canvas but shouldLoadPlugin stays false,
            // leaving the plugin to the "components" start param.
            if (useNativeCanvas) {
                // 开关开启后，默认只有 appxNG 生效
                useNativeCanvas = isAppxNG;
                // 白名单
                String whiteList = jsonObject.getString("whiteList");
                if (!TextUtils.isEmpty(whiteList)) {
                    String[] split = whiteList.split(",");
                    for (String id : split) {
                        if (TextUtils.equals(id, tinyId)) {
                            shouldLoadPlugin = useNativeCanvas = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // 白名单
            String whiteList = jsonObject.getString("whiteList");
            if (!TextUtils.isEmpty(whiteList)) {
                String[] split = whiteList.split(",");
                for (String id : split) {
                    if (TextUtils.equals(id, tinyId)) {
                        shouldLoadPlugin = useNativeCanvas = true;
                        break;
                    }
                }
            }
            if (shouldLoadPlugin) {
                String blackList = jsonObject.getString("blackList");
                if (!TextUtils.isEmpty(blackList)) {
                    String[] split = blackList.split(",");
                    for (String id : split) {
                        if (TextUtils.equals(id, tinyId)) {
                            shouldLoadPlugin = false;
                            loadPluginHitBlacklist = true;
                            break;
                        }
                    }
                }
            }
        }

        // 配置 shouldLoadPlugin 为 "false" 时，不加载 native.canvas 插件
        if (!loadPluginHitBlacklist) {
            // Compared as a string, so only a value whose string form is exactly "false" sets the
            // veto; it is skipped when a blacklist already set it.
            if ("false".equals(jsonObject.getString("shouldLoadPlugin"))) {
                shouldLoadPlugin = false;
                loadPluginHitBlacklist = true;
            }
        }

        // 是否开启绑定canvas对象的能力，可配置 appId 列表或 all
        String bindingCanvas = jsonObject.getString("useBindingCanvas");
        if (!TextUtils.isEmpty(bindingCanvas)) {
            // Any value containing "all" enables binding canvas for every app; otherwise it is an
            // exact comma-separated id match.
            if (bindingCanvas.contains("all")) {
                useBindingCanvas = true;
            } else {
                String[] split = bindingCanvas.split(",");
                for (String id : split) {
                    if (TextUtils.equals(id, tinyId)) {
                        useBindingCanvas = true;
                        break;
                    }
                }
            }
        }

        // Fields are copied only at the end, so the early returns above hand back the all-false
        // default.
        switchObject.useNativeCanvas = useNativeCanvas;
        switchObject.shouldLoadPlugin = shouldLoadPlugin;
        switchObject.loadPluginHitBlacklist = loadPluginHitBlacklist;
        switchObject.useBindingCanvas = useBindingCanvas;
        return switchObject;
    }

    /**
     * An app counts as appxNG if any of the three keys is present, whatever its value; an
     * exception gives false.
     */
    private static boolean isAppxNG(String tinyId, Bundle startPar) {
        boolean isAppxNG = false;
        try {
            if (startPar.containsKey("appxRouteFramework") ||
                    startPar.containsKey("appxRouteBizPrefix") ||
                    startPar.containsKey("appxRuntimeRequired")) {
                isAppxNG = true;
            }
            TinyLogUtils.i(tinyId + " isAppxNG: " + isAppxNG);
        } catch (Exception e) {
            TinyLogUtils.e("isAppxNG..e: " + e.getMessage());
        }
        return isAppxNG;
    }

    @Override
    public void onAppDestroy(App app) {
        // Only NebulaApp instances have canvas state to release, keyed by session id (getId) and
        // app id. Listeners are then notified for every app type.
        if (app instanceof NebulaApp) {
            String sessionId = ((NebulaApp) app).getId();
            TinyCanvasIsolateManager.getInstance().removeCanvasIsolate(sessionId);
            String tinyId = ((NebulaApp) app).getAppId();
            TinyAppCanvasManager.getInstance().appDestroy(tinyId, sessionId);
            RenderStateInfo.onAppDestroy(tinyId);
        }
        for (IAppLifeCycleListener listener : sAppLifeCycleListeners) {
            listener.onAppDestroy(app);
        }
    }

    @Override
    public void onAppResume(App app) {
        // Canvas resume is keyed by session id only, unlike destroy, which also passes the app id;
        // listeners are notified afterwards for any app.
        if (app instanceof NebulaApp) {
            String sessionId = ((NebulaApp) app).getId();
            TinyAppCanvasManager.getInstance().appResume(sessionId);
        }
        for (IAppLifeCycleListener listener : sAppLifeCycleListeners) {
            listener.onAppResume(app);
        }
    }
}
