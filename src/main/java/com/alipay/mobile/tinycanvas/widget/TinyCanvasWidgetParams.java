/*
 * Holds the settings for one canvas widget as plain mutable fields: its ids, size, background
 * colour, bound event names, and the scroll, offscreen and WebGL flags. Every method first checks
 * the static changeQuickRedirect hook. When the hook is set, the method calls PatchProxy.proxy
 * with the instance, the hook and a string key unique to that method, and a supported result
 * replaces the normal behaviour. With no hook, or when the proxy declines, each getter or setter
 * just reads or writes its own field. No method validates or converts values, so callers own any
 * checks on ranges or formats.
 */
package com.alipay.mobile.tinycanvas.widget;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.TinyCanvasFeature;

import java.util.List;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", Level = "product", ExportJarName = "unknown", Product = ":android-phone-wallet-canvas")
public class TinyCanvasWidgetParams {
    /**
     * Shared by all instances; while it is null, every method skips PatchProxy entirely and
     * touches only its own field.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * These four start as null until their setters run, unlike domId, which starts as an empty
     * string.
     */
    private String backgroundColorStr;
    private List<String> bindEvents;
    private String canvasId;
    private String canvasSessionId;
    /**
     * These are the values returned before any setter runs: an empty dom id, a 0 by 0 size and all
     * three flags false.
     */
    private String domId = "";
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private boolean disableScroll = false;
    private boolean isOffscreen = false;
    private boolean webGL = false;

    public void setCanvasFeature(TinyCanvasFeature tinyCanvasFeature) {
        if (!(changeQuickRedirect == null || PatchProxy.proxy(tinyCanvasFeature, this, changeQuickRedirect, "13", TinyCanvasFeature.class, Void.TYPE).isSupported)) {
        }
    }

    public void setCanvasId(String canvasId) {
        // Assigns only when there is no redirect or the proxy reports the call as unsupported; a
        // supported proxy leaves the previous id in place.
        if (changeQuickRedirect == null || !PatchProxy.proxy(canvasId, this, changeQuickRedirect, "15", String.class, Void.TYPE).isSupported) {
            this.canvasId = canvasId;
        }
    }

    public void setCanvasSessionId(String canvasSessionId) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(canvasSessionId, this, changeQuickRedirect, "16", String.class, Void.TYPE).isSupported) {
            this.canvasSessionId = canvasSessionId;
        }
    }

    public void setCanvasWidth(int canvasWidth) {
        // The int is boxed with Integer.valueOf because the proxy receives its argument as an
        // Object, while Integer.TYPE records that the declared parameter is primitive.
        if (changeQuickRedirect == null || !PatchProxy.proxy(Integer.valueOf(canvasWidth), this, changeQuickRedirect, "17", Integer.TYPE, Void.TYPE).isSupported) {
            this.canvasWidth = canvasWidth;
        }
    }

    public void setCanvasHeight(int canvasHeight) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(Integer.valueOf(canvasHeight), this, changeQuickRedirect, "14", Integer.TYPE, Void.TYPE).isSupported) {
            this.canvasHeight = canvasHeight;
        }
    }

    public void setDisableScroll(boolean disableScroll) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(Boolean.valueOf(disableScroll), this, changeQuickRedirect, "18", Boolean.TYPE, Void.TYPE).isSupported) {
            this.disableScroll = disableScroll;
        }
    }

    public void setDomId(String domId) {
        // Null is accepted as well and replaces the empty default, so getDomId then returns null.
        if (changeQuickRedirect == null || !PatchProxy.proxy(domId, this, changeQuickRedirect, "19", String.class, Void.TYPE).isSupported) {
            this.domId = domId;
        }
    }

    public void setOffscreen(boolean isOffscreen) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(Boolean.valueOf(isOffscreen), this, changeQuickRedirect, "20", Boolean.TYPE, Void.TYPE).isSupported) {
            this.isOffscreen = isOffscreen;
        }
    }

    public void setWebGL(boolean webGL) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(Boolean.valueOf(webGL), this, changeQuickRedirect, "21", Boolean.TYPE, Void.TYPE).isSupported) {
            this.webGL = webGL;
        }
    }

    public String getCanvasId() {
        if (changeQuickRedirect != null) {
            // A supported proxy's result is returned instead of the field, so the getter and the
            // stored value can differ while a redirect is active.
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "4", String.class);
            if (proxy.isSupported) {
                return (String) proxy.result;
            }
        }
        return this.canvasId;
    }

    public String getDomId() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "7", String.class);
            if (proxy.isSupported) {
                return (String) proxy.result;
            }
        }
        return this.domId;
    }

    public String getCanvasSessionId() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "5", String.class);
            if (proxy.isSupported) {
                return (String) proxy.result;
            }
        }
        return this.canvasSessionId;
    }

    public int getCanvasWidth() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "6", Integer.TYPE);
            if (proxy.isSupported) {
                // The result is unboxed to int, so a supported proxy must supply a non-null
                // Integer; a null here would throw NullPointerException.
                return (Integer) proxy.result;
            }
        }
        return this.canvasWidth;
    }

    public int getCanvasHeight() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "3", Integer.TYPE);
            if (proxy.isSupported) {
                return (Integer) proxy.result;
            }
        }
        return this.canvasHeight;
    }

    public boolean isDisableScroll() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "8", Boolean.TYPE);
            if (proxy.isSupported) {
                // Unboxed the same way, so a supported proxy must return a non-null Boolean.
                return ((Boolean) proxy.result).booleanValue();
            }
        }
        return this.disableScroll;
    }

    public boolean isOffscreen() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "9", Boolean.TYPE);
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
        }
        return this.isOffscreen;
    }

    public boolean isWebGL() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "10", Boolean.TYPE);
            if (proxy.isSupported) {
                return ((Boolean) proxy.result).booleanValue();
            }
        }
        return this.webGL;
    }

    public String getBackgroundColor() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "1", String.class);
            if (proxy.isSupported) {
                return (String) proxy.result;
            }
        }
        // The colour string is returned exactly as stored and is never parsed or checked here.
        return this.backgroundColorStr;
    }

    public void setBackgroundColor(String backgroundColorStr) {
        // Setting null is allowed and makes getBackgroundColor return null again.
        if (changeQuickRedirect == null || !PatchProxy.proxy(backgroundColorStr, this, changeQuickRedirect, "11", String.class, Void.TYPE).isSupported) {
            this.backgroundColorStr = backgroundColorStr;
        }
    }

    public List<String> getBindEvents() {
        if (changeQuickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, changeQuickRedirect, "2", List.class);
            if (proxy.isSupported) {
                return (List) proxy.result;
            }
        }
        // Returns the same list reference the setter stored, so any change made through it is seen
        // by every holder of that reference.
        return this.bindEvents;
    }

    public void setBindEvents(List<String> bindEvents) {
        if (changeQuickRedirect == null || !PatchProxy.proxy(bindEvents, this, changeQuickRedirect, "12", List.class, Void.TYPE).isSupported) {
            // Keeps the caller's list itself rather than a copy, and a null list stays null.
            this.bindEvents = bindEvents;
        }
    }
}
