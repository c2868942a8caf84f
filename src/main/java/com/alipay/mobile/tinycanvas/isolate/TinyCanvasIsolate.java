/*
 * Wraps a canvas isolate together with the app id and session id it serves, and tracks the canvas
 * views that currently hold it. createTinyCanvasIsolate builds the isolate config, tries to
 * recover a missing app id from the isolate id, and calls the private constructor. The constructor
 * installs the frame animator, the shared image loader and the enabled media plugins right after
 * the base isolate is built. Each public method first offers the call to PatchProxy when
 * patchRedirect is set, and returns the proxy's result instead of running its own body when the
 * proxy reports the call supported.
 */
package com.alipay.mobile.tinycanvas.isolate;

import com.alipay.antgraphic.isolate.CanvasIsolate;
import com.alipay.antgraphic.isolate.CanvasIsolateConfig;
import com.alipay.antgraphic.isolate.DefaultCanvasFrameAnimator;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.canvas.media.CameraSourcePlugin;
import com.alipay.mobile.canvas.media.VideoDecoderPlugin;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.TinyCanvasElementManager;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.List;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas",
                ExportJarName = "unknown",
                Level = "product",
                Product = ":android-phone-wallet-canvas")
public class TinyCanvasIsolate extends CanvasIsolate {

    /**
     * Shared by all instances; while it is null every method runs its own body.
     */
    public static ChangeQuickRedirect patchRedirect;
    private final String sessionId;
    private final String mAppId;
    private TinyCanvasElementManager mCanvasMgr;
    /**
     * Canvas views registered through addCanvasView, each kept at most once; guarded by this
     * object's monitor.
     */
    private List<Object> holders;

    public static TinyCanvasIsolate createTinyCanvasIsolate(String appId, String isolateId, String backendType) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{appId, isolateId, backendType,
                    String.class, String.class, String.class, TinyCanvasIsolate.class},
                    null,patchRedirect,"2");
            if (proxyResult.isSupported) {
                return (TinyCanvasIsolate) proxyResult.result;
            }
        }
        CanvasIsolateConfig config = new CanvasIsolateConfig();
        config.isolateId = isolateId;
        config.backend = backendType;
        // A null appId throws NullPointerException here; only an empty string triggers recovery
        // from the isolate id.
        if (appId.isEmpty()) {
            // isolate ids of the form <prefix>_<appId>_<suffix> carry the app id in the middle part
            String[] comp = isolateId.split("_");
            // For example "x_app1_y" yields "app1", while "x_app1" or "a_b_c_d" leave appId empty;
            // the warning is logged in every case.
            if (comp.length == 3) {
                appId = comp[1];
            }
            TinyLogUtils.w("createTinyCanvasIsolate without appId: " + isolateId + "," + appId);
        }
        return new TinyCanvasIsolate(config, appId);
    }

    /**
     * Private, so instances come only from createTinyCanvasIsolate; sessionId always equals the
     * isolate id from the config.
     */
    private TinyCanvasIsolate(CanvasIsolateConfig config, String appId) {
        super(config);
        this.sessionId = config.isolateId;
        this.mAppId = appId;
        holders = new ArrayList<>();
        // Runs after super(config) so the base isolate exists before loaders and plugins are
        // attached to it.
        setLoaderAfterNativeIsolateCreated();
    }

    public void addCanvasView(Object canvasView) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(canvasView,
                    this,patchRedirect,"1",Object.class,void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        // Locks the same monitor as removeCanvasView; the contains check keeps duplicates out of
        // holders.
        synchronized (this) {
            if (!holders.contains(canvasView)) {
                holders.add(canvasView);
            }
        }
    }

    public void removeCanvasView(Object canvasView) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(canvasView,
                    this,patchRedirect,"7",Object.class,void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        synchronized (this) {
            // Removing a view that was never added leaves the list unchanged.
            holders.remove(canvasView);
        }
    }

    /**
     * Installs the frame animator, image loader and the enabled media source plugins on this isolate.
     */
    public void setLoaderAfterNativeIsolateCreated() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"9",void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        setFrameAnimator(new DefaultCanvasFrameAnimator());
        // Every isolate gets the same lazily created loader from the manager singleton.
        setCanvasImageLoader(TinyCanvasIsolateManager.getInstance().getImageLoader());
        // Any value other than "false" in any case, including null, enables the plugin; calling
        // equalsIgnoreCase on the literal keeps a null value from throwing.
        if (!"false".equalsIgnoreCase(CanvasConfigService.getConfigServiceValue("SWITCH_KEY_CANVAS_RENDER_VIDEO"))) {
            setMediaSourcePlugin(new VideoDecoderPlugin());
        }
        // Checked after video, so with both switches on, the camera plugin is set second.
        if (!"false".equalsIgnoreCase(CanvasConfigService.getConfigServiceValue("SWITCH_KEY_CANVAS_RENDER_CAMERA"))) {
            setMediaSourcePlugin(new CameraSourcePlugin());
        }
    }

    public String getSessionId() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"5",String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return sessionId;
    }

    public String getAppId() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"3",String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return mAppId;
    }

    public void setCanvasElementMgr(TinyCanvasElementManager canvasElementMgr) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(canvasElementMgr,
                    this,patchRedirect,"8",TinyCanvasElementManager.class,void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        mCanvasMgr = canvasElementMgr;
    }

    public TinyCanvasElementManager getCanvasElementMgr() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"4",TinyCanvasElementManager.class);
            if (proxyResult.isSupported) {
                return (TinyCanvasElementManager) proxyResult.result;
            }
        }
        return mCanvasMgr;
    }

    @Override
    protected void innerDestroy() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(
                    this,patchRedirect,"6",void.class);
            if (proxyResult.isSupported) {
                return ;
            }
        }
        // After the first call the flag makes later calls do nothing; destruction here only marks
        // the flag and clears nativeHandle.
        if (!hasDestroy.get()) {
            hasDestroy.set(true);
            nativeHandle = 0;
        }
    }
    
}
