/*
 * Builds CanvasOptions for tiny-app canvases and creates TinyCanvasElement instances, with one
 * manager per TinyCanvasIsolate, looked up by worker name. The public static createCanvasElement
 * finds the isolate, attaches a manager to it on first use, and hands off to
 * tryCreateCanvasElement. A null options argument marks a stub request: a 1x1 element is built
 * with default options, returned, and also parked in the manager's map. The next request with the
 * same canvasId takes that element out of the map. Feature switches are read per appId, falling
 * back to the given defaults.
 */
package com.alipay.mobile.tinycanvas;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.CanvasOptions;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.config.CanvasFeatureConfigItem;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidgetParams;

import java.util.HashMap;
import java.util.Map;

/**
 * Canvas element 管理类，负责创建与缓存 canvas element
 *
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasElementManager {
    /**
     * When non-null, each method except the constructor first offers its call to PatchProxy with
     * this redirect and a per-method string id. A supported result is returned in place of the
     * method body.
     */
    public static ChangeQuickRedirect 支;

    /**
     * Guards mCanvasElementMap. tryCreateCanvasElement does its whole lookup-or-create under this
     * lock, so two requests for one canvasId cannot both miss the cache.
     */
    private final Object mMutex = new Object();
    /**
     * Stub elements keyed by canvasId, waiting to be claimed. An entry is removed when taken, so a
     * cached element is returned at most twice: once when it is created and once on the next
     * lookup.
     */
    private final Map<String, TinyCanvasElement> mCanvasElementMap = new HashMap<>();

    /**
     * Joins the three parts with commas, putting a fixed placeholder in place of each null or
     * empty part; e.g. ("a1", "", "c1") gives "a1,TinyPathPath,c1". Commas inside a part are kept
     * as they are.
     */
    public static String buildCanvasBizId(String appId, String pagePath, String canvasId) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{appId, pagePath, canvasId,
                    String.class, String.class, String.class, String.class}, null, redirect, "1");
            if (result.isSupported) {
                return (String) result.result;
            }
        }
        return TextUtils.join(",", new String[]{
                TextUtils.isEmpty(appId) ? "TinyAppId" : appId,
                TextUtils.isEmpty(pagePath) ? "TinyPathPath" : pagePath,
                TextUtils.isEmpty(canvasId) ? "CanvasId" : canvasId
        });
    }

    /**
     * Fills a CanvasOptions with identity fields (biz type, bizId, canvasId, JSON extraInfo), size
     * and offscreen flag from params, device density, and per-app feature switches. Canvas reuse
     * and isolate auto-destroy are always off.
     */
    public static CanvasOptions buildCanvasOpt(TinyCanvasIsolate canvasIsolate, String canvasId, boolean enableOffscreenSurface, boolean notifySurfaceUpdate,
                                               String pagePath, String domId, String canvasIdPrefix, TinyCanvasWidgetParams params) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{canvasIsolate, canvasId, enableOffscreenSurface, notifySurfaceUpdate,
                    pagePath, domId, canvasIdPrefix, params,
                    TinyCanvasIsolate.class, String.class, boolean.class, boolean.class,
                    String.class, String.class, String.class, TinyCanvasWidgetParams.class, CanvasOptions.class}, null, redirect, "2");
            if (result.isSupported) {
                return (CanvasOptions) result.result;
            }
        }
        String appId = canvasIsolate.getAppId();
        Context context = H5Utils.getContext();

        // The same bizId goes into canvasBizId and into extraInfo, so both carry the same
        // placeholder substitutions.
        String bizId = buildCanvasBizId(appId, pagePath, canvasId);
        String extraInfo = createCanvasExtraInfo(bizId, params.getCanvasWidth(), params.getCanvasHeight(), appId, pagePath, domId);

        CanvasOptions opt = new CanvasOptions();
        opt.canvasBiz.canvasBizType = "tinycanvas";
        opt.canvasBiz.canvasBizId = bizId;
        if (canvasIsolate != null) {
            opt.canvasIsolate = canvasIsolate;
        }
        opt.canvasId = canvasId;
        opt.extraInfo = extraInfo;

        opt.asyncRender = false; // fixed values

        opt.offscreen = params.isOffscreen();

        opt.canvasWidth = params.getCanvasWidth();
        opt.canvasHeight = params.getCanvasHeight();
        opt.canvasIdPrefix = canvasIdPrefix;
        opt.notifySurfaceUpdate = notifySurfaceUpdate;
        // The background colour is converted and set only when surface updates are notified;
        // otherwise that field is left untouched.
        if (notifySurfaceUpdate) {
            opt.backgroundColor = TinyCanvasUtil.convertColor(params.getBackgroundColor(), true);
        }
        opt.devicePixelRatio = CanvasUtil.queryDeviceDensity(context);
        opt.renderScene = "web";
        // Each switch is resolved for this appId, with the second argument used when no config
        // item parses.
        opt.preserveBackBuffer = getCanvasFeatureConfig("tiny_native_canvas_perservebackbuffer", false, appId);
        opt.enableMsaa = getCanvasFeatureConfig("native_canvas_msaa", true, appId);
        opt.enableTextureViewCanvasUpdate = getCanvasFeatureConfig("tiny_nativeCanvasCustomTextureviewUpdate", false, appId);
        opt.postInvalidateAfterLayerUpdate = getCanvasFeatureConfig("tiny_nativeCanvasPostUpdateUc", true, appId);
        opt.syncCanvasFrameVsync = getCanvasFeatureConfig("native_canvas_sync_canvas_frame_vsync", true, appId);
        opt.gameMode = getCanvasFeatureConfig("tiny_nativeCanvasGameMode", false, appId);
        opt.enableCanvasReuse = false;
        opt.autoDestroyIsolate = false;
        opt.instructionReplay = CanvasConfigService.enableInstructionReplay(appId);
        opt.enableOffscreenSurface = enableOffscreenSurface;
        return opt;
    }

    /**
     * Parses the item for key and asks it whether appId is enabled. defValue is returned only when
     * parsing yields null, not when an item exists but excludes the app.
     */
    public static boolean getCanvasFeatureConfig(String key, boolean defValue, String appId) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{key, defValue, appId,
                    String.class, boolean.class, String.class, boolean.class}, null, redirect, "6");
            if (result.isSupported) {
                return (Boolean) result.result;
            }
        }
        CanvasFeatureConfigItem item = CanvasConfigService.parseFeatureConfig(key, defValue);
        return item != null ? item.isEnabled(appId) : defValue;
    }

    /**
     * Puts seven fields into a map and serialises it with fastjson. Width and height are stored as
     * strings via String.valueOf, so 300f becomes "300.0". If serialisation throws, a warning is
     * logged and the empty string is returned.
     */
    public static String createCanvasExtraInfo(String bizId, float width, float height,
                                               String appId, String pagePath, String canvasDomId) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{bizId, width, height, appId, pagePath, canvasDomId,
                    String.class, float.class, float.class, String.class, String.class, String.class, String.class}, null, redirect, "5");
            if (result.isSupported) {
                return (String) result.result;
            }
        }
        String extraInfo = "";
        try {
            Map<String, String> extraInfoMap = new HashMap<>();
            extraInfoMap.put("appId", appId);
            extraInfoMap.put("canvasBizType", "tinycanvas");
            extraInfoMap.put("canvasBizId", bizId);
            extraInfoMap.put("width", String.valueOf(width));
            extraInfoMap.put("height", String.valueOf(height));
            extraInfoMap.put("pagePath", pagePath);
            extraInfoMap.put("canvasDomId", canvasDomId);
            extraInfo = JSONObject.toJSONString(extraInfoMap);
        } catch (Exception e) {
            TinyLogUtils.w("AntCanvas:Tiny", e);
        }
        return extraInfo;
    }

    /**
     * Instances are made only inside createCanvasElement and stored on the isolate.
     */
    private TinyCanvasElementManager() {

    }

    /**
     * Returns null when no isolate is registered for worker. A null opt is a request without its
     * own options and is refused when tiny_canvasOffscreenSurface is off for the app. Otherwise
     * the isolate's manager does the lookup-or-create.
     */
    public static TinyCanvasElement createCanvasElement(String worker, String canvasId, CanvasOptions opt) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{worker, canvasId, opt,
                    String.class, String.class, CanvasOptions.class, TinyCanvasElement.class}, null, redirect, "4");
            if (result.isSupported) {
                return (TinyCanvasElement) result.result;
            }
        }
        TinyCanvasElement canvasElement = null;
        TinyCanvasIsolate canvasIsolate = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(worker);
        if (null != canvasIsolate) {
            String appId = canvasIsolate.getAppId();
            if (opt == null) {
                // 从 worker 中创建的 canvasElement 当 canvasOffscreenSurface 关闭的时候不创建
                boolean canvasOffscreenSurface = TinyCanvasElementManager.getCanvasFeatureConfig("tiny_canvasOffscreenSurface", true, appId);
                TinyLogUtils.i("createCanvasElement from worker enable: " + canvasOffscreenSurface + " " + appId);
                if (!canvasOffscreenSurface) {
                    return null;
                }
            }
            TinyCanvasElementManager canvasElementMgr = canvasIsolate.getCanvasElementMgr();
            if (canvasElementMgr == null) {
                canvasElementMgr = new TinyCanvasElementManager();
                canvasIsolate.setCanvasElementMgr(canvasElementMgr);
            }
            canvasElement = canvasElementMgr.tryCreateCanvasElement(canvasIsolate, canvasId, opt);
        }
        return canvasElement;
    }

    /**
     * Constructs the element directly, passing enableCache through to TinyCanvasElement.
     */
    private static TinyCanvasElement createCanvasElement(Context context, CanvasOptions opt, boolean enableCache) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{context, opt, enableCache,
                    Context.class, CanvasOptions.class, boolean.class, TinyCanvasElement.class}, null, redirect, "3");
            if (result.isSupported) {
                return (TinyCanvasElement) result.result;
            }
        }
        return new TinyCanvasElement(context, opt, enableCache);
    }

    /**
     * With a caller opt, a new element is built uncached and nothing is stored. With a null opt, a
     * 1x1 non-offscreen stub is built with offscreen surface on, no surface-update notice, and a
     * placeholder page path and prefix. The stub is cached and also returned. Any exception is
     * logged and yields null.
     */
    private TinyCanvasElement tryCreateCanvasElement(TinyCanvasIsolate canvasIsolate, String canvasId, CanvasOptions opt) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{canvasIsolate, canvasId, opt,
                    TinyCanvasIsolate.class, String.class, CanvasOptions.class, TinyCanvasElement.class}, this, redirect, "7");
            if (result.isSupported) {
                return (TinyCanvasElement) result.result;
            }
        }
        TinyCanvasElement canvasElement = null;
        synchronized (mMutex) {
            try {
                // A hit ignores the caller's opt and returns the stub as it was built, 1x1 size
                // included.
                if (mCanvasElementMap.containsKey(canvasId)) {
                    // cached
                    canvasElement = mCanvasElementMap.get(canvasId);
                    mCanvasElementMap.remove(canvasId);
                } else {
                    Context context = H5Utils.getContext();

                    boolean enableCache = false;
                    if (opt == null) {
                        enableCache = true;
                        TinyCanvasWidgetParams params = new TinyCanvasWidgetParams();
                        // opt null means stub
                        params.setCanvasWidth(1);
                        params.setCanvasHeight(1);
                        params.setOffscreen(false);
                        // domId is the text after the first underscore; e.g. "12_canvas1" gives
                        // "canvas1". With no underscore, indexOf returns -1 and substring(0) keeps
                        // the whole id. A null canvasId throws here and ends in the catch,
                        // returning null.
                        String domId = canvasId.substring(canvasId.indexOf("_") + 1);
                        opt = buildCanvasOpt(canvasIsolate, canvasId, true, false,
                                "[PagePathStub]",
                                domId,
                                "null",
                                params);
                    }
                    canvasElement = createCanvasElement(context, opt, enableCache);
                    // Only stubs are stored, so a later request with the same canvasId gets this
                    // stub instead of a new element.
                    if (enableCache) {
                        mCanvasElementMap.put(canvasId, canvasElement);
                    }
                }
            } catch (Exception e) {
                LogUtils.e("tryCreateCanvasElement..e:" + e.getMessage());
                canvasElement = null;
            }
        }
        return canvasElement;
    }
}
