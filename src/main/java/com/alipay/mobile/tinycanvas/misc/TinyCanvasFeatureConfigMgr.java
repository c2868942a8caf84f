/*
 * Answers host feature-config queries by parameter name. Only the "canvasBackend" key is
 * recognised: it maps the backend type configured for otherParams to a backend name string. Any
 * other key yields an empty string.
 */
package com.alipay.mobile.tinycanvas.misc;

import android.text.TextUtils;

import com.alipay.antgraphic.host.BaseCanvasFeatureConfigMgr;
import com.alipay.mobile.canvas.misc.Constants;
import com.alipay.mobile.canvas.util.AlipayCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

public class TinyCanvasFeatureConfigMgr extends BaseCanvasFeatureConfigMgr {
    @Override
    public String getCanvasFeatureConfig(String param, String otherParams) {
        TinyLogUtils.i("getCanvasFeatureConfig " + param + " " + otherParams);
        if (TextUtils.equals(param, "canvasBackend")) {
            // 通过配置决定使用哪种图形库（nanovg/skia）
            Constants.CanvasBackendType backendType = AlipayCanvasUtil.getCanvasBackendConfig(otherParams);
            // Any backend type other than NanoVG or Skia falls back to "gcanvas".
            switch (backendType) {
                case CANVAS_BACKEND_NANOVG:
                    return "nanovg";
                case CANVAS_BACKEND_SKIA:
                    return "skia";
                default:
                    return "gcanvas";       // gcanvas渲染
            }
        } else {
            return "";
        }
    }
}
