/*
 * Answers string feature queries, keyed by featureId and appId, on behalf of the base canvas
 * config manager. "canvasBackend" turns the backend type from CanvasConfigService into one of
 * three backend names, "CONFIG_SERVICE" returns that service's value for the app, and every other
 * id gets an empty string. Each answer is logged with its id and appId.
 */
package com.alipay.mobile.tinycanvas.config;

import android.text.TextUtils;

import com.alipay.antgraphic.host.BaseCanvasFeatureConfigMgr;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasConstant;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasFeatureConfigMgr extends BaseCanvasFeatureConfigMgr {
    public static ChangeQuickRedirect $Redirect;

    public String getCanvasFeatureConfig(String featureId, String appId) {
        // An empty string is the answer for any featureId this method does not handle, null
        // included.
        String feature = "";
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{featureId, appId, String.class, String.class, String.class}, this, $Redirect, "1");
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }

        // TextUtils.equals tolerates a null featureId, and the CONFIG_SERVICE check below also
        // yields false for null, so a null id falls through to the empty answer.
        if (TextUtils.equals(featureId, "canvasBackend")) {
            TinyCanvasConstant.CanvasBackendType canvasBackendType = CanvasConfigService.getCanvasBackendConfig(appId);
            if (canvasBackendType == TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_SKIA) {
                feature = "skia";
            } else if (canvasBackendType == TinyCanvasConstant.CanvasBackendType.CANVAS_BACKEND_NANOVG) {
                feature = "nanovg";
            } else {
                // Any other backend value, null included, is reported as gcanvas, matching the
                // default backend in TinyCanvasFeature.
                feature = "gcanvas";
            }
        } else if ("CONFIG_SERVICE".equals(featureId) ) {
            feature = CanvasConfigService.getConfigServiceValue(appId);
        }

        TinyLogUtils.i("getConfig " + featureId + " " + appId + " " + feature);
        return feature;
    }
}
