// Stand-in for the card SDK's native widget base: keeps the view it built and routes JS events through CommonUtil.
package com.alipay.mobile.antcardsdk.api;

import android.content.Context;
import android.view.View;

import com.alipay.mobile.antcardsdk.CommonUtil;
import com.alipay.mobile.antcardsdk.api.base.CSCallback;

import java.util.Map;

public abstract class CSWidgetControl<T extends View> {
    public static class CSSize {
        public int width;
        public int height;

        public CSSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Context context;
    private Map<String, Object> widgetData;
    private T widgetView;

    public CSWidgetControl(Context context) {
        this.context = context;
    }

    // What the card engine does when it lays out the widget: builds the view and keeps it with its data.
    public T loadWidgetView(Map<String, Object> data, View successor, int width, int height) {
        widgetData = data;
        widgetView = createWidgetView(context, data, successor, width, height);
        return widgetView;
    }

    public T getWidgetView() {
        return widgetView;
    }

    public void sendEventToJS(String eventName, Map<String, Object> params, CSCallback callback) {
        CommonUtil.sendWidgetEvent(this, widgetData, eventName, params, callback);
    }

    public abstract T createWidgetView(Context context, Map<String, Object> data, View successor, int width, int height);

    public abstract void modifyData(Map<String, Object> data);

    public abstract CSSize sizeOfWidgetView(Map<String, String> measureConfig, Map<String, Object> attrs,
                                            Map<String, Object> ext, int defaultWidth, int defaultHeight);

    public abstract void invokeMethod(String method, Object params, CSCallback callback);

    public abstract void onAppear(org.json.JSONObject data);

    public abstract void onDisappear(org.json.JSONObject data);

    public abstract void onForeground(org.json.JSONObject data);

    public abstract void onBackground(org.json.JSONObject data);

    public abstract void onDestroy();
}
