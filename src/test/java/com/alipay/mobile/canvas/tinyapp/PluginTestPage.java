/*
 * Runs plugin actions for the tests. send builds an H5Event with the given target and queues each
 * bridge result, turning sendError into an {"error": name} object. call uses this page as the
 * target and waits for the first reply.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebula.util.H5Utils;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The web container's part for the plugin tests: a page of one session whose bridge answers
 * downloadFile with fontPath (or an error when it is null), and the calls of the plugins' actions.
 */
class PluginTestPage implements H5Page, H5Session {
    static final String APP_ID = "2021000000000002";
    final String sessionId;
    /**
     * Thread-safe list and volatile field, so a test-thread write to fontPath is seen if the
     * plugin reaches the bridge on another thread.
     */
    final List<String> downloads = new CopyOnWriteArrayList<>();
    volatile String fontPath;

    PluginTestPage(String sessionId) {
        this.sessionId = sessionId;
    }

    BlockingQueue<JSONObject> send(BaseH5Plugin plugin, Object target, String action, JSONObject param) {
        // Capacity 4; offer never blocks, and a reply beyond four is dropped with false.
        final BlockingQueue<JSONObject> replies = new ArrayBlockingQueue<>(4);
        plugin.handleEvent(new H5Event.Builder().action(action).param(param).target(target).build(), new H5BridgeContext() {
            public boolean sendBridgeResult(JSONObject result) {
                return replies.offer(result);
            }

            public boolean sendError(H5Event event, H5Event.Error error) {
                JSONObject result = new JSONObject();
                result.put("error", error.name());
                return replies.offer(result);
            }
        });
        return replies;
    }

    JSONObject call(BaseH5Plugin plugin, String action, JSONObject param) throws InterruptedException {
        // poll returns null if no reply arrives within five seconds, so an unanswered action fails
        // the test at its first dereference.
        return send(plugin, this, action, param).poll(5, TimeUnit.SECONDS);
    }

    static String dataUri(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB bitmap of the given size, encoded as PNG; NO_WRAP keeps the Base64 on one
        // line so the whole uri is a single url. The preload tests read the same width and height
        // back.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public Bundle getParams() {
        Bundle params = new Bundle();
        params.putString("appId", APP_ID);
        // The page path the plugins can derive from this url is the fragment, pages/index/index.
        params.putString("url", "https://host.test/index.html#pages/index/index");
        return params;
    }

    public H5Session getSession() {
        return this;
    }

    public int getWebViewId() {
        return 1;
    }

    public H5Bridge getBridge() {
        // Each call returns a new bridge object, but all of them share this page's downloads and
        // fontPath.
        return new H5Bridge() {
            public void sendToNative(H5Event event, H5BridgeContext bridgeContext) {
                downloads.add(event.getAction() + " " + event.getParam().getString("url"));
                JSONObject result = new JSONObject();
                if (fontPath != null) {
                    result.put("tempFilePath", fontPath);
                } else {
                    result.put("error", 12);
                }
                bridgeContext.sendBridgeResult(result);
            }

            // Worker messages are ignored; no plugin test checks them.
            public void sendToWorker(H5Event event, H5CallBack callBack) {
            }
        };
    }

    public H5Context getContext() {
        return new H5Context(H5Utils.getContext());
    }

    public String getId() {
        return sessionId;
    }

    public H5ContentProvider getWebProvider() {
        return null;
    }
}
