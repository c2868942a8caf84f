/*
 * Passes externally supplied Surface events (create, resize, destroy) on to a CanvasElement and
 * reports each canvas frame update through a ValueCallback. The constructor builds a frame
 * listener, and setCanvasObject attaches it, so setCanvasObject must run before any surface
 * method, which dereferences the element. onSurfaceAvailable stores the callback, which then gets
 * 0 on every frame update until onSurfaceDestroyed clears it.
 */
package com.alipay.mobile.tinycanvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.webkit.ValueCallback;

import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.CanvasLifeCycleListener;
import com.alipay.antgraphic.CanvasSimpleLifeCycleListener;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
public class ExternalSurfaceCanvasView extends View{

    /**
     * When non-null, each method offers its call to PatchProxy first and returns early if the
     * proxy reports isSupported.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    private CanvasElement canvasObject;

    private ValueCallback<Integer> onFrameAvailableCallback;

    /**
     * Built during construction, so it already exists when setCanvasObject registers it.
     */
    private CanvasLifeCycleListener canvasListener;

    public ExternalSurfaceCanvasView(Context context) {
        this(context, null);
    }

    public ExternalSurfaceCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);

        onViewInit();
    }

    private void onViewInit() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "8", void.class).isSupported) {
                return;
            }
        }

        // Only frame updates are overridden; other lifecycle events keep the
        // CanvasSimpleLifeCycleListener behaviour.
        canvasListener = new CanvasSimpleLifeCycleListener() {
            // The anonymous listener has its own redirect, covering just its one method.
            public ChangeQuickRedirect instantRunRedirect;
            @Override
            public void onCanvasFrameUpdate(CanvasCommonResult result) {
                if (instantRunRedirect != null) {
                    if (PatchProxy.proxy(result, this, instantRunRedirect, "1", CanvasCommonResult.class, void.class).isSupported) {
                        return;
                    }
                }
                notifyFrameUpdate();
            }
        };
    }

    /**
     * Registers the frame listener on the given element each time this is called; a null element
     * throws here.
     */
    public void setCanvasObject(CanvasElement canvasObject) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(canvasObject, this, changeQuickRedirect, "9", CanvasElement.class, void.class).isSupported) {
                return;
            }
        }
        this.canvasObject = canvasObject;
        this.canvasObject.addEventListener(canvasListener);
    }

    public CanvasElement getCanvasObject() {
        if (changeQuickRedirect != null) {
            PatchProxyResult retT = PatchProxy.proxy(this, changeQuickRedirect, "3", CanvasElement.class);
            if (retT.isSupported) {
                return (CanvasElement) retT.result;
            }
        }
        return canvasObject;
    }

    public void onSurfaceAvailable(Surface surface, int width, int height, ValueCallback<Integer> callback) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{surface, width, height, callback, Surface.class, int.class, int.class, ValueCallback.class, void.class}, this, changeQuickRedirect, "5").isSupported) {
                return;
            }
        }
        TinyLogUtils.i(String.format("onSurfaceAvailable called %s", this));
        // The callback is stored before the canvas gets the surface, so its first frame is
        // reported too.
        onFrameAvailableCallback = callback;
        canvasObject.onSurfaceCreated(surface, width, height);
    }

    /**
     * Resizing goes straight to the element; the frame callback stays as it is.
     */
    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{surface, width, height, Surface.class, int.class, int.class, void.class}, this, changeQuickRedirect, "7").isSupported) {
                return;
            }
        }
        TinyLogUtils.i(String.format("onSurfaceSizeChanged called %s, surface=%s w=%d,h=%d",
                this, surface, width, height));
        canvasObject.onSurfaceSizeChanged(surface, width, height);
    }

    public void onSurfaceDestroyed(Surface surface) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(surface, this, changeQuickRedirect, "6", Surface.class, void.class).isSupported) {
                return;
            }
        }
        TinyLogUtils.i(String.format("onSurfaceAvailable called %s", this));
        // The canvas releases the surface before the callback is cleared, so frames after
        // destruction reach no stale callback.
        canvasObject.onSurfaceDestroyed(surface);
        onFrameAvailableCallback = null;
    }

    /**
     * The value 0 carries no frame data; it only signals that a frame was produced.
     */
    private void notifyFrameUpdate() {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(this, changeQuickRedirect, "4", void.class).isSupported) {
                return;
            }
        }
        // Null before the first surface and after destruction, so updates in those periods are
        // dropped.
        if (onFrameAvailableCallback != null) {
            onFrameAvailableCallback.onReceiveValue(0);
        }
    }
}
