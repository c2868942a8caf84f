/*
 * setUp binds the app context and registers the shared services. It then resets, in both config
 * services, every key written through config or rvConfig since the last setUp. Each test thus
 * starts with those keys unset while keeping the same service instances.
 */
package com.alipay.mobile.canvas;

import android.app.Application;

import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.downgrade.DowngradeService;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.TaskScheduleService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.util.H5Utils;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the wallet host for the tests: its context, config and other services. The library caches the
 * config service in statics, so one instance serves every test and is emptied between them.
 */
public class TestHost {
    public static final ConfigService CONFIG = new ConfigService();
    public static final RVConfigService RV_CONFIG = new RVConfigService();
    public static final DowngradeService DOWNGRADE = new DowngradeService();
    private static final TaskScheduleService TASKS = new TaskScheduleService();
    private static final MultimediaImageService IMAGES = new MultimediaImageService();
    /**
     * Records keys from both config and rvConfig; setUp clears each of them in both services,
     * whichever one set it.
     */
    private static final java.util.Set<String> usedKeys = new java.util.HashSet<String>();

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherApplicationAgent.getInstance().setApplicationContext(app);
        MicroApplicationContext services = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
        services.registerService(ConfigService.class.getName(), CONFIG);
        services.registerService(DowngradeService.class.getName(), DOWNGRADE);
        services.registerService(TaskScheduleService.class.getName(), TASKS);
        services.registerService(MultimediaImageService.class.getName(), IMAGES);
        RVProxy.set(RVConfigService.class, RV_CONFIG);
        H5Utils.setContext(app);
        H5Utils.setInWallet(true);
        // Runs after registration, so the reset goes to the same instances the library has already
        // picked up.
        for (String key : usedKeys) {
            CONFIG.setConfig(key, null);
            RV_CONFIG.setConfig(key, null);
        }
        // Emptied so the next setUp resets only keys written after this point.
        usedKeys.clear();
        return app;
    }

    public static void config(String key, String value) {
        usedKeys.add(key);
        CONFIG.setConfig(key, value);
    }

    public static void rvConfig(String key, String value) {
        usedKeys.add(key);
        RV_CONFIG.setConfig(key, value);
    }
}
