/*
 * Reports canvas initialisation failures as AntEvents with a fixed error event ID, the
 * tinyapp-monitor biz type and logger level 2, carrying app ID, type, reason and content as extra
 * parameters. The three-argument overload forwards to the four-argument one with an empty content,
 * so both send the same keys. Each overload checks quickRedirect under its own key before doing
 * its own work.
 */
package com.alipay.mobile.tinycanvas.trace.error;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class InitFailedEvent {

    private static final String CANVAS_INIT_FAILED_ERROR_CODE = "102098";

    public static final String INIT_CANVAS_ENV_FAILED = "init_event_failed";

    /**
     * These numeric codes are the same strings PVBizEvent.PV_TYPE uses for its four creation
     * paths.
     */
    public static final String CREATE_BINDING_CANVAS_FALED = "1";

    public static final String CREATE_BINDING_OFFSCREEN_CANVAS_FAILED = "2";

    public static final String CREATE_BRIDGE_CANVAS_CONTEXT_FAILED = "3";

    public static final String CREATE_BINDING_CANVAS_CONTEXT_FAILED = "4";

    public static ChangeQuickRedirect quickRedirect;

    public static void traceInitFailedEvent(String appId, String type, String reason) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{appId, type, reason, String.class, String.class, String.class, Void.TYPE},
                null, quickRedirect, "1").isSupported) {
            return;
        }

        // Content is set to an empty string so this overload sends the same four keys as the full
        // one.
        traceInitFailedEvent(appId, type, reason, "");
    }

    public static void traceInitFailedEvent(String appId, String type, String reason, String content) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{appId, type, reason, content,
                        String.class, String.class, String.class, String.class, Void.TYPE},
                null, quickRedirect, "2").isSupported) {
            return;
        }

        // Each call builds and sends a new event; nothing is kept between calls.
        AntEvent.Builder builder = new AntEvent.Builder();
        builder.setEventID(CANVAS_INIT_FAILED_ERROR_CODE);
        builder.setBizType("tinyapp-monitor");
        builder.setLoggerLevel(2);
        builder.addExtParam("appId", appId);
        builder.addExtParam("type", type);
        builder.addExtParam("reason", reason);
        builder.addExtParam("content", content);

        AntEvent event = builder.build();
        event.send();
    }
}
