/*
 * Starts the native canvas graphics stack once per process. initIfNot runs under a lock. It
 * registers an image processor, initializes the graphics launcher, installs the feature config
 * manager only on a good launcher status, and then loads the antcanvas library. hasInited reads
 * the same flag under the same lock, so callers see the state only before a start has begun or
 * after it has finished. The flag is set before any work, so a failed start is not retried by
 * later calls.
 */
package com.alipay.mobile.tinycanvas;

import android.support.annotation.Keep;

import com.alipay.antgraphic.APAntGfxLauncher;
import com.alipay.antgraphic.AntGfxLauncher;
import com.alipay.antgraphic.host.CanvasHost;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.common.utils.load.LibraryLoadUtils;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.config.TinyCanvasFeatureConfigMgr;
import com.alipay.mobile.tinycanvas.image.TinyImageProcessor;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.error.InitFailedEvent;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
@Keep
public class CanvasBooter {

    public static ChangeQuickRedirect instantRunRedirect;

    private static final String SO_ANTCANVAS = "antcanvas";

    /**
     * Guarded by lock; once it is true, initIfNot does no further work.
     */
    private static boolean hasInit = false;

    private static final Object lock = new Object();

    public static boolean hasInited() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, instantRunRedirect, "2",
                    new Class[0], Boolean.TYPE);
            if (proxyResult.isSupported) {
                return (Boolean) proxyResult.result;
            }
        }
        synchronized (lock) {
            return hasInit;
        }
    }

    public static void initIfNot(String bizId) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{bizId}, null, instantRunRedirect, "3",
                new Class[]{String.class}, Void.TYPE).isSupported) {
            synchronized (lock) {
                TinyLogUtils.i("CanvasBooter Init: " + bizId);
                if (!hasInit) {
                    // Set before the steps below, so a failure in them still marks the stack as
                    // started.
                    hasInit = true;

                    TinyCanvasIsolateManager.getInstance().registerImageProcessor(new TinyImageProcessor());

                    AntGfxLauncher.InitConfig config = new AntGfxLauncher.InitConfig();
                    // The comparison ignores case and equalsIgnoreCase(null) is false, so a
                    // missing value or "true" gives loadSkiaSo true, while "false" or "FALSE"
                    // gives false.
                    config.loadSkiaSo = !"false".equalsIgnoreCase(CanvasConfigService.getConfigServiceValue("tiny_nativeCanvasAllowLoadSkiaSo"));
                    TinyLogUtils.i("CanvasBooter:AntGfxLauncher.init " + "loadSkiaSo:" + config.loadSkiaSo);
                    int result = APAntGfxLauncher.init(config);
                    TinyLogUtils.i("CanvasBooter:AntGfxLauncher.init " + "result=" + result);

                    // Any status other than STATUS_OK or STATUS_INITED is traced as an init
                    // failure, and the library load below still runs.
                    if (result != AntGfxLauncher.InitConfig.STATUS_OK && result != AntGfxLauncher.InitConfig.STATUS_INITED) {
                        InitFailedEvent.traceInitFailedEvent(bizId, "init_event_failed", "AntGfx Launcher InitFailed");
                    } else {
                        CanvasHost.getInstance().setCanvasFeatureConfigMgr(new TinyCanvasFeatureConfigMgr());
                    }

                    // The load result is only logged; it does not affect hasInit.
                    TinyLogUtils.i("CanvasBooter:load " + SO_ANTCANVAS + " :" + loadSo(SO_ANTCANVAS));
                }
            }
        }
    }

    private static boolean loadSo(String libName) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{libName}, null, instantRunRedirect, "4",
                    new Class[]{String.class}, Boolean.TYPE);
            if (proxyResult.isSupported) {
                return (Boolean) proxyResult.result;
            }
        }
        // Loads through the class loader of LauncherApplicationAgent; the boolean reports whether
        // the load succeeded.
        return LibraryLoadUtils.loadLibraryHasResult(libName, false,
                LauncherApplicationAgent.class.getClassLoader());
    }
}
