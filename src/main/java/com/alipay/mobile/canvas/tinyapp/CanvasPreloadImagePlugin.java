/*
 * Bridges two JS actions from an H5 page into the canvas engine: image preloading and custom font
 * loading. For either action, onActionCalled first boots the canvas engine for the page's app and
 * then hands off to the matching handler. Image preloading filters the URL list, sets up the
 * isolate for the app and session, and passes the batch to the isolate manager's loader, whose
 * callback turns the results into JSON and replies. Font loading downloads the source, loads it
 * into the isolate under the family name, and caches a per-session key so a repeat request is
 * answered at once. The sessionId field is shared: each preload overwrites it, while font loading
 * fills it only when it is still null.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.image.BatchImageLoader;
import com.alipay.mobile.tinycanvas.image.TinyImageBatchLoadParams;
import com.alipay.mobile.tinycanvas.image.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.FontFaceDownloader;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasPreloadImagePlugin extends BaseH5Plugin {
    /**
     * Bridge action that preloads images for the canvas
     * */
    private static final String ACTION_PRELOAD_IMAGE = "preloadCanvasImage";

    /**
     * Bridge action that loads a custom font face
     * */
    private static final String ACTION_LOAD_FONT_FACE = "loadCanvasFontFace";
    /**
     * sessionId is rewritten by every image preload, and font loading writes it only when it is
     * null, so font loads made after a preload use that preload's session; appId is written only
     * by image preloading.
     */
    private String sessionId;
    private String appId;

    /**
     * When this is set, each method below first offers its call to PatchProxy under its own string
     * index; if the proxy reports the call as supported, its result is returned and the method
     * body is skipped.
     */
    public static ChangeQuickRedirect patchRedirect;
    /**
     * Whether custom font face loading is enabled; can be switched off by config
     */
    private boolean enableLoadFontFace = true;

    /**
     * The config value is read once, in the constructor, and only the exact string "true" turns
     * font loading off; null or any other value leaves it on, so a config change reaches only
     * plugin instances created after it.
     */
    public CanvasPreloadImagePlugin() {
        TinyLogUtils.d("CanvasPreloadImagePlugin", "init");
        String value = CanvasConfigService.getConfigServiceValue("tiny_closeLoadCanvasFontFace");
        if (value != null && value.equals("true")) {
            enableLoadFontFace = false;
        }
    }

    /**
     * Returns true for every action, including unknown ones. For both known actions the engine
     * boot runs before the handler.
     */
    @Override
    protected boolean onActionCalled(String action, H5Event event, H5BridgeContext bridgeContext, Bundle param) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{action, event, bridgeContext, param,
                    String.class, H5Event.class, H5BridgeContext.class, Bundle.class, boolean.class}, this, patchRedirect, "5");
            if (proxy.isSupported) {
                return (Boolean) proxy.result;
            }
        }

        H5Page h5Page = event.getH5page();
        String appId = TinyCanvasUtil.getAppIdOfH5Page(h5Page);
        if (TextUtils.equals(action, ACTION_PRELOAD_IMAGE)) {
            performLoadAntGfx(appId);
            onPreloadImage(event, bridgeContext);
        } else if (TextUtils.equals(action, ACTION_LOAD_FONT_FACE)) {
            performLoadAntGfx(appId);
            onLoadFontFace(event, bridgeContext);
        }
        return true;
    }

    /**
     * Shared by both actions, so each bridge call asks the booter to initialise this app's engine
     * before any image or font work starts.
     */
    private void performLoadAntGfx(String appId) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(appId, this, patchRedirect, "9", String.class, void.class);
            if (proxy.isSupported) {
                return;
            }
        }

        // boot the canvas engine for this app if not done yet
        CanvasBooter.initIfNot(appId);
    }

    /**
     * Only logs and defers to the base class; the cached font keys and shared fields are not
     * cleared here.
     */
    @Override
    public void onRelease() {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, patchRedirect, "8", void.class);
            if (proxy.isSupported) {
                return;
            }
        }

        TinyLogUtils.i("preloadCanvasImagePlugin onRelease");
        super.onRelease();
    }

    /**
     * Replies in one of three ways: data "" at once for no URLs, an INVALID_PARAM error if
     * anything throws, or, later, the JSON result list from the loader's callback.
     */
    private void onPreloadImage(H5Event event, final H5BridgeContext bridgeContext) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ event, bridgeContext,
                    H5Event.class, H5BridgeContext.class, void.class }, this, patchRedirect, "7");
            if (proxy.isSupported) {
                return;
            }
        }

        try {
            JSONObject param = event.getParam();
            TinyLogUtils.i("onPreloadImage:" + param);

            H5Page h5Page = event.getH5page();
            // These writes to shared fields also decide the session that later font loads on this
            // plugin will use.
            appId = TinyCanvasUtil.getAppIdOfH5Page(h5Page);
            sessionId = TinyCanvasUtil.getTinyAppSessionId(h5Page);

            final JSONArray urls = param.getJSONArray("urls");

            // Missing or empty urls reply with data as an empty string, not an empty array, and
            // neither the isolate nor the loader is touched.
            if (urls == null || urls.size() <= 0) {
                JSONObject returnResult = new JSONObject();
                returnResult.put("data", "");
                bridgeContext.sendBridgeResult(returnResult);
                return;
            }

            TinyLogUtils.i("onPreloadImage sessionId=" + sessionId);

            H5Utils.getString(h5Page.getParams(), "url");
            H5Utils.getString(h5Page.getParams(), "version");

            // collect the non-empty image urls
            List<String> imagesUrl = new ArrayList<>();
            // Example: urls ["a.png", "", null, "b.png"] gives ["a.png", "b.png"], because
            // getString returns null for the null element and TextUtils.isEmpty treats null and ""
            // alike. A list holding only empty items still goes on to the loader, with an empty
            // list.
            for (int i=0;i<urls.size();i++) {
                String item = urls.getString(i);
                if (!TextUtils.isEmpty(item)) {
                    imagesUrl.add(item);
                }
            }

            // The isolate for this app and session is set up before the loader is fetched from the
            // isolate manager.
            TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(appId, sessionId);

            // The third argument becomes extParams, which starts empty and receives only the page
            // below.
            TinyImageBatchLoadParams params = new TinyImageBatchLoadParams(sessionId, imagesUrl, new HashMap<>());
            // pass the page along to the loader
            params.extParams.put("h5Page", h5Page);

            // load all images and report the results back to JS
            BatchImageLoader batchImageLoader = TinyCanvasIsolateManager.getInstance().getBatchImageLoader();
            batchImageLoader.batchLoadImage(params, new BatchImageLoader.ImageBatchLoadCallback() {
                public static ChangeQuickRedirect patchRedirect;
                // This callback is the only place a successful preload replies, so JS hears back
                // only once the loader calls onLoadComplete.
                @Override
                public void onLoadComplete(List<TinyImageLoadResult> imageLoadResults) {
                    if (patchRedirect != null) {
                        PatchProxyResult proxy = PatchProxy.proxy(imageLoadResults, this, patchRedirect, "1", List.class, void.class);
                        if (proxy.isSupported) {
                            return;
                        }
                    }

                    JSONObject returnResult = new JSONObject();
                    returnResult.put("data", imageLoadResultToJsBridgeList(imageLoadResults));
                    TinyLogUtils.i("onPreloadImageComplete:" + returnResult.toJSONString());
                    bridgeContext.sendBridgeResult(returnResult);
                }
            });
        } catch (Exception e) {
            TinyLogUtils.e("AntCanvas:Tiny", e);
            // Missing params or a failing page lookup still get a reply.
            bridgeContext.sendError(event, H5Event.Error.INVALID_PARAM);
        }
    }

    /**
     * Converts the image load results into the JSON list returned over the JS bridge
     * */
    private JSONArray imageLoadResultToJsBridgeList(List<TinyImageLoadResult> imageLoadResults) {
        // Maps each result, in order, to an object with id, width, height and url, where url is
        // taken from the result's path field; an empty list gives an empty array.
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(imageLoadResults, this, patchRedirect, "4", List.class, JSONArray.class);
            if (proxy.isSupported) {
                return (JSONArray) proxy.result;
            }
        }

        JSONArray jsonArray = new JSONArray();
        for (int i = 0;i<imageLoadResults.size();i++) {
            TinyImageLoadResult resultItem = imageLoadResults.get(i);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", resultItem.id);
            jsonItem.put("width", resultItem.width);
            jsonItem.put("height", resultItem.height);
            jsonItem.put("url", resultItem.path);
            jsonArray.add(jsonItem);
        }
        return jsonArray;
    }

    /**
     * Every outcome goes through sendBridgeResult, not sendError: 0 under "success" on success, or
     * a numeric "error" code with a message, namely 10 when disabled, 20 for missing params, 30
     * for a failed download, 40 when loading fails and 50 for an exception.
     */
    private void onLoadFontFace(H5Event event, final H5BridgeContext bridgeContext) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ event, bridgeContext,
                    H5Event.class, H5BridgeContext.class, void.class }, this, patchRedirect, "6");
            if (proxy.isSupported) {
                return;
            }
        }

        try {
            // The switch is checked before the params are read, so even a malformed request gets
            // code 10 while font loading is off.
            if (!enableLoadFontFace) {
                JSONObject returnResult = new JSONObject();
                returnResult.put("error", 10);
                returnResult.put("errorMessage", "\u81ea\u5b9a\u4e49\u5b57\u4f53\u529f\u80fd\u4e0d\u53ef\u7528");
                bridgeContext.sendBridgeResult(returnResult);
                return;
            }

            JSONObject param = event.getParam();
            TinyLogUtils.i("onLoadFontFace:" + param);

            H5Page h5Page = event.getH5page();
            final String appId = TinyCanvasUtil.getAppIdOfH5Page(h5Page);
            // A session set earlier by an image preload is kept here, not replaced with this
            // page's session.
            if (sessionId == null) {
                sessionId = TinyCanvasUtil.getTinyAppSessionId(h5Page);
            }

            final String source = param.getString("source");
            final String familyAlias = param.getString("family");
            // Both fields are needed, since the source is downloaded and the family is the name
            // the font is registered under.
            if (TextUtils.isEmpty(source) || TextUtils.isEmpty(familyAlias)) {
                JSONObject returnResult = new JSONObject();
                returnResult.put("error", 20);
                returnResult.put("errorMessage", "source or family is null");
                bridgeContext.sendBridgeResult(returnResult);
                return;
            }

            // Cache key joins the isolate's session, family and source, so one file loaded under two
            // family names is downloaded once per name, and again for each new session. Example:
            // session "s1", family "A" with source "x.ttf" gives "s1_A_x.ttf".
            String loadFontUniqueKey = sessionId + "_" + familyAlias + "_" + source;
            // A key already cached means this font loaded into this isolate before, so success is
            // returned at once with no new download.
            if (!TextUtils.isEmpty(FontFaceDownloader.loadSucceedFontMap.get(loadFontUniqueKey))) {
                JSONObject returnResult = new JSONObject();
                returnResult.put("success", 0);
                bridgeContext.sendBridgeResult(returnResult);
                return;
            }

            // The download completes asynchronously, and the reply is built only in this callback.
            FontFaceDownloader.downloadFontFace(h5Page, source, new FontFaceDownloader.Callback() {
                public static ChangeQuickRedirect patchRedirect;
                @Override
                public void onComplete(JSONObject downloadResult) {
                    if (patchRedirect != null) {
                        PatchProxyResult proxy = PatchProxy.proxy(downloadResult, this, patchRedirect, "1", JSONObject.class, void.class);
                        if (proxy.isSupported) {
                            return;
                        }
                    }

                    // A null result or one without tempFilePath counts as a failed download: code
                    // 30 is sent and a font error is traced along with the source.
                    if (downloadResult == null || !downloadResult.containsKey("tempFilePath")) {
                        JSONObject returnResult = new JSONObject();
                        returnResult.put("error", 30);
                        returnResult.put("errorMessage", "\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
                        RenderErrorEvent.traceErrorEvent(appId, RenderErrorEvent.FONT_USE_ERROR, "font load error", source);
                        bridgeContext.sendBridgeResult(returnResult);
                        return;
                    }

                    String tempFilePath = downloadResult.getString("tempFilePath");
                    // Reads the sessionId field when the callback runs, not when the request was
                    // made, and loads the downloaded file into that isolate under the family
                    // alias.
                    boolean loadResult = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(appId, sessionId)
                            .loadFontFace(familyAlias, tempFilePath);
                    JSONObject returnResult = new JSONObject();
                    if (loadResult) {
                        returnResult.put("success", 0);
                        // Only successes are cached, so after code 30 or 40 the next identical
                        // request downloads again.
                        FontFaceDownloader.loadSucceedFontMap.put(loadFontUniqueKey, tempFilePath);
                    } else {
                        returnResult.put("error", 40);
                        returnResult.put("errorMessage", "\u6587\u4ef6\u89e3\u6790\u5931\u8d25");
                        RenderErrorEvent.traceErrorEvent(appId, RenderErrorEvent.FONT_USE_ERROR, "font parse error");
                    }
                    bridgeContext.sendBridgeResult(returnResult);
                }
            });
        } catch (Exception e) {
            // Catches exceptions from the synchronous part, such as a null param object, and
            // replies with code 50 plus a traced font error.
            JSONObject returnResult = new JSONObject();
            returnResult.put("error", 50);
            returnResult.put("errorMessage", "\u6587\u4ef6\u89e3\u6790\u5931\u8d25");
            TinyLogUtils.e("AntCanvas:Tiny", e.toString());
            RenderErrorEvent.traceErrorEvent(appId, RenderErrorEvent.FONT_USE_ERROR, "font use exception");
            bridgeContext.sendBridgeResult(returnResult);
        }
    }

    /**
     * Both action names are registered, so onActionCalled only needs to tell these two apart.
     */
    @Override
    protected String[] registerAction() {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, patchRedirect, "10", String[].class);
            if (proxy.isSupported) {
                return (String[]) proxy.result;
            }
        }

        return new String[]{ACTION_PRELOAD_IMAGE, ACTION_LOAD_FONT_FACE};
    }
}
