/*
 * Carries canvas results and events from native code back to an H5 page's JavaScript. Results go
 * to the H5BridgeContext passed as the callback, and events go through the page's bridge to its
 * worker. The page is held weakly, so events are dropped once the page is gone.
 */
package com.alipay.mobile.canvas.tinyapp;

import com.alibaba.fastjson.JSONObject;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.tinycanvas.misc.BaseJsChannel;

import java.lang.ref.WeakReference;
import java.util.Map;

@MpaasClassInfo(ExportJarName = "unknown", BundleName = "android-phone-wallet-canvas", Product = ":android-phone-wallet-canvas", Level = "product")
public class WebJsChannel extends BaseJsChannel {
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Held weakly so the channel does not keep the page alive; it is checked on every event send.
     */
    private WeakReference<H5Page> h5PageRef;

    public WebJsChannel(WeakReference<H5Page> h5PageRef) {
        this.h5PageRef = h5PageRef;
    }

    @Override // com.alipay.mobile.tinycanvas.misc.BaseJsChannel
    public void sendResultToJs(Object callback, Map<String, Object> result) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{callback, result, Object.class, Map.class, Void.TYPE}, this, redirect, "2").isSupported) {
            return;
        }
        if (callback instanceof H5BridgeContext) {
            ((H5BridgeContext) callback).sendBridgeResult((JSONObject) result);
        }
    }

    @Override // com.alipay.mobile.tinycanvas.misc.BaseJsChannel
    public void sendEventToJs(String event, Map<String, Object> params) {
        ChangeQuickRedirect redirect = changeQuickRedirect;
        if (redirect != null && PatchProxy.proxy(new Object[]{event, params, String.class, Map.class, Void.TYPE}, this, redirect, "1").isSupported) {
            return;
        }
        H5Page h5Page = this.h5PageRef.get();
        if (h5Page != null) {
            H5Bridge bridge = h5Page.getBridge();
            if (bridge != null) {
                if (params != null && !params.isEmpty()) {
                    JSONObject data = new JSONObject();
                    data.put("data", params);
                    bridge.sendToWorker(new H5Event.Builder().action(event).param(data).type("call").build(), null);
                    return;
                }
                bridge.sendToWorker(new H5Event.Builder().action(event).param(new JSONObject()).type("call").build(), null);
            }
        }
    }
}
