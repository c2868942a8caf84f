/*
 * Binds an embed view hosted by a web view to a TinyCanvasWidget. It relays render, surface and
 * lifecycle events between the host, the widget and the JS channel. The constructor joins the
 * app's canvas isolate and creates the widget at once, unless embed-view caching is on for the app
 * id; in that case getView and onReceivedRender reach the widget through
 * initTinyCanvasWidgetWithCachedView, which looks it up by dom id. A render callback is answered
 * at once when the widget's surface is available, or queued until flushRenderCallback.
 * onWebViewDestory disposes once: it recycles the widget if this canvas still owns it and leaves
 * the isolate.
 */
package com.alipay.mobile.tinycanvas.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.View;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.canvas.tinyapp.TinyAppCanvasManager;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.BaseJsChannel;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.trace.error.InitFailedEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidget;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidgetParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Embedded canvas component that binds an embed view to a TinyCanvasWidget.
 */
@MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
public class EmbedCanvas {

    /**
     * When non-null, every method except the constructor first hands its call to PatchProxy and
     * returns early, with the proxied result where there is one, if the proxy reports isSupported.
     */
    public static ChangeQuickRedirect changeQuickRedirect;

    private Context context;
    private TinyAppEnv tinyAppEnv;
    private BaseJsChannel jsChannel;
    /**
     * Set at the end of dispose so a repeated destroy is skipped; cleared again by every
     * initTinyCanvasWidgetWithCachedView run, so a later getView or render makes the canvas
     * disposable again.
     */
    private boolean hasDisposed = false;

    /**
     * Whether the first render has been handled
     */
    private boolean isRenderHandled = false;
    /**
     * Without caching this is created in the constructor; with caching it stays null until the
     * first initTinyCanvasWidgetWithCachedView, which may adopt a widget created for another
     * canvas. dispose nulls it only when this canvas is the owner.
     */
    private TinyCanvasWidget tinyCanvasWidget;
    // onReady is sent to JS only once
    private boolean surfaceCreatedHandled = false;
    /**
     * Isolate for this app id and session; this canvas is added in createCanvasSession and removed
     * in tryDestroyCanvasSession.
     */
    private TinyCanvasIsolate tinyCanvasIsolate;

    /**
     * Created views keyed by view id, reused by getView
     */
    private Map<String, View> viewMap;

    /**
     * Whether embed views are cached for this app
     */
    private boolean isCacheEmbedView = false;

    /**
     * Cache mode only: set by the first widget lookup, so later renders without a view skip the
     * lookup while getView calls still repeat it.
     */
    private boolean isCacheEmbedViewInitialized = false;

    /**
     * Render callbacks that arrived while the surface was unavailable; both adding and flushing
     * lock on this.
     */
    private List<Object> mRenderCallbackList = new ArrayList<>();

    /**
     * params must hold the TinyAppEnv under "tinyAppEnv", because createCanvasSession and the
     * config lookup dereference it right away; the channel comes from "tinyJsChannel".
     */
    public EmbedCanvas(Context context, Map<String, Object> params) {
        this.context = context;
        this.tinyAppEnv = (TinyAppEnv) params.get("tinyAppEnv");
        this.jsChannel = (BaseJsChannel) params.get("tinyJsChannel");

        createCanvasSession();
        isCacheEmbedView = CanvasConfigService.getInstance().isCacheEmbedView(tinyAppEnv.getAppId());
        // With caching on, no widget is made here; initTinyCanvasWidgetWithCachedView later reuses
        // one registered for the dom id or creates it then.
        if (!isCacheEmbedView) {
            tinyCanvasWidget = createCanvasWidget();
        }
        viewMap = new HashMap<>();
        TinyLogUtils.logLifeCycle(String.format("EmbedCanvas[%s] onCreate, isCachedEmbedView: %b, sessionId: %s", this.hashCode(), isCacheEmbedView, tinyAppEnv.getAppSessionId()));
    }

    private void createCanvasSession() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "2", void.class).isSupported) {
                return;
            }
        }
        // The only caller is the constructor, so the isolate is looked up and this canvas added to
        // it once per instance.
        if (tinyCanvasIsolate == null) {
            String sessionId = tinyAppEnv.getAppSessionId();
            tinyCanvasIsolate = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(tinyAppEnv.getAppId(), sessionId);
            tinyCanvasIsolate.addCanvasView(this);
        }
    }


    public View getView(final Map<String, Object> params) {
        if (changeQuickRedirect != null) {
            PatchProxyResult retT = PatchProxy.proxy(params, this, changeQuickRedirect, "7", Map.class, View.class);
            if (retT.isSupported) {
                return (View) retT.result;
            }
        }
        View returnView = null;
        if (context == null) {
            TinyLogUtils.e("EmbedCanvas getView failed for context is null");
            return null;
        }

        String viewId = CanvasUtil.getMapStringValue(params, "viewId");
        int width = CanvasUtil.getMapIntValue(params, "width");
        int height = CanvasUtil.getMapIntValue(params, "height");
        // "selfdraw" defaults to false when absent; initCreateView writes it into tinyAppEnv.
        boolean selfDraw = CanvasUtil.getMapBooleanValue(params, "selfdraw", false);
        TinyLogUtils.logLifeCycle(String.format("EmbedCanvas(%s) getView, params=%s", this.hashCode(), params));

        View viewFromCache = viewMap.get(viewId);
        // In cache mode every call goes through initCreateView and a fresh lookup. Without caching
        // a view already made for viewId is returned unchanged, but initCreateView clears viewMap
        // first. Example: getView for "a", then "b", then "a" again creates three views, since the
        // call for "b" dropped "a" from the map.
        if (isCacheEmbedView || viewFromCache == null) {
            returnView = initCreateView(width, height, viewId, selfDraw);
        } else {
            returnView = viewFromCache;
            innerLog(String.format("getView reused, viewMap[%s]=%s", viewId, returnView));
        }

        return returnView;
    }

    /**
     * Parses canvas attributes from jsonObject, makes sure a widget exists for its dom id and
     * pushes the attributes into it. Any exception is logged and traced as an init failure, and
     * that callback is then neither answered nor queued.
     */
    public void onReceivedRender(JSONObject jsonObject, final Object callback) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{jsonObject, callback, JSONObject.class, Object.class, void.class}, this, changeQuickRedirect, "13").isSupported)
                return;
        }
        try {
            if (context == null) {
                TinyLogUtils.e("EmbedCanvs receiveRender failed for context is null");
                return;
            }

            TinyCanvasWidgetParams canvasAttrs = TinyCanvasUtil.parseCanvasParams(
                    jsonObject,jsonObject,null, tinyAppEnv);
            String viewId = canvasAttrs.getDomId();
            // hasView false with -1 sizes only makes sure a widget exists and creates no view,
            // except in cache mode when no widget is registered for the dom id yet.
            initTinyCanvasWidgetWithCachedView(false, -1, -1, viewId);

            TinyLogUtils.logLifeCycle(String.format("EmbedCanvas(%s) -> TinyCanvasWidget(%s) onReceiveRender, jsonObject=%s",
                    hashCode(), tinyCanvasWidget.hashCode(), jsonObject == null ? "" : jsonObject));
            // Marks the first render once per instance; dispose does not reset this flag.
            if (!isRenderHandled) {
                tinyCanvasWidget.setFirstNBRenderInit();
                isRenderHandled = true;
            }
            tinyCanvasWidget.updateCanvas(canvasAttrs);
            // With no surface yet, the callback waits in mRenderCallbackList until
            // flushRenderCallback answers it.
            if (tinyCanvasWidget.surfaceAvailable()) {
                receiveRenderCallback(callback);
            } else {
                cacheRenderCallback(callback);
            }
        } catch (Exception e) {
            TinyLogUtils.e("AntCanvas:Tiny", e);
            InitFailedEvent.traceInitFailedEvent(tinyAppEnv.getAppId(),
                    "init_event_failed", "nbcomponent render failed");
        }
    }

    /**
     * Only asks the widget to bind view events, if one exists; size, action type and header fields
     * are logged and otherwise unused.
     */
    public void onEmbedViewAttachedToWebView(int width, int height, String viewId, String actionType, Map<String, String> headerFields) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{width, height, viewId, actionType, headerFields, int.class, int.class, String.class, String.class, Map.class, void.class}, this, changeQuickRedirect, "12").isSupported) {
                return;
            }
        }
        innerLog("onEmbedViewAttachedToWebView, viewId=" + viewId + ", mType=" + actionType + ", dimension=" + width + "x" + height + ", params=" + headerFields);
        if (tinyCanvasWidget != null) {
            tinyCanvasWidget.tryBindViewEventIfNeed();
        }
    }

    /**
     * Disposal runs once; repeated calls only log, because of hasDisposed.
     */
    public void onWebViewDestory() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "17", void.class).isSupported)
                return;
        }
        TinyLogUtils.logLifeCycle(String.format("EmbedCanvas[%s] onDestroy", this.hashCode()));
        dispose();
    }

    /**
     * Returns the last snapshot taken by triggerSnapshot, or null if none is usable.
     */
    public Bitmap getSnapshot(int width, int height,String actionType,String viewId,Map<String, String> headerFields) {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(new Object[]{width, height,actionType,viewId,headerFields, int.class, int.class,String.class, String.class,Map.class, Bitmap.class}, this, changeQuickRedirect, "6");
            if (ret.isSupported) {
                return (Bitmap) ret.result;
            }
        }
        // Returns null when triggerSnapshot has never stored a bitmap or the stored one has been
        // recycled.
        return (null == mSnapshotBitmap || mSnapshotBitmap.isRecycled()) ? null : mSnapshotBitmap;
    }

    /**
     * Takes a snapshot of the current widget for later use by getSnapshot.
     */
    public void triggerSnapshot() {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(this, changeQuickRedirect, "20", void.class);
            if (ret.isSupported) {
                return;
            }
        }
        // Without a widget, for example after dispose, the earlier snapshot stays in place.
        if (tinyCanvasWidget != null) {
            mSnapshotBitmap = tinyCanvasWidget.getSnapshot();
        }
    }


    /**
     * Forwards the surface to the widget, which must already exist. onReady is sent with an empty
     * object on the first surface only; a surface recreated after onSurfaceDestroyed is only
     * forwarded.
     */
    public void onSurfaceAvailable(Surface surface, int width, int height, ValueCallback<Integer> callback) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{surface, width, height, callback, Surface.class, int.class, int.class, ValueCallback.class, void.class}, this, changeQuickRedirect, "14").isSupported)
                return;
        }
        innerLog("selfdraw: onSurfaceAvailable");
        tinyCanvasWidget.onSurfaceAvailable(surface, width, height, callback);
        if (!surfaceCreatedHandled) {
            surfaceCreatedHandled = true;

            JSONObject jsonObject = new JSONObject();
            jsChannel.sendEventToJs("nbcomponent.canvas.onReady", jsonObject);
        }
    }

    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{surface, width, height, Surface.class, int.class, int.class, void.class}, this, changeQuickRedirect, "16").isSupported)
                return;
        }
        innerLog(String.format("selfdraw:onSurfaceSizeChanged, surface=%s w=%d,h=%d", surface, width, height));
        tinyCanvasWidget.onSurfaceSizeChanged(surface, width, height);
    }

    /**
     * Forwards the destroy to the widget and returns true in every case.
     */
    public boolean onSurfaceDestroyed(Surface surface) {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(surface, this, changeQuickRedirect, "15", Surface.class, boolean.class);
            if (ret.isSupported) {
                return (boolean) ret.result;
            }
        }
        innerLog("selfdraw:onSurfaceDestroyed");
        tinyCanvasWidget.onSurfaceDestroyed(surface);
        return true;
    }

    /**
     * Sends all render callbacks cached while the surface was unavailable.
     */
    public void flushRenderCallback() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "5", void.class).isSupported)
                return;
        }
        // Holding the same lock as cacheRenderCallback means no callback can be added between the
        // loop and clear() and then be lost.
        synchronized (this) {
            for (Object callback : mRenderCallbackList) {
                receiveRenderCallback(callback);
            }
            mRenderCallbackList.clear();
        }
    }

    private Bitmap mSnapshotBitmap;

    private long mStartMillSecond;

    /**
     * Active only while not disposed, a widget is held and that widget reports itself active.
     */
    private boolean isActive() {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(this, changeQuickRedirect, "11", boolean.class);
            if (ret.isSupported) {
                return (boolean) ret.result;
            }
        }
        return !hasDisposed && tinyCanvasWidget != null && tinyCanvasWidget.isActive();
    }

    /**
     * Wires env, JS channel and owner into a new widget and registers it with TinyAppCanvasManager
     * under the session id and app id.
     */
    private TinyCanvasWidget createCanvasWidget() {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(this, changeQuickRedirect, "3", TinyCanvasWidget.class);
            if (ret.isSupported) {
                return (TinyCanvasWidget) ret.result;
            }
        }
        TinyCanvasWidget viewInstance = new TinyCanvasWidget(context);
        viewInstance.setTinyAppEnv(tinyAppEnv);
        viewInstance.setTinyAppJsChannel(jsChannel);
        viewInstance.setOwner(this);
        TinyAppCanvasManager.getInstance().addTinyCanvasWidget(tinyAppEnv.getAppSessionId(),
                tinyAppEnv.getAppId(), viewInstance);
        return viewInstance;
    }

    /**
     * Recycles the owned widget (destroying it unless embed views are cached) and leaves the canvas session.
     */
    private void dispose() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "4", void.class).isSupported)
                return;
        }
        if (hasDisposed) {
            innerLog("EmbedCanvas hasDisposed, Dispose skipped");
        } else {
            resetState();
            // Only the current owner recycles the widget; in cache mode another canvas may have
            // taken it over through setOwner. needDestroy is false in cache mode and true
            // otherwise.
            if (tinyCanvasWidget != null && tinyCanvasWidget.getOwner() == this) {
                boolean needDestroy = !isCacheEmbedView;
                TinyAppCanvasManager.getInstance().recycleTinyCanvasWidget(tinyAppEnv.getAppSessionId(), tinyCanvasWidget, needDestroy);
                tinyCanvasWidget = null;
            }
            // The isolate is left even when the widget was not owned, and hasDisposed is set only
            // after both steps.
            tryDestroyCanvasSession();
            hasDisposed = true;
        }
    }

    /**
     * Clears the view-id map; both dispose and every initCreateView call it.
     */
    private void resetState() {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(this, changeQuickRedirect, "19", void.class);
            if (ret.isSupported) {
                return;
            }
        }
        viewMap.clear();
    }

    /**
     * Logs with this canvas' hash code as prefix.
     */
    private void innerLog(String log) {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(log, this, changeQuickRedirect, "10", String.class, void.class);
            if (ret.isSupported) {
                return;
            }
        }
        TinyLogUtils.i(String.format("EmbedCanvas(%s):%s", String.valueOf(hashCode()), log));
    }

    private View initCreateView(int width, int height, String viewId, boolean selfDraw) {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(new Object[]{width, height, viewId, selfDraw, int.class, int.class, String.class, boolean.class, View.class}, this, changeQuickRedirect, "8");
            if (ret.isSupported) {
                return (View) ret.result;
            }
        }
        resetState();
        // selfDraw is stored on the shared env before the widget and view, which receive this env,
        // are created.
        tinyAppEnv.setSelfDraw(selfDraw);
        return initTinyCanvasWidgetWithCachedView(true, width, height, viewId);
    }

    private View initTinyCanvasWidgetWithCachedView(boolean hasView, int width, int height, String viewId) {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(new Object[]{hasView, width, height, viewId, boolean.class, int.class, int.class, String.class, View.class}, this, changeQuickRedirect, "9");
            if (ret.isSupported) {
                return (View) ret.result;
            }
        }
        View returnView = null;
        TinyLogUtils.i(String.format("initTinyCanvasWidgetWithCachedView(%s) %s %s %s %s",
                hashCode(), isCacheEmbedView, isCacheEmbedViewInitialized, hasView, tinyCanvasWidget == null ? "null" : tinyCanvasWidget.hashCode()));

        // In cache mode the widget is looked up by dom id and reused when present
        if (isCacheEmbedView) {
            // Looks up on the first call or on any call with a view. Example: a render with no
            // view followed by getView performs two lookups, while a second render performs none.
            if (!isCacheEmbedViewInitialized || hasView) {
                isCacheEmbedViewInitialized = true;
                tinyCanvasWidget = TinyAppCanvasManager.getInstance().getTinyCanvasWidgetByDomId(tinyAppEnv.getAppSessionId(), viewId);

                // With no widget registered for this dom id, a new widget and view are made and
                // the view is cached. Otherwise the existing widget is taken over, with owner, env
                // and channel reassigned, and it returns a new wrapper view before its state is
                // reset; that wrapper is not put into viewMap.
                if (tinyCanvasWidget == null) {
                    tinyCanvasWidget = createCanvasWidget();
                    returnView = tinyCanvasWidget.createView(tinyAppEnv);
                    viewMap.put(viewId, returnView);
                } else {
                    tinyCanvasWidget.setOwner(this);
                    tinyCanvasWidget.setTinyAppEnv(tinyAppEnv);
                    tinyCanvasWidget.setTinyAppJsChannel(jsChannel);
                    returnView = tinyCanvasWidget.getNewCanvasWrapView(context);
                    tinyCanvasWidget.resetState();
                }
                // The viewId is recorded on the widget in both branches.
                tinyCanvasWidget.setViewId(viewId);
            }
        } else {
            // The widget may exist without a view
            if (tinyCanvasWidget == null) {
                tinyCanvasWidget = createCanvasWidget();
            }

            // A view is created only when requested
            if (hasView) {
                returnView = tinyCanvasWidget.createView(tinyAppEnv);
                viewMap.put(viewId, returnView);
            }
        }
        // Clearing the flag lets a later destroy dispose this canvas again.
        hasDisposed = false;
        return returnView;
    }

    /**
     * Only removes this canvas from the isolate; the isolate itself is not touched here.
     */
    private void tryDestroyCanvasSession() {
        if (changeQuickRedirect != null) {
            PatchProxyResult ret = PatchProxy.proxy(this, changeQuickRedirect, "21", void.class);
            if (ret.isSupported) {
                return;
            }
        }
        if (tinyCanvasIsolate != null) {
            tinyCanvasIsolate.removeCanvasView(this);
        }
    }

    /**
     * Answers the JS callback with an empty JSONObject.
     */
    private void receiveRenderCallback(Object callback) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(callback, this, changeQuickRedirect, "18", Object.class, void.class).isSupported)
                return;
        }
        TinyLogUtils.i("receiveRenderCallback");
        JSONObject result = new JSONObject();
        jsChannel.sendResultToJs(callback, result);
    }

    /**
     * Adds under the same lock that flushRenderCallback holds while draining.
     */
    private void cacheRenderCallback(Object callback) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(callback, this, changeQuickRedirect, "1", Object.class, void.class).isSupported)
                return;
        }
        synchronized (this) {
            mRenderCallbackList.add(callback);
        }
    }
}
