/*
 * Downloads a font file through the H5 bridge's "downloadFile" action and reports the bridge's
 * reply to a caller-supplied callback. downloadFontFace wraps the URL in a JSON parameter and
 * sends the event to native code on a worker thread. The reply comes back through a private bridge
 * context whose single JSON sendBridgeResult method forwards the result to the callback. The class
 * also holds a static concurrent map from string to string that any thread can share.
 */
package com.alipay.mobile.tinycanvas.misc;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;

import java.util.concurrent.ConcurrentHashMap;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class FontFaceDownloader {
    /**
     * Static and concurrent, so the same map is shared by every caller and can be read or written
     * from several threads at once.
     */
    public static ConcurrentHashMap<String, String> loadSucceedFontMap = new ConcurrentHashMap<String, String>();
    /**
     * callback must be non-null, because the bridge reply is passed straight to
     * callback.onComplete.
     */
    public static void downloadFontFace(H5Page h5Page, String fontFaceUrl, final Callback callback) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("url", fontFaceUrl);
        // dispatcherOnWorkerThread(true) asks the bridge to handle the event on a worker thread,
        // so callback.onComplete may run off the thread that made this call.
        h5Page.getBridge().sendToNative(new H5Event.Builder()
                .action("downloadFile")
                .param(jsonObject)
                .dispatcherOnWorkerThread(true)
                .build(), new FontFaceDownloaderContext(callback));
    }

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public interface Callback {
        void onComplete(JSONObject jsonObject);
    }

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    private static class FontFaceDownloaderContext implements H5BridgeContext {
        private Callback callback;

        FontFaceDownloaderContext(Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean sendBridgeResult(JSONObject value) {
            callback.onComplete(value);
            // Returns false even after the callback has run.
            return false;
        }

        @Override
        public Activity getActivity() {
            return null;
        }

        @Override
        public String getId() {
            return null;
        }

        @Override
        public String getInvokeType() {
            return null;
        }

        @Override
        public void onCallback(JSONObject result, boolean keepCallback) {

        }

        @Override
        public boolean sendBack(JSONObject result, boolean isUseClone) {
            return false;
        }

        @Override
        public boolean sendBridgeResult(String key, Object value) {
            return false;
        }

        @Override
        public boolean sendBridgeResultWithCallbackKept(JSONObject result) {
            return false;
        }

        @Override
        public boolean sendBridgeResultWithCallbackKept(String key, Object value) {
            return false;
        }

        @Override
        public void sendError(int errType, String errResult) {

        }

        @Override
        public boolean sendError(H5Event event, H5Event.Error error) {
            return false;
        }

        @Override
        public void sendNoRigHtToInvoke() {

        }

        @Override
        public void sendNoRigHtToInvoke4NewJSAPIPermission() {

        }

        @Override
        public void sendNotGrantPermission() {

        }

        @Override
        public void sendSuccess() {

        }

        @Override
        public void sendToWeb(String event, JSONObject params, H5CallBack callBack) {

        }

        @Override
        public void useCancel() {

        }

    }
}
