/*
 * Sends tiny canvas log messages to the framework trace logger at verbose, debug, info, warn and
 * error levels, with overloads that fill in TinyCanvasConstant.TAG or LIFE_CYCLE_TAG. Each method
 * first checks the shared static patchRedirect, and when it is set and PatchProxy reports the call
 * as supported, the method returns without logging. nativeLog maps an integer level onto these
 * methods. Some overloads call the two-argument versions and so pass through two redirect checks,
 * while others call the logger directly.
 */
package com.alipay.mobile.tinycanvas.util;

import android.support.annotation.Keep;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyLogUtils {

    /**
     * Goes through i(tag, info) rather than straight to the logger, so a redirect on either method
     * can intercept it.
     */
    public static void logLifeCycle(String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(info, null, redirect, "8", String.class, void.class).isSupported) {
            return;
        }
        TinyLogUtils.i(TinyCanvasConstant.LIFE_CYCLE_TAG, info);
    }

    public static void v(String tag, String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        // The array packs the arguments, then their parameter types and the void return type, and
        // the string beside it is this method's own id for the proxy.
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, info, String.class, String.class, void.class}, null, redirect, "10").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().verbose(tag, info);
    }

    public static void d(String tag, String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, info, String.class, String.class, void.class}, null, redirect, "1").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().debug(tag, info);
    }

    public static void i(String tag, String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, info, String.class, String.class, void.class}, null, redirect, "7").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().info(tag, info);
    }

    public static void e(String tag, String error) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, error, String.class, String.class, void.class}, null, redirect, "3").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().error(tag, error);
    }

    /**
     * Hands the Throwable object itself to the logger rather than a message string.
     */
    public static void e(String tag, Throwable throwable) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, throwable, String.class, Throwable.class, void.class}, null, redirect, "4").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().error(tag, throwable);
    }

    public static void w(String tag, String warn) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, warn, String.class, String.class, void.class}, null, redirect, "12").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().warn(tag, warn);
    }

    public static void w(String tag, Throwable throwable) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{tag, throwable, String.class, Throwable.class, void.class}, null, redirect, "13").isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().warn(tag, throwable);
    }

    /**
     * Reaches the logger through i(tag, info) with TAG, so the redirect is checked twice on this
     * path.
     */
    public static void i(String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(info, null, redirect, "6", String.class, void.class).isSupported) {
            return;
        }
        TinyLogUtils.i(TinyCanvasConstant.TAG, info);
    }

    /**
     * Unlike i(info) and w(info), this calls the logger directly, so only this method's own
     * redirect applies.
     */
    public static void e(String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(info, null, redirect, "2", String.class, void.class).isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().error(TinyCanvasConstant.TAG, info);
    }

    public static void e(Throwable throwable) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(throwable, null, redirect, "5", Throwable.class, void.class).isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().error(TinyCanvasConstant.TAG, throwable);
    }

    /**
     * Routes through w(tag, info) with TAG, so two redirect checks apply, as in i(info).
     */
    public static void w(String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(info, null, redirect, "11", String.class, void.class).isSupported) {
            return;
        }
        TinyLogUtils.w(TinyCanvasConstant.TAG, info);
    }

    public static void w(Throwable throwable) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(throwable, null, redirect, "14", Throwable.class, void.class).isSupported) {
            return;
        }
        LoggerFactory.getTraceLogger().warn(TinyCanvasConstant.TAG, throwable);
    }

    @Keep
    public static void nativeLog(int level, String info) {
        ChangeQuickRedirect redirect = patchRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{level, info, int.class, String.class, void.class}, null, redirect, "9").isSupported) {
            return;
        }
        // Level 0 logs info, 1 logs warn and 2 logs error, all under TAG, and 3 logs info under
        // LIFE_CYCLE_TAG. Any other value, such as -1 or 4, matches no case and logs nothing.
        switch (level) {
            case 0:
                TinyLogUtils.i(info);
                break;
            case 1:
                TinyLogUtils.w(info);
                break;
            case 2:
                TinyLogUtils.e(info);
                break;
            case 3:
                TinyLogUtils.i(TinyCanvasConstant.LIFE_CYCLE_TAG, info);
                break;
        }

    }

    /**
     * Shared by every method in this class; while it is null, every method logs normally.
     */
    public static ChangeQuickRedirect patchRedirect;
}
