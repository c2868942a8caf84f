/*
 * Loads the native canvas library and starts the canvas engine once per process. hasInited and
 * initIfNot share one lock. initIfNot registers the image processor and runs the graphics
 * launcher; only if the launcher succeeds does it install the feature config manager.
 */
package com.alipay.mobile.canvas.misc;

import android.support.annotation.Keep;

import com.alipay.antgraphic.APAntGfxLauncher;
import com.alipay.antgraphic.AntGfxLauncher;
import com.alipay.antgraphic.host.CanvasHost;
import com.alipay.mobile.canvas.plugin.TinyImageProcessorImpl;
import com.alipay.mobile.tinycanvas.misc.TinyCanvasFeatureConfigMgr;
import com.alipay.mobile.tinycanvas.misc.TinyCanvasManager;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

/**
 * 功能说明：画布引擎启动器
 */
@Keep
public class CanvasBooter {

    private static boolean hasInit = false;
    private static final Object lock = new Object();

    /**
     * 是否已经初始化
     */
    public static boolean hasInited() {
        synchronized (lock) {
            return hasInit;
        }
    }

    /**
     * 初始化画布引擎（仅初始化1次）
     */
    public static void initIfNot() {
        synchronized (lock) {
            if (!hasInit) {
                // The flag is set before the work below, so if the launcher init returns false,
                // later calls do not retry it.
                hasInit = true;

                TinyLogUtils.i("CanvasBooter:register image processor");
                TinyCanvasManager.getInstance().registerImageProcessor(new TinyImageProcessorImpl());

                TinyLogUtils.i("CanvasBooter:AntGfxLauncher.init");
                AntGfxLauncher.InitConfig initConfig = new AntGfxLauncher.InitConfig();
                boolean result = APAntGfxLauncher.init(initConfig);
                TinyLogUtils.i("CanvasBooter:AntGfxLauncher.init:result="+result);
                // The image processor stays registered even when the launcher fails; only the
                // feature config manager depends on the result.
                if (result) {
                    CanvasHost.getInstance().setCanvasFeatureConfigMgr(new TinyCanvasFeatureConfigMgr());
                }
            }
        }
    }

    static {
        // Runs when the class is first initialized, so the native library is loaded before
        // hasInited or initIfNot can execute.
        System.loadLibrary("antcanvas");
    }
}
