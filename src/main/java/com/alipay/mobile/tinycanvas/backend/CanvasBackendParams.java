/*
 * Plain public-field holder grouping an app id, DOM id, CanvasElement, host View, id prefix, and
 * flags for cube tiny apps and WebGL.
 */
package com.alipay.mobile.tinycanvas.backend;

import android.view.View;

import com.alipay.antgraphic.CanvasElement;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasBackendParams {
    public String appId;
    public String domId;
    public CanvasElement canvas;
    public View hostView;
    public String canvasIdPrefix;
    public boolean isCubeTinyApp;
    public boolean isWebGL;
}
