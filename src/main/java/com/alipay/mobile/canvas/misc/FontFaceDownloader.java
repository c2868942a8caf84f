/*
 * Downloads a font file by sending a "downloadFile" bridge event with the URL to the page's native
 * side, dispatched on a worker thread. The reply comes back through a private bridge context. That
 * context forwards only the JSON result of sendBridgeResult to the caller's Callback, and every
 * other context method is an empty stub.
 */
package com.alipay.mobile.canvas.misc;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;

/**
 * 功能说明：字体文件下载器
 */
public class FontFaceDownloader {

    /**
     * h5Page must be non-null, since its bridge is taken directly. The callback fires later, from
     * the bridge, not before this method returns.
     */
    public static void downloadFontFace(H5Page h5Page, String url, final Callback callback) {
        JSONObject param = new JSONObject();
        param.put("url", url);
        H5Bridge bridge = h5Page.getBridge();
        H5Event.Builder builder = new H5Event.Builder().action("downloadFile").param(param)
                .dispatcherOnWorkerThread(true);
        bridge.sendToNative(builder.build(), new FontFaceDownloaderContext(callback));
    }

    /**
     * Receives the raw JSON result of the download bridge call, unchanged.
     */
    public static interface Callback {
        public void onComplete(JSONObject json);
    }

    /**
     * Adapts the bridge reply to Callback. The callback is invoked without a null check, so
     * callers must supply one.
     */
    private static class FontFaceDownloaderContext implements H5BridgeContext {
        private Callback callback;

        FontFaceDownloaderContext(Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean sendBridgeResult(JSONObject result) {
            // This is the only path that reaches the callback. The method returns false after
            // forwarding.
            this.callback.onComplete(result);
            return false;
        }

        public boolean sendBridgeResult(String key, Object value) {
            return false;
        }

        public boolean sendBack(JSONObject result, boolean isUseClone) {
            return false;
        }

        public boolean sendBridgeResultWithCallbackKept(JSONObject result) {
            return false;
        }

        public boolean sendBridgeResultWithCallbackKept(String key, Object value) {
            return false;
        }

        public String getId() {
            return null;
        }

        public void sendToWeb(String event, JSONObject params, H5CallBack h5CallBack) {

        }

        public void sendSuccess() {

        }

        /**
         * Errors delivered through this overload are not forwarded to the callback, so the caller
         * is not notified of them.
         */
        @Override
        public boolean sendError(H5Event event, H5Event.Error error) {
            return false;
        }

        public void sendError(int errType, String errResultString) {

        }

        public void sendNoRigHtToInvoke() {

        }

        public void sendNoRigHtToInvoke4NewJSAPIPermission() {

        }

        public String getInvokeType() {
            return null;
        }

        public void sendNotGrantPermission() {

        }

        public Activity getActivity() {
            return null;
        }

        public void useCancel() {

        }

        public void onCallback(JSONObject result, boolean keepCallback) {

        }
    }
}
