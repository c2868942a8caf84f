/*
 * Records canvas performance data in two ways. stub wraps a timestamp and track ID in an
 * Event.Stub and passes it to the ariver EventTracker against the node of the engine for the given
 * instance, found through getTargetNode. traceFirstDrawCallCost instead sends an AntEvent with
 * timing values, the app's configured canvas backend and a validity flag, then writes a log line.
 * Every method first lets an installed quickRedirect handle the call, each under its own key.
 */
package com.alipay.mobile.tinycanvas.trace.perform;

import com.alibaba.ariver.engine.api.EngineStack;
import com.alibaba.ariver.engine.api.RVEngine;
import com.alibaba.ariver.kernel.api.node.Node;
import com.alibaba.ariver.kernel.api.track.Event;
import com.alibaba.ariver.kernel.api.track.EventTracker;
import com.alibaba.ariver.kernel.common.RVProxy;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class PerformanceEvent {

    private static final String PERF_FIRST_DRAW_CALL_COST_EVENT_CODE = "101219";

    public static final String Attr_FIRST_DRAW_CALL_BINDING = "Attr_FIRST_DRAW_CALL_BINDING";
    public static final String Attr_FIRST_DRAW_CALL_BRIDGE = "Attr_FIRST_DRAW_CALL_BRIDGE";
    public static final String Attr_NB_RENDER_READY = "Attr_NB_RENDER_READY";

    /**
     * Engine type under which EngineStack is searched, both for the instance lookup and for the
     * fallback.
     */
    public static final String ENGINE_TYPE = "WEB";

    public static ChangeQuickRedirect quickRedirect;

    public static void stub(String instanceId, String trackId, long nowTime) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{instanceId, trackId, nowTime, String.class, String.class, long.class, Void.TYPE},
                null, quickRedirect, "3").isSupported) {
            return;
        }

        event(instanceId, new Event.Stub(nowTime).setTrackId(trackId));
    }

    private static void event(String instanceId, Event event) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{instanceId, event, String.class, Event.class, Void.TYPE},
                null, quickRedirect, "1").isSupported) {
            return;
        }

        // With no node the event is dropped; otherwise the lookup is run a second time to obtain
        // the node passed to the tracker.
        if (getTargetNode(instanceId) != null) {
            RVProxy.get(EventTracker.class).event(getTargetNode(instanceId), event);
        }
    }

    private static Node getTargetNode(String instanceId) {
        Node targetNode = null;
        if (quickRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(instanceId, null,
                    quickRedirect, "2", String.class, Node.class);
            if (proxy.isSupported) {
                return (Node) proxy.result;
            }
        }
        // Looks up the engine registered for this instance ID; if none is found, the top engine
        // proxy of the same type is used instead, and only when that is also missing is an error
        // logged and null returned.
        RVEngine engine = EngineStack.getInstance().getByInstanceId(ENGINE_TYPE, instanceId);
        if (engine == null) {
            RVEngine engineProxy = EngineStack.getInstance().getTopProxy(ENGINE_TYPE);
            if (engineProxy != null) {
                targetNode = engineProxy.getNode();
            } else {
                TinyLogUtils.e("trace get engineProxy is null");
            }
        } else {
            targetNode = engine.getNode();
        }
        return targetNode;
    }


    public static void traceFirstDrawCallCost(String appId, String canvasId, int type, long timecost, long errcode, boolean valid) {
        if (quickRedirect != null && PatchProxy.proxy(
                new Object[]{appId, canvasId, type, timecost, errcode, valid,
                        String.class, String.class, int.class, long.class, long.class, boolean.class, Void.TYPE},
                null, quickRedirect, "4").isSupported) {
            return;
        }
        AntEvent.Builder builder = new AntEvent.Builder();
        builder.setEventID(PERF_FIRST_DRAW_CALL_COST_EVENT_CODE);
        builder.setBizType("tinyapp-monitor");
        builder.setLoggerLevel(2);
        // Backend comes from the per-app canvas config and is sent in its toString form.
        TinyCanvasConstant.CanvasBackendType backendType = CanvasConfigService.getCanvasBackendConfig(appId);
        builder.addExtParam("appId", appId);
        builder.addExtParam("canvasId", canvasId);
        // Numbers and the flag are turned into strings: for example timecost 35, errcode 0 and
        // valid true give time "35", surfaceTime "0", valid "true" and the log line
        // "PerformanceEvent.traceFirstDrawCallCost 35 0 true".
        builder.addExtParam("time", String.valueOf(timecost));
        // The errcode argument is reported under the surfaceTime key, not under an error key.
        builder.addExtParam("surfaceTime", String.valueOf(errcode));
        builder.addExtParam("type", String.valueOf(type));
        builder.addExtParam("backend", backendType.toString());
        builder.addExtParam("valid", String.valueOf(valid));
        AntEvent event = builder.build();
        event.send();
        TinyLogUtils.i("PerformanceEvent.traceFirstDrawCallCost " + timecost + " " + errcode + " " + valid);
    }


}
