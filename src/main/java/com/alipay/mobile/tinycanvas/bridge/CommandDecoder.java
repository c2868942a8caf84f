/*
 * Connects string command batches, pixel reads and writes, and text measurement to a canvas
 * element that is held only through a weak reference. Each public method first offers the call to
 * PatchProxy when changeQuickRedirect is set, and returns its result if it reports the call
 * supported. Otherwise the method reads the element. If dispose has cleared the reference or the
 * element has been collected, it does nothing and returns true, null or 0. The image methods
 * convert between CanvasImageData and AGImageData through width, height and pixels.
 */
package com.alipay.mobile.tinycanvas.bridge;

import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.context2d.AGImageData;
import com.alipay.antgraphic.context2d.Canvas2DContext;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.backend.CanvasImageData;

import java.lang.ref.WeakReference;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CommandDecoder {
    /**
     * Static, so one value is shared by every decoder. While it is null, every method goes
     * straight to its own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Being weak, this does not keep the canvas alive. It is set to null by dispose, and both
     * cases lead to the same no-element paths.
     */
    private WeakReference<CanvasElement> mCanvasElement;

    public CommandDecoder(WeakReference<CanvasElement> element) {
        this.mCanvasElement = element;
    }

    /**
     * After this runs, flushCommand still returns true but draws nothing, and the query methods
     * return null or 0. Calling it again has no further effect.
     */
    public void dispose() {
        if (changeQuickRedirect == null || !PatchProxy.proxy(this, changeQuickRedirect, "1", Void.TYPE).isSupported) {
            this.mCanvasElement = null;
        }
    }

    /**
     * The result is true whether the commands were drawn or dropped, so callers cannot use it to
     * detect a missing canvas. The two flags are passed to drawCommands unchanged.
     */
    public boolean flushCommand(String script, boolean isVsyncFlush, boolean isDebug) {
        CanvasElement canvasElement;
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{script, isVsyncFlush, isDebug, String.class, Boolean.TYPE, Boolean.TYPE, Boolean.TYPE}, this, changeQuickRedirect, "2");
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
        }
        if (this.mCanvasElement != null && (canvasElement = this.mCanvasElement.get()) != null) {
            canvasElement.drawCommands(script, isVsyncFlush, isDebug);
        }
        return true;
    }

    /**
     * This lookup is shared by getImageData, measureText and putImageData. It returns null when
     * the reference is cleared or the element has been collected.
     */
    private Canvas2DContext getContext() {
        CanvasElement canvasElement;
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "3", Canvas2DContext.class);
            if (proxy.isSupported) {
                return (Canvas2DContext) proxy.result;
            }
        }
        if (this.mCanvasElement != null && (canvasElement = this.mCanvasElement.get()) != null) {
            return canvasElement.getCanvas2DContext();
        }
        return null;
    }

    /**
     * Returns null when there is no context. Otherwise it wraps the pixels, width and height of
     * the rectangle at (sx, sy) with size sw by sh.
     */
    public CanvasImageData getImageData(int sx, int sy, int sw, int sh) {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{Integer.valueOf(sx), Integer.valueOf(sy), Integer.valueOf(sw), Integer.valueOf(sh), Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, CanvasImageData.class}, this, changeQuickRedirect, "4");
            if (proxy.isSupported) {
                return (CanvasImageData) proxy.result;
            }
        }
        CanvasImageData imageData = null;
        Canvas2DContext context = getContext();
        if (context != null) {
            AGImageData agImageData = context.getImageData(sx, sy, sw, sh);
            imageData = new CanvasImageData(agImageData.pixels, agImageData.width, agImageData.height);
        }
        return imageData;
    }

    public float measureText(String text, String style) {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{text, style, String.class, String.class, Float.TYPE}, this, changeQuickRedirect, "5");
            if (proxy.isSupported) {
                return ((Float) proxy.result).floatValue();
            }
        }
        // A missing canvas yields 0, which looks the same as measuring an empty string.
        float result = 0.0F;
        Canvas2DContext context = getContext();
        if (context != null) {
            // The font is set between save and restore, so the canvas gets its previous font back.
            // Without this, the measuring style would carry over into later draw commands.
            context.save();
            context.setFont(style);
            result = context.measureText(text);
            context.restore();
        }
        return result;
    }

    /**
     * data is read only when a context exists, so it must be non-null in that case. The dirty
     * rectangle is passed on unchanged.
     */
    public void putImageData(CanvasImageData data, int dx, int dy, int dirtyX, int dirtyY, int dirtyWidth, int dirtyHeight) {
        if (changeQuickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{data, Integer.valueOf(dx), Integer.valueOf(dy), Integer.valueOf(dirtyX), Integer.valueOf(dirtyY), Integer.valueOf(dirtyWidth), Integer.valueOf(dirtyHeight), CanvasImageData.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE, Void.TYPE}, this, changeQuickRedirect, "6").isSupported) {
                return;
            }
        }
        Canvas2DContext context = getContext();
        if (context != null) {
            AGImageData agImageData = new AGImageData();
            agImageData.width = data.width;
            agImageData.height = data.height;
            // Assignment shares the caller's pixels array with the new AGImageData rather than
            // copying it.
            agImageData.pixels = data.pixels;
            context.putImageData(agImageData, dx, dy, dirtyX, dirtyY, dirtyWidth, dirtyHeight);
        }
    }
}
