package com.alipay.mobile.canvas;

import android.app.Application;

import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.util.H5Utils;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the wallet host for the tests: its context and config services. The library caches the
 * config service in statics, so one instance serves every test and is emptied between them.
 */
public class TestHost {
    public static final ConfigService CONFIG = new ConfigService();
    public static final RVConfigService RV_CONFIG = new RVConfigService();
    private static final java.util.Set<String> usedKeys = new java.util.HashSet<String>();

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        LauncherApplicationAgent.getInstance().setApplicationContext(app);
        LauncherApplicationAgent.getInstance().getMicroApplicationContext()
                .registerService(ConfigService.class.getName(), CONFIG);
        RVProxy.set(RVConfigService.class, RV_CONFIG);
        H5Utils.setContext(app);
        H5Utils.setInWallet(true);
        for (String key : usedKeys) {
            CONFIG.setConfig(key, null);
            RV_CONFIG.setConfig(key, null);
        }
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
