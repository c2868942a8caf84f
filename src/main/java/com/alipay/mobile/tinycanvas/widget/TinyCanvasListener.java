/*
 * Lifecycle and event callbacks a canvas host receives, covering creation, initialization, frame
 * rendering, gestures, pause, resume and disposal.
 */
package com.alipay.mobile.tinycanvas.widget;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

public interface TinyCanvasListener {

    void onCanvasCreate();

    void onCanvasInit();

    void onFrameRenderStart(String type, boolean remoteDebugEnabled);

    void onFrameRenderFinish(String type, boolean remoteDebugEnabled);

    void onFrameReceive();

    void onFrameSendFinish();

    void onCanvasChange();

    void onDispose();

    void onGestureEvent(View v, String type, JSONObject data);

    void onResume();

    void onPause();
}
