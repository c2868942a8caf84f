/*
 * Keeps the canvas widgets of each mini-app session, reusing or disposing them as they are
 * recycled and as the app resumes or is destroyed. A single lazily created instance registers
 * itself as an app life-cycle listener. Widgets enter through addTinyCanvasWidget, are found again
 * by DOM id, go back to a pool through recycleTinyCanvasWidget, and are all disposed when the app
 * is destroyed. Every access to the session map and its lists happens inside a lock on the class
 * object. Each method first hands its call to PatchProxy when a ChangeQuickRedirect is installed,
 * and returns early when that reports the call supported.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.text.TextUtils;

import com.alibaba.ariver.app.api.App;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.canvas.extension.CanvasNebulaExtension;
import com.alipay.mobile.canvas.extension.IAppLifeCycleListener;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
public class TinyAppCanvasManager implements IAppLifeCycleListener {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Maps a session id (the NebulaApp id used by the life-cycle callbacks) to that session's
     * widgets; an entry lives from the first add until the app is destroyed.
     */
    private Map<String, TinyCanvasWidgetList> mCanvasWidgetMap = new HashMap<String, TinyCanvasWidgetList>();

    /**
     * Only the holder class calls this constructor, so the listener is registered once, when the
     * instance is first created.
     */
    private TinyAppCanvasManager() {
        CanvasNebulaExtension.registerAppLifeCycleListener(this);
    }

    /**
     * Returns the holder-class instance, which the JVM creates on the first access to
     * TinyAppCanvasManagerInner, so no extra locking is needed here.
     */
    public static TinyAppCanvasManager getInstance() {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(null, redirect, "6", TinyAppCanvasManager.class);
            if (result.isSupported) {
                return (TinyAppCanvasManager) result.result;
            }
        }
        return TinyAppCanvasManagerInner.INSTANCE;
    }

    /**
     * Stores a non-null widget under its session and creates the session's list on first use.
     * CanvasConfigService supplies the recycled-widget limit for uniqueId only at that first add;
     * later adds with another uniqueId keep the existing limit. Adding a widget that is already
     * listed does not duplicate it, but each add may dispose the oldest recycled widgets.
     */
    public void addTinyCanvasWidget(String sessionId, String uniqueId, TinyCanvasWidget canvasWidget) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{sessionId, uniqueId, canvasWidget, String.class, String.class, TinyCanvasWidget.class, Void.TYPE}, this, redirect, "2").isSupported) {
            return;
        }
        synchronized (TinyAppCanvasManager.class) {
            if (canvasWidget != null) {
                TinyCanvasWidgetList list = mCanvasWidgetMap.get(sessionId);
                if (list == null) {
                    int limit = CanvasConfigService.getInstance().getCacheEmbedViewLimit(uniqueId);
                    list = new TinyCanvasWidgetList(limit);
                    mCanvasWidgetMap.put(sessionId, list);
                }
                list.add(canvasWidget);
            }
        }
    }

    /**
     * Takes back a widget the view no longer shows. With a session list, that list pools or
     * disposes it; without one (never added, or the app already destroyed) it is disposed at once.
     * A null session id or widget does nothing.
     */
    public void recycleTinyCanvasWidget(String sessionId, TinyCanvasWidget canvasWidget, boolean onDetachedFromWindow) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if ((redirect != null && PatchProxy.proxy(new Object[]{sessionId, canvasWidget, onDetachedFromWindow, String.class, TinyCanvasWidget.class, Boolean.TYPE, Void.TYPE}, this, redirect, "10").isSupported) || sessionId == null || canvasWidget == null) {
            return;
        }
        synchronized (TinyAppCanvasManager.class) {
            TinyCanvasWidgetList list = mCanvasWidgetMap.get(sessionId);
            if (list != null) {
                list.recycle(canvasWidget, onDetachedFromWindow);
            } else {
                canvasWidget.dispose();
            }
        }
    }

    /**
     * The entry is removed before its widgets are disposed, so later lookups for the session
     * return null and later recycles dispose the widget directly.
     */
    private void clearTinyCanvasWidget(String sessionId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(sessionId, this, redirect, "5", String.class, Void.TYPE).isSupported) {
            return;
        }
        synchronized (TinyAppCanvasManager.class) {
            TinyCanvasWidgetList list = mCanvasWidgetMap.remove(sessionId);
            if (list != null) {
                list.disposeAndClear();
            }
        }
    }

    /**
     * Returns null when the session has no list or no widget has the DOM id; finding a recycled
     * widget also moves it out of the recycled part.
     */
    public TinyCanvasWidget getTinyCanvasWidgetByDomId(String sessionId, String domId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(new Object[]{sessionId, domId, String.class, String.class, TinyCanvasWidget.class}, this, redirect, "7");
            if (result.isSupported) {
                return (TinyCanvasWidget) result.result;
            }
        }
        synchronized (TinyAppCanvasManager.class) {
            TinyCanvasWidgetList list = mCanvasWidgetMap.get(sessionId);
            if (list == null) {
                return null;
            }
            return list.getByDomId(domId);
        }
    }

    /**
     * Calls setFirstNBRenderInvalid on every widget of the session, recycled ones included; a
     * session without widgets is left alone.
     */
    public void appResume(String sessionId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(sessionId, this, redirect, "4", String.class, Void.TYPE).isSupported) {
            return;
        }
        TinyLogUtils.i("appResume sessionId:" + sessionId);
        synchronized (TinyAppCanvasManager.class) {
            TinyCanvasWidgetList list = mCanvasWidgetMap.get(sessionId);
            if (list != null) {
                List<TinyCanvasWidget> widgetList = list.getList();
                if (widgetList != null && !widgetList.isEmpty()) {
                    for (TinyCanvasWidget canvasWidget : widgetList) {
                        canvasWidget.setFirstNBRenderInvalid();
                    }
                }
            }
        }
    }

    /**
     * appId is only logged; the widgets are cleared by session id.
     */
    public void appDestroy(String appId, String sessionId) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{appId, sessionId, String.class, String.class, Void.TYPE}, this, redirect, "3").isSupported) {
            return;
        }
        TinyLogUtils.i("appDestroy clear: " + appId + ",sessionId:" + sessionId);
        clearTinyCanvasWidget(sessionId);
    }

    /**
     * Only NebulaApp instances are handled. The session's canvas isolate is removed first, then
     * its widgets are disposed, then RenderStateInfo is told about the app id.
     */
    public void onAppDestroy(App app) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(app, this, redirect, "8", App.class, Void.TYPE).isSupported) {
            return;
        }
        if (app instanceof NebulaApp) {
            String sessionId = ((NebulaApp) app).getId();
            TinyCanvasIsolateManager.getInstance().removeCanvasIsolate(sessionId);
            String appId = ((NebulaApp) app).getAppId();
            getInstance().appDestroy(appId, sessionId);
            RenderStateInfo.onAppDestroy(appId);
        }
    }

    public void onAppResume(App app) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(app, this, redirect, "9", App.class, Void.TYPE).isSupported) {
            return;
        }
        // The NebulaApp id is the same session id used as the map key.
        if (app instanceof NebulaApp) {
            String id = ((NebulaApp) app).getId();
            getInstance().appResume(id);
        }
    }

    /**
     * Widgets of one session; the first mUnused entries of mList are recycled (unused) widgets.
     */
    @MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
    private static class TinyCanvasWidgetList {
        public static ChangeQuickRedirect changeQuickRedirect;
        /**
         * Length of the recycled prefix of mList; widgets from index mUnused onward are in use.
         */
        private int mUnused = 0;
        /**
         * An add trims the recycled prefix until it is below this value, so a limit of 3 leaves at
         * most 2 after an add; recycle itself never trims. A value of 0 turns off trimming and
         * makes recycle dispose the widget.
         */
        private int mUnusedLimit;
        private List<TinyCanvasWidget> mList = new ArrayList<TinyCanvasWidget>();
        /**
         * This is a constant true, so every add, recycle and lookup logs the list through print.
         */
        private static final boolean DEBUG = true;

        /**
         * A negative limit from configuration is treated as 0.
         */
        TinyCanvasWidgetList(int unusedLimit) {
            this.mUnusedLimit = unusedLimit;
            if (this.mUnusedLimit < 0) {
                this.mUnusedLimit = 0;
            }
        }

        /**
         * New widgets are appended after the recycled prefix. Example with limit 2 and list [A, B,
         * C] with mUnused 2: adding D gives [A, B, C, D]; the loop then disposes and removes A,
         * leaving [B, C, D] with mUnused 1.
         */
        void add(TinyCanvasWidget canvasWidget) {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null && PatchProxy.proxy(canvasWidget, this, redirect, "1", TinyCanvasWidget.class, Void.TYPE).isSupported) {
                return;
            }
            if (!this.mList.contains(canvasWidget)) {
                this.mList.add(canvasWidget);
            }
            if (this.mUnusedLimit > 0) {
                // Index 0 holds the oldest recycled widget, and the loop runs only while mUnused
                // is at least 1, so eviction drops recycled widgets and never in-use ones.
                while (this.mUnused >= this.mUnusedLimit) {
                    TinyCanvasWidget recycled = this.mList.get(0);
                    if (recycled != null) {
                        recycled.dispose();
                    }
                    this.mList.remove(0);
                    this.mUnused--;
                }
            }
            if (DEBUG) {
                print("add");
            }
        }

        /**
         * A listed widget is taken out and then either disposed (when detached from the window) or
         * marked with onRecycled and placed at the end of the recycled prefix. Example: [A, B, C]
         * with mUnused 1; recycling C gives [A, C, B] with mUnused 2. An unlisted widget, or any
         * widget when the limit is 0, is only disposed.
         */
        void recycle(TinyCanvasWidget canvasWidget, boolean onDetachedFromWindow) {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null && PatchProxy.proxy(new Object[]{canvasWidget, onDetachedFromWindow, TinyCanvasWidget.class, Boolean.TYPE, Void.TYPE}, this, redirect, "6").isSupported) {
                return;
            }
            if (this.mList.contains(canvasWidget) && this.mUnusedLimit != 0) {
                int index = this.mList.indexOf(canvasWidget);
                this.mList.remove(index);
                // A widget already recycled leaves the recycled prefix before it is put back or dropped.
                if (index < this.mUnused) {
                    this.mUnused--;
                }
                if (onDetachedFromWindow) {
                    canvasWidget.dispose();
                } else {
                    canvasWidget.onRecycled();
                    // Inserting at mUnused before the increment puts the widget after older
                    // recycled ones, which keeps the oldest-first order that eviction in add
                    // relies on.
                    this.mList.add(this.mUnused, canvasWidget);
                    this.mUnused++;
                }
                if (DEBUG) {
                    print("recycle");
                }
            } else {
                TinyLogUtils.e("TinyAppCanvasManager", "recycle: unhandled canvasWidget, dispose");
                canvasWidget.dispose();
                if (DEBUG) {
                    print("recycle_fail");
                }
            }
        }

        /**
         * Scans linearly and returns the first widget with a matching DOM id. Example: [A, C, B]
         * with mUnused 2; looking up C's id takes it from index 1 and appends it, giving [A, B, C]
         * with mUnused 1.
         */
        TinyCanvasWidget getByDomId(String domId) {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null) {
                PatchProxyResult result = PatchProxy.proxy(domId, this, redirect, "3", String.class, TinyCanvasWidget.class);
                if (result.isSupported) {
                    return (TinyCanvasWidget) result.result;
                }
            }
            for (int i = 0; i < this.mList.size(); i++) {
                TinyCanvasWidget canvasWidget = this.mList.get(i);
                // TextUtils.equals is null-safe, so a widget whose DOM id is null matches a null
                // domId.
                if (TextUtils.equals(canvasWidget.getCanvasDomId(), domId)) {
                    // a recycled widget in use again moves to the used part
                    if (i < this.mUnused) {
                        this.mList.remove(i);
                        this.mList.add(canvasWidget);
                        this.mUnused--;
                    }
                    if (DEBUG) {
                        print("get");
                    }
                    return canvasWidget;
                }
            }
            if (DEBUG) {
                print("get_null");
            }
            return null;
        }

        /**
         * Disposes every widget, recycled or in use, and empties the list. The manager calls this
         * right after removing the list from its map.
         */
        void disposeAndClear() {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null && PatchProxy.proxy(this, redirect, "2", Void.TYPE).isSupported) {
                return;
            }
            for (TinyCanvasWidget canvasWidget : this.mList) {
                canvasWidget.dispose();
            }
            this.mList.clear();
        }

        /**
         * Returns the live backing list, not a copy, so a caller that iterates it, as appResume
         * does, must hold the manager's class lock.
         */
        List<TinyCanvasWidget> getList() {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null) {
                PatchProxyResult result = PatchProxy.proxy(this, redirect, "4", List.class);
                if (result.isSupported) {
                    return (List) result.result;
                }
            }
            return this.mList;
        }

        /**
         * Logs each widget's hashCode in list order, marked (1) inside the recycled prefix and (0)
         * after it.
         */
        private void print(String tag) {
            ChangeQuickRedirect redirect = changeQuickRedirect;
            if (redirect != null && PatchProxy.proxy(tag, this, redirect, "5", String.class, Void.TYPE).isSupported) {
                return;
            }
            StringBuilder builder = new StringBuilder("TinyCanvasWidgetList." + tag + ":");
            for (int i = 0; i < this.mList.size(); i++) {
                TinyCanvasWidget widget = this.mList.get(i);
                builder.append(widget != null ? Integer.valueOf(widget.hashCode()) : "null").append(i < this.mUnused ? "(1)," : "(0),");
            }
            TinyLogUtils.i(builder.toString());
        }
    }

    @MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
    private static class TinyAppCanvasManagerInner {
        /**
         * Created when getInstance first touches this holder class; creating it also registers the
         * life-cycle listener.
         */
        public static TinyAppCanvasManager INSTANCE = new TinyAppCanvasManager();
    }
}
