/*
 * Embeds a canvas view in an H5 page. onCreate first builds a TinyAppEnv from the page's session,
 * app id, path and web view id. It then creates an EmbedCanvas with that env and a WebJsChannel,
 * and starts preloading the app's configured fonts. The later container callbacks for views,
 * render data, attachment, snapshots, surfaces and web view teardown mostly forward to that
 * EmbedCanvas, so they rely on onCreate having run. Each font download is keyed by session, family
 * and source and loaded into the canvas isolate for the app and session. Successful loads go into
 * the static FontFaceDownloader.loadSucceedFontMap, which every controller shares.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.view.H5BaseEmbedView;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.FontFaceDownloader;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.trace.perform.PerformanceEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.view.EmbedCanvas;

import java.util.HashMap;
import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasEmbedViewController extends H5BaseEmbedView {
    /**
     * Static hook. While it is null, each method runs its own body; otherwise PatchProxy can
     * answer the call instead.
     */
    public static ChangeQuickRedirect patchRedirect;
    /**
     * Set only in onCreate. The forwarding methods use it with no null check, so they need
     * onCreate to have completed first.
     */
    private EmbedCanvas embedCanvas;
    /**
     * Built by initTinyEnvData. getAppId falls back to a placeholder while it is null, but
     * initCanvasFontFamily reads it directly.
     */
    private TinyAppEnv tinyAppEnv;

    public void onCreate(Context context, H5Page h5Page) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{context, h5Page, Context.class, H5Page.class, void.class}, this, patchRedirect, "10").isSupported) {
            // Base class setup comes first. The later steps read the page through the inherited
            // mH5Page, except the booter call, which uses the h5Page argument.
            super.onCreate(context, h5Page);
            TinyLogUtils.logLifeCycle(String.format("CanvasEmbedView onCreated %s", new Object[]{Integer.valueOf(hashCode())}));
            // Runs on every creation with the app id taken from the page.
            CanvasBooter.initIfNot(TinyCanvasUtil.getAppIdOfH5Page(h5Page));
            // The env must exist before EmbedCanvas is built, because the same object goes into
            // controllerParams. It must also exist before font preloading, which reads its session
            // id.
            initTinyEnvData();
            Map<String, Object> controllerParams = new HashMap<>();
            controllerParams.put("tinyAppEnv", this.tinyAppEnv);
            // Each controller gets its own channel bound to its page.
            controllerParams.put("tinyJsChannel", new WebJsChannel(this.mH5Page));
            this.embedCanvas = new EmbedCanvas(context, controllerParams);
            // Runs last because it needs both the app id and the session id from the finished env.
            initCanvasFontFamily();
        }
    }

    public View getView(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, View.class}, this, patchRedirect, "6");
            if (proxyResult.isSupported) {
                return (View) proxyResult.result;
            }
        }
        // The fixed keys go in first and then every params entry is copied over them, so a params
        // key named width, height or viewId replaces the given value. For example, width 300 with
        // params {width: "50%"} ends up as the String "50%". params must be non-null.
        Map<String, Object> viewParams = new HashMap<>();
        viewParams.put("width", Integer.valueOf(width));
        viewParams.put("height", Integer.valueOf(height));
        // The view id comes from containerId; domId is not passed on here.
        viewParams.put("viewId", containerId);
        for (String key : params.keySet()) {
            viewParams.put(key, params.get(key));
        }
        return this.embedCanvas.getView(viewParams);
    }

    public void onReceivedMessage(String action, JSONObject data, H5BridgeContext bridgeContext) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{action, data, bridgeContext, String.class, JSONObject.class, H5BridgeContext.class, void.class}, this, patchRedirect, "16").isSupported) {
            TinyLogUtils.e("CanvasEmbedViewController", "onReceivedMessage");
        }
    }

    public void onReceivedRender(JSONObject data, H5BridgeContext bridgeContext) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{data, bridgeContext, JSONObject.class, H5BridgeContext.class, void.class}, this, patchRedirect, "17").isSupported) {
            this.embedCanvas.onReceivedRender(data, bridgeContext);
            // The render-ready mark is taken after EmbedCanvas has handled the data. It uses
            // elapsedRealtime and is tagged with getAppId, which gives the placeholder if the env
            // is missing.
            PerformanceEvent.stub(getAppId(), "Attr_NB_RENDER_READY", SystemClock.elapsedRealtime());
        }
    }

    public void onEmbedViewAttachedToWebView(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, void.class}, this, patchRedirect, "11").isSupported) {
            this.embedCanvas.onEmbedViewAttachedToWebView(width, height, containerId, domId, params);
        }
    }

    public void onEmbedViewDestory(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, void.class}, this, patchRedirect, "12").isSupported;
        }
    }

    public void onEmbedViewDetachedFromWebView(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, void.class}, this, patchRedirect, "13").isSupported;
        }
    }

    public void onEmbedViewParamChanged(int width, int height, String containerId, String domId, Map<String, String> params, String[] changedKeys, String[] changedValues) {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, changedKeys, changedValues, int.class, int.class, String.class, String.class, Map.class, String[].class, String[].class, void.class}, this, patchRedirect, "14").isSupported;
        }
    }

    public void onEmbedViewVisibilityChanged(int width, int height, String containerId, String domId, Map<String, String> params, int visibility) {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, visibility, int.class, int.class, String.class, String.class, Map.class, int.class, void.class}, this, patchRedirect, "15").isSupported;
        }
    }

    public Bitmap getSnapshot(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, Bitmap.class}, this, patchRedirect, "4");
            if (proxyResult.isSupported) {
                return (Bitmap) proxyResult.result;
            }
        }
        innerLog("getSnapshot");
        // All arguments pass straight through; this class adds only the log line.
        return this.embedCanvas.getSnapshot(width, height, containerId, domId, params);
    }

    public View getSpecialRestoreView(int width, int height, String containerId, String domId, Map<String, String> params) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{width, height, containerId, domId, params, int.class, int.class, String.class, String.class, Map.class, View.class}, this, patchRedirect, "5");
            if (proxyResult.isSupported) {
                return (View) proxyResult.result;
            }
        }
        return null;
    }

    public void triggerPreSnapshot() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "24", void.class).isSupported) {
            innerLog("triggerPreSnapshot");
            try {
                // The completion broadcast is sent only if triggerSnapshot returns normally. A
                // Throwable from either step, including a null page or context along the
                // get().getContext().getContext() chain, is logged and swallowed, and then no
                // broadcast goes out.
                this.embedCanvas.triggerSnapshot();
                // LocalBroadcastManager delivers the intent only to receivers registered in this
                // process.
                LocalBroadcastManager.getInstance(this.mH5Page.get().getContext().getContext()).sendBroadcast(new Intent().setAction("embedview.snapshot.complete"));
            } catch (Throwable e) {
                innerLog("triggerPreSnapshot..e:" + e);
            }
        }
    }

    public void onSurfaceAvailable(Surface surface, int width, int height, ValueCallback<Integer> valueCallback) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{surface, width, height, valueCallback, Surface.class, int.class, int.class, ValueCallback.class, void.class}, this, patchRedirect, "18").isSupported) {
            this.embedCanvas.onSurfaceAvailable(surface, width, height, valueCallback);
        }
    }

    public boolean onSurfaceDestroyed(Surface surface) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(surface, this, patchRedirect, "19", Surface.class, boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        // Always reports true once EmbedCanvas has been told about the surface.
        this.embedCanvas.onSurfaceDestroyed(surface);
        return true;
    }

    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{surface, width, height, Surface.class, int.class, int.class, void.class}, this, patchRedirect, "20").isSupported) {
            this.embedCanvas.onSurfaceSizeChanged(surface, width, height);
        }
    }

    public void onWebViewDestory() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "21", void.class).isSupported) {
            this.embedCanvas.onWebViewDestory();
        }
    }

    public void onWebViewPause() {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(this, patchRedirect, "22", void.class).isSupported;
        }
    }

    public void onWebViewResume() {
        if (patchRedirect != null) {
            boolean isSupported = PatchProxy.proxy(this, patchRedirect, "23", void.class).isSupported;
        }
    }

    private H5Page getH5Page() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "3", H5Page.class);
            if (proxyResult.isSupported) {
                return (H5Page) proxyResult.result;
            }
        }
        // Gives null when there is no page reference or get() yields null, and callers such as
        // initTinyEnvData handle the null page.
        return this.mH5Page != null ? this.mH5Page.get() : null;
    }

    private void innerLog(String info) {
        if (patchRedirect == null || !PatchProxy.proxy(info, this, patchRedirect, "9", String.class, void.class).isSupported) {
            // The hashCode tag tells apart log lines from several controllers on the same page.
            TinyLogUtils.i(String.format("CanvasEmbedViewController(%s):%s", new Object[]{Integer.valueOf(hashCode()), info}));
        }
    }

    private String getAppId() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "2", String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        // The placeholder keeps logs and performance marks tagged while the env is not built.
        return this.tinyAppEnv != null ? this.tinyAppEnv.getAppId() : "[AppIdStub]";
    }

    private void initTinyEnvData() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "8", void.class).isSupported) {
            H5Page h5Page = getH5Page();
            // An empty id is used when there is no page or no session. This id also forms the
            // first part of every font key.
            String h5PageSessionId = h5Page != null && h5Page.getSession() != null ? h5Page.getSession().getId() : "";
            String h5PageAppId = TinyCanvasUtil.getAppIdOfH5Page(h5Page);
            String h5PagePath = TinyCanvasUtil.getPagePathOfH5Page(h5Page);
            TinyAppEnv env = new TinyAppEnv();
            env.setClient("Mobile.Alipay");
            env.setAppSessionId(h5PageSessionId);
            env.setAppId(h5PageAppId);
            env.setPagePath(h5PagePath);
            // DefaultPageId is the fallback value handed to the helper.
            env.setPageId(TinyCanvasUtil.getH5PageWebViewId(h5Page, "DefaultPageId"));
            this.tinyAppEnv = env;
        }
    }

    private void initCanvasFontFamily() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "7", void.class).isSupported) {
            // appId and sessionId are captured as finals so the asynchronous download callback
            // uses the values from creation time.
            final String appId = getAppId();
            final String sessionId = this.tinyAppEnv.getAppSessionId();
            // A null list means this app has nothing to preload.
            JSONArray fontList = CanvasConfigService.shouldPreloadFonts(appId);
            if (fontList != null) {
                for (int i = 0; i < fontList.size(); i++) {
                    JSONObject font = fontList.getJSONObject(i);
                    final String source = font.getString("source");
                    final String family = font.getString("family");
                    // Entries without a source or family are skipped and get no key.
                    if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(family)) {
                        // The key joins the isolate's session, family and source. For example,
                        // session "x", family "A" from source "s1" gives "x_A_s1", so the same
                        // family from another source or in another session is a separate entry.
                        final String key = sessionId + "_" + family + "_" + source;
                        innerLog("initCanvasFont  key:" + key);
                        // This unlocked check only avoids an extra download. Two controllers can
                        // still both start one for the same key, and the recheck under the lock in
                        // onComplete loads the font only once.
                        if (!FontFaceDownloader.loadSucceedFontMap.containsKey(key)) {
                            FontFaceDownloader.downloadFontFace(getH5Page(), source, new FontFaceDownloader.Callback() {
                                public static ChangeQuickRedirect patchRedirect;

                                public void onComplete(JSONObject result) {
                                    if (patchRedirect == null || !PatchProxy.proxy(result, this, patchRedirect, "1", JSONObject.class, void.class).isSupported) {
                                        String tempFilePath;
                                        int error;
                                        try {
                                            // Any exception while reading the result is logged,
                                            // and the method returns without loading anything.
                                            tempFilePath = result.getString("tempFilePath");
                                            error = result.getIntValue("error");
                                        } catch (Exception e) {
                                            innerLog("parse download result e.." + e);
                                            return;
                                        }
                                        // A missing error field reads as 0 through getIntValue.
                                        // For example, error 0 with a path goes on to load, while
                                        // error 2, or a null path, is only logged.
                                        if (error <= 0 && tempFilePath != null) {
                                            // The lock on FontFaceDownloader.class serializes
                                            // these callbacks across all controllers, so the check
                                            // and the put below act as one step.
                                            synchronized (FontFaceDownloader.class) {
                                                if (!FontFaceDownloader.loadSucceedFontMap.containsKey(key)) {
                                                    // The font is loaded into the isolate for this app
                                                    // and session, matching the session part of the key.
                                                    boolean loadResult = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(appId, sessionId).loadFontFace(family, tempFilePath);
                                                    innerLog(String.format("initCanvasFont Family name: %s, result is: %s", new Object[]{family, Boolean.valueOf(loadResult)}));
                                                    // Only successful loads are recorded, so after a
                                                    // failed load a later controller with the same key
                                                    // will download and try again.
                                                    if (loadResult) {
                                                        FontFaceDownloader.loadSucceedFontMap.put(key, tempFilePath);
                                                    }
                                                }
                                            }
                                        } else {
                                            innerLog(String.format("downloadFontFace error: %s, url: %s", new Object[]{Integer.valueOf(error), source}));
                                        }
                                    }
                                }
                            });
                        } else {
                            innerLog("initCanvasFont already ready:" + key);
                        }
                    }
                }
            }
        }
    }
}
