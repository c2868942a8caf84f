// Stand-in for the Cube container's component helper: fires component events into a sink the host sets.
package com.alipay.mobile.antcube.componment;

import com.dalvebex.cube.cubecore.api.SimpleJSCallback;

import java.util.Map;

public class AntComponentHelper {
    public interface EventSink {
        void onEvent(String eventName, Map<String, Object> componentData, Map<String, Object> event, SimpleJSCallback callback);
    }

    private static volatile EventSink eventSink;

    public static void setEventSink(EventSink sink) {
        eventSink = sink;
    }

    public static void fireEvent(String eventName, Map<String, Object> componentData, Map<String, Object> event, SimpleJSCallback callback) {
        EventSink sink = eventSink;
        if (sink != null) {
            sink.onEvent(eventName, componentData, event, callback);
        }
    }
}
