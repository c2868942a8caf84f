/*
 * A canvas call as received: its name, payload data, optional extData and a callback, plus static
 * helpers that read it. extData is consulted only when it is a Map, where the protocolVersion and
 * reserve keys are looked up; any other type gives the defaults. toCanvasCommand moves the four
 * fields into a CanvasCommand.
 */
package com.alipay.mobile.tinycanvas.backend;

import android.text.TextUtils;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;

import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasCall {
    public static ChangeQuickRedirect 支;
    public String name;
    public Object data;
    public Object extData;
    public BaseCanvasBackend.Callback callback;

    /**
     * Returns "" when extData is null, is not a Map, or lacks protocolVersion; otherwise returns
     * the value converted by TinyCanvasUtil.toStr.
     */
    public static String getProtocolVersion(CanvasCall call) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(call, null, redirect, "1", CanvasCall.class, String.class);
            if (result.isSupported) {
                return (String) result.result;
            }
        }
        if (call.extData == null) {
            return "";
        }
        if (call.extData instanceof Map) {
            Map<String, Object> extParams = (Map<String, Object>) call.extData;
            if (extParams.containsKey("protocolVersion")) {
                return TinyCanvasUtil.toStr(extParams.get("protocolVersion"));
            }
        }
        return "";
    }

    /**
     * Exact, case-sensitive match on "draw". A null name gives false, because TextUtils.equals
     * treats null as equal only to null.
     */
    public static boolean isDrawCall(CanvasCall call) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(call, null, redirect, "2", CanvasCall.class, boolean.class);
            if (result.isSupported) {
                return (Boolean) result.result;
            }
        }
        return TextUtils.equals(call.name, "draw");
    }

    /**
     * Reads the reserve entry through TinyCanvasUtil.toBool with false as fallback. A missing key,
     * non-Map extData or null extData all give false without calling toBool.
     */
    public static boolean isDrawCallReserve(CanvasCall call) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(call, null, redirect, "3", CanvasCall.class, boolean.class);
            if (result.isSupported) {
                return (Boolean) result.result;
            }
        }
        boolean reserve = false;
        if (call.extData != null && call.extData instanceof Map) {
            Map<String, Object> extParams = (Map<String, Object>) call.extData;
            if (extParams.containsKey("reserve")) {
                reserve = TinyCanvasUtil.toBool(extParams.get("reserve"), false);
            }
        }
        return reserve;
    }

    /**
     * Copies references field by field (data becomes params, extData becomes extParams). The
     * objects are shared, so later changes to the call's payload are visible through the command.
     */
    public static CanvasCommand toCanvasCommand(CanvasCall call) {
        ChangeQuickRedirect redirect = 支;
        if (redirect != null) {
            PatchProxyResult result = PatchProxy.proxy(call, null, redirect, "4", CanvasCall.class, CanvasCommand.class);
            if (result.isSupported) {
                return (CanvasCommand) result.result;
            }
        }
        CanvasCommand command = new CanvasCommand();
        command.name = call.name;
        command.params = call.data;
        command.extParams = call.extData;
        command.callback = call.callback;
        return command;
    }

}
