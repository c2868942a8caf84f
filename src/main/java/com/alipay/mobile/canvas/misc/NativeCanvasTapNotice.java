/*
 * Counts taps on a native canvas view and, on the fifth tap within two seconds of the first, pops
 * up a debug alert. The alert shows the canvas id and size plus the console-channel,
 * compact-protocol, mixed-render and self-draw flags. onGestureEventForShowDebugInfo keeps only
 * tap events and builds the message. handleTap tracks the time window in firstTimestamp and
 * tapCount. The two config flags are read lazily on the first tap. appId should be set before that
 * tap, because it decides the console flag.
 */
package com.alipay.mobile.canvas.misc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.canvas.util.AlipayCanvasUtil;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.app.ui.ActivityResponsable;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;

/**
 * 功能说明：点击5次触发预警
 */
public class NativeCanvasTapNotice {
    /**
     * Start of the current counting window in milliseconds; 0 means no window has started yet.
     */
    private long firstTimestamp = 0;
    /**
     * Length of the counting window in milliseconds, measured from the first tap rather than
     * sliding.
     */
    private long interval = 2000;
    private int tapCount = 0;
    /**
     * Number of taps within the window needed to show the alert.
     */
    private int activateCount = 5;
    private String domId;
    private String appId;
    private boolean selfDraw;
    /**
     * Stays null until the config is parsed; a non-null value means parsing has finished.
     */
    private Boolean debugIsMsgChannelByConsoleLog;
    private boolean debugUseCompactProtocol;

    public void setDomId(String domId) {
        this.domId = domId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSelfDraw(boolean selfDraw) {
        this.selfDraw = selfDraw;
    }

    @SuppressLint("DefaultLocale")
    public void onGestureEventForShowDebugInfo(View eventTargetView, String eventName, int cw, int ch) {
        // Only events whose name contains "onTap" count; a null view or empty name is ignored.
        if (eventTargetView != null && !TextUtils.isEmpty(eventName) && eventName.contains("onTap")) {
            // If parsing throws before the flag is assigned, it stays null and parsing is tried
            // again on the next tap.
            if (debugIsMsgChannelByConsoleLog == null) {
                parseConfigForDebug();
            }
            // Mixed rendering is checked on every tap, whereas the two config flags are cached.
            boolean mixRender = TinyCanvasUtil.isEmbedMixRender(eventTargetView);
            String debugInfo = String.format("NativeCanvas\n" +
                            "id:%s,画布尺寸: (%d,%d)\n" +
                            "配置：console通道(%s),压缩协议(%s),混合渲染(%s),自绘(%s)",
                    this.domId, cw, ch,
                    Boolean.TRUE.equals(debugIsMsgChannelByConsoleLog) ? "true" : "false",
                    debugUseCompactProtocol ? "true" : "false",
                    mixRender ? "true" : "false",
                    this.selfDraw ? "true" : "false");
            handleTap(eventTargetView.getContext(), debugInfo);
        }
    }

    private void handleTap(Context context, String msg) {
        long ts = System.currentTimeMillis();
        // Example: taps at 0, 400, 800, 1200 and 1600 ms give counts 1 to 5, and the alert fires
        // at 1600. A tap at 2100 ms would instead start a new window with count 1.
        if (this.firstTimestamp <= 0) {
            reset(ts);
            ++this.tapCount;
        } else {
            long diff = ts - firstTimestamp;
            if (diff > interval) {
                reset(ts);
                ++this.tapCount;
            } else {
                ++this.tapCount;
                if (this.tapCount >= this.activateCount) {
                    alert(context, msg);
                    // After an alert, the window restarts at this tap with a count of 0, so five
                    // further taps are needed for the next alert.
                    reset(ts);
                }
            }
        }
    }

    private void parseConfigForDebug() {
        try {
            boolean isMsgChannelByConsoleLog = false;
            String messageChannel = AlipayCanvasUtil.getConfigServiceValue("tiny_apiMessageChannel");
            if (!TextUtils.isEmpty(messageChannel)) {
                JSONObject jo = JSON.parseObject(messageChannel);
                if (jo != null) {
                    // A missing enableConsole, or an appId never set, leaves the console channel off.
                    Boolean enableConsole = (Boolean)jo.get("enableConsole");
                    String appIds = (String)jo.get("appIds");
                    // appIds is matched by substring, or by the wildcard "*". Casting a
                    // non-Boolean or non-String value throws, and the catch below handles it.
                    boolean allow = Boolean.TRUE.equals(enableConsole) && !TextUtils.isEmpty(appIds)
                            && (TextUtils.equals("*", appIds) || appId != null && appIds.contains(appId));
                    if (allow) {
                        isMsgChannelByConsoleLog = true;
                    }
                }
            }
            debugIsMsgChannelByConsoleLog = isMsgChannelByConsoleLog;

            String useCompactProtocol = AlipayCanvasUtil.getConfigServiceValue("tiny_nativeCanvasCompactProtocol");
            // Case-insensitive, so a value of "true" or "True" enables the flag; anything else,
            // including empty, disables it.
            debugUseCompactProtocol = TextUtils.equals("TRUE", TextUtils.isEmpty(useCompactProtocol) ? "" : useCompactProtocol.toUpperCase());
        } catch (Exception ex) {
            LogUtils.w(ex);
        }
    }

    private void reset(long ts) {
        this.firstTimestamp = ts;
        this.tapCount = 0;
    }

    private void alert(Context context, String msg) {
        // Nothing is shown if the context cannot present alerts.
        if (context instanceof ActivityResponsable) {
            ((ActivityResponsable)context).alert("", msg, "确定", null, "", null);
        }
    }
}
