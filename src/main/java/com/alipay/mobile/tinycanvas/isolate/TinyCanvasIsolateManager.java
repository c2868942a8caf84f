/*
 * Keeps one process-wide manager that caches canvas isolates by session id and lazily owns the
 * image loaders they share. setupCanvasIsolate returns the cached isolate for an id, or picks a
 * backend from configuration, creates a new isolate and stores it. removeCanvasIsolate drops the
 * entry for an id. The map and the lazy loaders are guarded by the manager's monitor, while the
 * image processor field is set and read without a lock. Every public method first goes through the
 * same PatchProxy preamble, returning the proxy's result when it reports the call supported.
 */
package com.alipay.mobile.tinycanvas.isolate;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.image.BatchImageLoader;
import com.alipay.mobile.tinycanvas.image.TinyImageLoader;
import com.alipay.mobile.tinycanvas.image.TinyImageProcessor;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.HashMap;
import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas",
                ExportJarName = "unknown",
                Level = "product",
                Product = ":android-phone-wallet-canvas")
public class TinyCanvasIsolateManager {

    public static ChangeQuickRedirect patchRedirect;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TinyCanvasIsolateManager instance;

    /**
     * Keys are session ids, which equal isolate ids. A HashMap is not thread-safe, so every access
     * below holds this object's monitor.
     */
    private Map<String, TinyCanvasIsolate> sessionMap = new HashMap<>();
    private BatchImageLoader mBatchLoader;
    private TinyImageLoader imageLoader;
    private TinyImageProcessor imageProcessor;

    public static TinyCanvasIsolateManager getInstance() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    null,patchRedirect,"6",TinyCanvasIsolateManager.class);
            if (proxyResult.isSupported) {
                return (TinyCanvasIsolateManager) proxyResult.result;
            }
        }
        // The whole check runs under the class lock, so concurrent first calls still create only
        // one manager.
        synchronized (TinyCanvasIsolateManager.class) {
            if (instance == null) {
                instance = new TinyCanvasIsolateManager();
            }
            return instance;
        }
    }

    private TinyCanvasIsolateManager() {}

    /**
     * options is never read; the call delegates to the two-argument overload, whose nested lock on
     * the same monitor is reentrant.
     */
    public TinyCanvasIsolate setupCanvasIsolate(String appId, String isolateId, Map<String,Object> options) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appId, isolateId, options,
                    String.class, String.class, Map.class, TinyCanvasIsolate.class},
                    this,patchRedirect,"10");
            if (proxyResult.isSupported) {
                return (TinyCanvasIsolate) proxyResult.result;
            }
        }
        synchronized (this) {
            return setupCanvasIsolate(appId, isolateId);
        }
    }

    public TinyCanvasIsolate setupCanvasIsolate(String appId, String isolateId) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appId, isolateId,
                    String.class, String.class, TinyCanvasIsolate.class},
                    this,patchRedirect,"9");
            if (proxyResult.isSupported) {
                return (TinyCanvasIsolate) proxyResult.result;
            }
        }
        synchronized (this) {
            // Lookup by isolateId works because an isolate's session id is its isolate id; a
            // repeat call with the same id returns the cached isolate even if appId differs.
            TinyCanvasIsolate isolate = getCanvasIsolate(isolateId);
            if (isolate != null) {
                TinyLogUtils.i("setupCanvasIsolate return cached isolate");
                return isolate;
            }
            // NANOVG maps to "nanovg", SKIA to "skia", and any other value keeps "gcanvas"; a null
            // config would make the switch throw NullPointerException.
            TinyCanvasConstant.CanvasBackendType backendCfg = CanvasConfigService.getCanvasBackendConfig(appId);
            String backendType = "gcanvas";
            switch (backendCfg) {
                case CANVAS_BACKEND_NANOVG:
                    backendType = "nanovg";
                    break;
                case CANVAS_BACKEND_SKIA:
                    backendType = "skia";
                    break;
                default:
                    break;
            }
            isolate = TinyCanvasIsolate.createTinyCanvasIsolate(appId, isolateId, backendType);
            TinyLogUtils.logLifeCycle(String.format("CanvasIsolate[%s] create, backendType: %s",
                    isolate.hashCode(), backendCfg.toString()));
            // Creation and insertion share one synchronized block, so two concurrent callers
            // cannot create two isolates for the same id.
            addCanvasIsolate(isolate);
            return isolate;
        }
    }

    public void addCanvasIsolate(TinyCanvasIsolate isolate) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(isolate,
                    this,patchRedirect,"1",TinyCanvasIsolate.class,void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        synchronized (this) {
            // A null isolate is ignored, and an isolate with an existing session id replaces the
            // earlier entry.
            if (isolate != null) {
                sessionMap.put(isolate.getSessionId(), isolate);
            }
        }
    }

    public TinyCanvasIsolate getCanvasIsolate(String sessionId) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(sessionId,
                    this,patchRedirect,"3",String.class,TinyCanvasIsolate.class);
            if (proxyResult.isSupported) {
                return (TinyCanvasIsolate) proxyResult.result;
            }
        }
        synchronized (this) {
            return sessionMap.get(sessionId);
        }
    }

    public void removeCanvasIsolate(String sessionId) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(sessionId,
                    this,patchRedirect,"8",String.class,void.class);
            if (proxyResult.isSupported) {
                return ;
            }
        }
        synchronized (this) {
            // Only the map entry is dropped; the isolate itself is not destroyed here, and an
            // unknown id just logs a skip.
            if (sessionMap.containsKey(sessionId)) {
                sessionMap.remove(sessionId);
                TinyLogUtils.i("TinyCanvasIsolateManager removeCanvasIsolate " + sessionId);
            } else {
                TinyLogUtils.i("TinyCanvasIsolateManager skip removeCanvasIsolate " + sessionId);
            }
        }
    }

    public void registerImageProcessor(TinyImageProcessor imageProcessor) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(imageProcessor,
                    this,patchRedirect,"7",TinyImageProcessor.class,void.class);
            if (proxyResult.isSupported) {
                return ;
            }
        }
        TinyLogUtils.i("TinyCanvasIsolateManager registerImageProcessor: " + imageProcessor);
        // Assigned without a lock; passing null clears the registered processor.
        this.imageProcessor = imageProcessor;
    }

    public TinyImageProcessor getImageProcessor() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"5",TinyImageProcessor.class);
            if (proxyResult.isSupported) {
                return (TinyImageProcessor) proxyResult.result;
            }
        }
        return imageProcessor;
    }

    public TinyImageLoader getImageLoader() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"4",TinyImageLoader.class);
            if (proxyResult.isSupported) {
                return (TinyImageLoader) proxyResult.result;
            }
        }
        synchronized (this) {
            // Built once per manager and then handed to every isolate's constructor.
            if (this.imageLoader == null) {
                this.imageLoader = new TinyImageLoader();
            }
            return this.imageLoader;
        }
    }

    public BatchImageLoader getBatchImageLoader() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"2",BatchImageLoader.class);
            if (proxyResult.isSupported) {
                return (BatchImageLoader) proxyResult.result;
            }
        }
        synchronized (this) {
            // Created lazily on first use under the same monitor, so all callers share a single
            // batch loader.
            if (this.mBatchLoader == null) {
                this.mBatchLoader = new BatchImageLoader();
            }
            return this.mBatchLoader;
        }
    }
}
