/*
 * Static logging helpers over the LoggerFactory trace logger. The tag-taking overloads map v, d,
 * i, w and e to verbose, debug, info, warn and error. The shorter overloads add TAG and delegate
 * to those tag-taking forms, so one such call passes through PatchProxy twice, once in each
 * method. Every method first offers its arguments to PatchProxy under its own index string and
 * skips its body when the proxy reports the call as supported.
 */
package com.alipay.mobile.canvas.util;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class LogUtils {
    /**
     * Tag used by every overload that takes no tag of its own.
     */
    public static final String TAG = "AntCanvas:Base";
    public static ChangeQuickRedirect instantRunRedirect;

    /**
     * Delegates to i(String, String), so the message is logged at info level under TAG.
     */
    public static void i(String message) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{message}, null, instantRunRedirect, "7", new Class[]{String.class}, Void.TYPE).isSupported) {
            i(TAG, message);
        }
    }

    public static void w(String message) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{message}, null, instantRunRedirect, "10", new Class[]{String.class}, Void.TYPE).isSupported) {
            w(TAG, message);
        }
    }

    /**
     * Routes to w(String, Throwable), so the throwable reaches the logger's warn overload that
     * accepts a throwable, not a message string.
     */
    public static void w(Throwable error) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{error}, null, instantRunRedirect, "13", new Class[]{Throwable.class}, Void.TYPE).isSupported) {
            w(TAG, error);
        }
    }

    public static void e(String message) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{message}, null, instantRunRedirect, "2", new Class[]{String.class}, Void.TYPE).isSupported) {
            e(TAG, message);
        }
    }

    /**
     * Routes to e(String, Throwable) under TAG; no message text is added.
     */
    public static void e(Throwable error) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{error}, null, instantRunRedirect, "6", new Class[]{Throwable.class}, Void.TYPE).isSupported) {
            e(TAG, error);
        }
    }

    public static void v(String tag, String content) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, content}, null, instantRunRedirect, "9", new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().verbose(tag, content);
        }
    }

    public static void d(String tag, String content) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, content}, null, instantRunRedirect, "1", new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().debug(tag, content);
        }
    }

    public static void i(String tag, String content) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, content}, null, instantRunRedirect, "8", new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().info(tag, content);
        }
    }

    public static void e(String tag, String content) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, content}, null, instantRunRedirect, "3", new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().error(tag, content);
        }
    }

    /**
     * The only overload that passes both a message and a throwable to the logger in one call.
     */
    public static void e(String tag, String message, Throwable error) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, message, error}, null, instantRunRedirect, "4", new Class[]{String.class, String.class, Throwable.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().error(tag, message, error);
        }
    }

    public static void e(String tag, Throwable error) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, error}, null, instantRunRedirect, "5", new Class[]{String.class, Throwable.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().error(tag, error);
        }
    }

    public static void w(String tag, String content) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, content}, null, instantRunRedirect, "11", new Class[]{String.class, String.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().warn(tag, content);
        }
    }

    public static void w(String tag, Throwable error) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{tag, error}, null, instantRunRedirect, "12", new Class[]{String.class, Throwable.class}, Void.TYPE).isSupported) {
            LoggerFactory.getTraceLogger().warn(tag, error);
        }
    }
}
