/*
 * Reports a canvas page-view event through AntEvent. tracePVEvent fills a builder with a fixed
 * event ID, the tinyapp-monitor biz type, logger level 2, the app and canvas IDs and the string
 * code of a PV_TYPE constant, then appends caller-supplied pairs and sends the event. The nested
 * enum maps each canvas creation path to the code written under the type key. Both methods first
 * offer the call to an installed quickRedirect and stop if it reports the call as handled.
 */
package com.alipay.mobile.tinycanvas.trace.biz;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class PVBizEvent {

    private static final String PV_EVENT_CODE = "101142";

    public static final String JSI_KEY = "jsi";

    public static final String APPX_VERSION_KEY = "appx";

    public static final String BACKEND_KEY = "backend";

    public static ChangeQuickRedirect quickRedirect;

    /**
     * type must be non-null because its code is read unconditionally; params may be null or empty,
     * in which case only the fixed keys are sent.
     */
    public static void tracePVEvent(String appId, String canvasId, PV_TYPE type, Map<String, String> params) {
        if (quickRedirect != null) {
            if (PatchProxy.proxy(new Object[]{appId, canvasId, type, params, String.class, String.class, PV_TYPE.class, Map.class, Void.TYPE}, null, quickRedirect, "1").isSupported) {
                return;
            }
        }

        AntEvent.Builder builder = new AntEvent.Builder();
        builder.setEventID(PV_EVENT_CODE);
        builder.setBizType("tinyapp-monitor");
        builder.setLoggerLevel(2);
        builder.addExtParam("appId", appId);
        builder.addExtParam("canvasId", canvasId);
        builder.addExtParam("type", type.getType());
        // 额外参数
        if (params != null && !params.isEmpty()) {
            // Extra pairs are added after the fixed keys, one per map entry.
            for (String key : params.keySet()) {
                builder.addExtParam(key, params.get(key));
            }
        }

        AntEvent event = builder.build();
        event.send();
    }

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")

    public enum PV_TYPE {

        CREATE_CANVAS_BINDING("1"),

        CREATE_OFFSCREEN_CANVAS_BINDING("2"),

        CREATE_CANVAS_CONTEXT_BRIDGE("3"),

        CREATE_CANVAS_CONTEXT_BINDING("4");

        /**
         * When set and reporting the call as handled, its result replaces mType.
         */
        public static ChangeQuickRedirect quickRedirect;

        private String mType;

        private PV_TYPE(String type) {
            mType = type;
        }

        public String getType() {
            if (quickRedirect != null) {
                PatchProxyResult proxy = PatchProxy.proxy(this, quickRedirect, "2", String.class);
                if (proxy.isSupported) {
                    return (String) proxy.result;
                }
            }
            return mType;
        }
    }

}
