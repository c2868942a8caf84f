// Stand-in for the web container's reply channel of one bridge call. The library calls
// sendBridgeResult(JSONObject) and sendError(H5Event, Error); the other members exist because the
// library's own implementations override them, and default to doing nothing.
package com.alipay.mobile.h5container.api;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

public interface H5BridgeContext {
    boolean sendBridgeResult(JSONObject result);

    boolean sendError(H5Event event, H5Event.Error error);

    default boolean sendBridgeResult(String key, Object value) {
        return false;
    }

    default boolean sendBack(JSONObject result, boolean isUseClone) {
        return false;
    }

    default boolean sendBridgeResultWithCallbackKept(JSONObject result) {
        return false;
    }

    default boolean sendBridgeResultWithCallbackKept(String key, Object value) {
        return false;
    }

    default String getId() {
        return null;
    }

    default String getInvokeType() {
        return null;
    }

    default Activity getActivity() {
        return null;
    }

    default void sendToWeb(String event, JSONObject params, H5CallBack callBack) {
    }

    default void sendSuccess() {
    }

    default void sendError(int errType, String errResult) {
    }

    default void sendNoRigHtToInvoke() {
    }

    default void sendNoRigHtToInvoke4NewJSAPIPermission() {
    }

    default void sendNotGrantPermission() {
    }

    default void useCancel() {
    }

    default void onCallback(JSONObject result, boolean keepCallback) {
    }
}
