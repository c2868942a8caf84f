/*
 * Reports canvas render errors as AntEvents built the same way as initialisation failures but
 * under a separate event ID: tinyapp-monitor biz type, logger level 2, and app ID, type, reason
 * and content as extra parameters. The short overload forwards with an empty content, and each
 * overload consults quickRedirect under its own key before sending.
 */
package com.alipay.mobile.tinycanvas.trace.error;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class RenderErrorEvent {

    private static final String CANVAS_RENDER_ERROR_EVENT_CODE = "102099";

    public static final String INVALID_DIMENSION = "invalid_dimension";

    public static final String CANVAS_BINDING_RENDER_ERROR = "1";

    public static final String CANVAS_BRIDGE_RENDER_ERROR = "2";

    public static final String IMAGE_LOAD_ERROR = "3";

    public static final String FONT_USE_ERROR = "4";

    public static ChangeQuickRedirect quickRedirect;

    public static void traceErrorEvent(String appId, String type, String reason) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{appId, type, reason, String.class, String.class, String.class, Void.TYPE},
                null, quickRedirect, "1").isSupported) {
            return;
        }

        // An empty content keeps the four keys identical to those of the full overload.
        traceErrorEvent(appId, type, reason, "");
    }

    /**
     * Arguments are sent unchanged as strings; the method does not check that type is one of the
     * constants above, so any string is accepted.
     */
    public static void traceErrorEvent(String appId, String type, String reason, String content) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{appId, type, reason, content,
                        String.class, String.class, String.class, String.class, Void.TYPE},
                null, quickRedirect, "2").isSupported) {
            return;
        }

        AntEvent.Builder builder = new AntEvent.Builder();
        builder.setEventID(CANVAS_RENDER_ERROR_EVENT_CODE);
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
