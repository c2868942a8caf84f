/*
 * A JUnit test run under Robolectric that stands in for the host around the canvas library and
 * prints what each entry point returns. It registers the application context, host services and
 * config keys first. It then loads one app through the Nebula extension and runs the six example
 * classes in a fixed order. The two config services are static and shared, and later examples add
 * their own keys to them. Every example reports through the shared print helper, so output lines
 * carry one prefix and Bundles print with sorted keys.
 */
package com.alipay.mobile.canvas.example;

import android.app.Application;
import android.os.Bundle;

import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alibaba.ariver.kernel.common.service.RVConfigService;
import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.downgrade.DowngradeService;
import com.alipay.mobile.framework.MicroApplicationContext;
import com.alipay.mobile.framework.service.common.TaskScheduleService;
import com.alipay.mobile.canvas.extension.CanvasNebulaExtension;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: plays the hosts' part (the app container, the web container, Cube, the card SDK
 * and the engine) under Robolectric, calls the library's entry classes and prints what came
 * back. Run with: mvn -B -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alipay.mobile.canvas.media.CanvasVideoRecorderProxy", shadows = MediaExample.RecorderNativeSide.class)
public class CanvasExample {

    /**
     * Later examples add keys to this same instance, which setUpHost registers under
     * ConfigService's name, so their keys land in the registered service.
     */
    static final ConfigService configService = new ConfigService();
    /**
     * Installed through RVProxy in setUpHost; the only key it gets is ta_jsiWorkerCfg.
     */
    static final RVConfigService rvConfigService = new RVConfigService();

    @Test
    public void run() {
        // Host set-up runs first because appLoad and the examples read the application context and
        // services it registers, for example CubeExample's top activity and EmbedExample's
        // DowngradeService lookup.
        setUpHost();
        // appLoad uses the app id 2021000000000001 and session-1, which CubeExample and
        // EmbedExample reuse; EngineExample runs under its own app id and session.
        appLoad();
        EngineExample.run();
        ImageExample.run();
        CubeExample.run();
        CardExample.run();
        MediaExample.run();
        EmbedExample.run();
    }

    /**
     * What the wallet hands in: its context, that it is the wallet, and its config services.
     */
    private void setUpHost() {
        Application app = RuntimeEnvironment.getApplication();
        // The context is set before getMicroApplicationContext is read on the next line.
        LauncherApplicationAgent.getInstance().setApplicationContext(app);
        MicroApplicationContext services = LauncherApplicationAgent.getInstance().getMicroApplicationContext();
        services.registerService(ConfigService.class.getName(), configService);
        services.registerService(DowngradeService.class.getName(), new DowngradeService());
        services.registerService(TaskScheduleService.class.getName(), new TaskScheduleService());
        services.registerService(MultimediaImageService.class.getName(), new MultimediaImageService());
        RVProxy.set(RVConfigService.class, rvConfigService);
        H5Utils.setContext(app);
        H5Utils.setInWallet(true);
        // The whitelisted app id is the one appLoad, CubeExample and EmbedExample use;
        // EngineExample's app id 2021000000000002 is not in it.
        configService.setConfig("ta_nativeCanvas_android", "{\"useNativeCanvas\":true,\"whiteList\":\"2021000000000001\",\"useBindingCanvas\":\"all\"}");
        configService.setConfig("tiny_nativeCanvasSelfDraw", "{\"enable\":true}");
        configService.setConfig("tiny_nativeCanvasUcRenderMode", "{\"ucRenderMode\":\"3\",\"appIds\":\"2021000000000001\"}");
        configService.setConfig("tiny_nativeCanvasGameMode", "{\"enable\":false}");
        rvConfigService.setConfig("ta_jsiWorkerCfg", "{\"enable\":true,\"whiteList\":\"*\"}");
    }

    /**
     * The app container loads an app and the extension injects the canvas start params.
     */
    private void appLoad() {
        Bundle startParams = new Bundle();
        startParams.putString("appxRouteFramework", "YES");
        startParams.putString("onlineHost", "https://2021000000000001.example.test/");
        // The app id and session id here match the whitelist above and EmbedExample's SESSION_ID.
        NebulaApp app = new NebulaApp("2021000000000001", "session-1", startParams);
        new CanvasNebulaExtension().onLoadResult(app, new AppLoadResult());
        print("start params after onLoadResult", startParams);
    }

    /**
     * Turns a Bundle into "{key=value, ...}" with keys sorted by a TreeSet, so output order is
     * stable across runs; any other value goes through string concatenation, so null prints as
     * "null".
     */
    static void print(String what, Object value) {
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            StringBuilder sb = new StringBuilder("{");
            for (String key : new java.util.TreeSet<String>(bundle.keySet())) {
                // The separator is added only once sb holds more than the opening brace; e.g. keys
                // b=2 and a=1 print as {a=1, b=2}.
                sb.append(sb.length() > 1 ? ", " : "").append(key).append('=').append(bundle.get(key));
            }
            value = sb.append('}').toString();
        }
        System.out.println("[example] " + what + ": " + value);
    }
}
