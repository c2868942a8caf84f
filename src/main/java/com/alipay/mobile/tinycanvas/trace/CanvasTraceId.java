/*
 * Defines the three canvas error trace ids, each bound to a fixed lowercase string that value()
 * returns.
 */
package com.alipay.mobile.tinycanvas.trace;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
public enum CanvasTraceId
{
  ERROR_WHITE_SCREEN("error_white_screen"),
  ERROR_RENDER_NOT_UPDATE("error_render_not_update"),
  ERROR_MAYBE_WHITE_SCREEN("error_maybe_white_screen");

  // hot-patch redirect hook
  public static ChangeQuickRedirect 支;
  private String traceId;

  CanvasTraceId(String id)
  {
    this.traceId = id;
  }

  /**
   * Returns the string given at construction, such as "error_white_screen" for ERROR_WHITE_SCREEN.
   * If a patch redirect is installed and reports that it handles this call, its result is returned
   * instead.
   */
  public String value()
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      PatchProxyResult result = PatchProxy.proxy(this, redirect, "2", String.class);
      if (result.isSupported)
        return (String)result.result;
    }
    return this.traceId;
  }
}
