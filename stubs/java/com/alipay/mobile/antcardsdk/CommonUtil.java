// Stand-in for the card SDK's utilities: widget events go to a sink the host sets.
package com.alipay.mobile.antcardsdk;

import com.alipay.mobile.antcardsdk.api.CSWidgetControl;
import com.alipay.mobile.antcardsdk.api.base.CSCallback;

import java.util.Map;

public class CommonUtil {
    public interface WidgetEventSink {
        void onWidgetEvent(CSWidgetControl<?> control, Map<String, Object> widgetData, String eventName,
                           Map<String, Object> params, CSCallback callback);
    }

    private static volatile WidgetEventSink eventSink;

    public static void setWidgetEventSink(WidgetEventSink sink) {
        eventSink = sink;
    }

    public static void sendWidgetEvent(CSWidgetControl<?> control, Map<String, Object> widgetData, String eventName,
                                       Map<String, Object> params, CSCallback callback) {
        WidgetEventSink sink = eventSink;
        if (sink != null) {
            sink.onWidgetEvent(control, widgetData, eventName, params, callback);
        }
    }
}
