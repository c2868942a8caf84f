/*
 * Static entry points that check and forward canvas tracing calls. Page-view events go to
 * PVBizEvent with a type chosen from the creation tag, and init or render errors go to
 * InitFailedEvent or RenderErrorEvent. Each method first offers the call to the patch redirect and
 * returns early if the redirect handles it. Calls with an empty app id or key are then logged as
 * errors and not forwarded. tracePVEvent also records the last recognized creation tag in a shared
 * static field and builds its extra parameters through getPVExtParams.
 */
package com.alipay.mobile.tinycanvas.trace;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.trace.biz.PVBizEvent;
import com.alipay.mobile.tinycanvas.trace.error.InitFailedEvent;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.HashMap;
import java.util.Map;

@MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
public class CanvasTraceUtils
{
  // hot-patch redirect hook
  public static ChangeQuickRedirect 支;
  /**
   * Holds "undefine" until tracePVEvent sees one of the three non-offscreen creation tags, then
   * holds the most recent such tag; "_createOffscreenCanvas" never changes it.
   */
  public static String createContextTag = "undefine";

  @Keep
  public static void tracePVEvent(String appId, String pageUrl, String tag, boolean isJsi)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      // The arguments come first, then their parameter types, then the void return type; the other
      // methods build their arrays in the same layout.
      Object[] params = new Object[] { appId, pageUrl, tag, isJsi, String.class, String.class, String.class, boolean.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "5").isSupported)
        return;
    }
    // TextUtils.isEmpty treats null as empty, so this check also keeps a null tag out of the
    // string switch below, which would throw; pageUrl is not checked and is forwarded as is.
    if ((TextUtils.isEmpty(appId)) || (TextUtils.isEmpty(tag)))
    {
      TinyLogUtils.e("trace pv event error");
      return;
    }
    TinyLogUtils.i(String.format("trace pv event %s, %s, %b", appId, tag, Boolean.valueOf(isJsi)));
    // Each recognized tag picks its own PV_TYPE; for example "createCanvasContext" sends
    // CREATE_CANVAS_CONTEXT_BRIDGE and sets createContextTag to "createCanvasContext", while an
    // unknown tag is only logged.
    switch (tag)
    {
    case "_createCanvasContext":
      PVBizEvent.tracePVEvent(appId, pageUrl, PVBizEvent.PV_TYPE.CREATE_CANVAS_CONTEXT_BINDING, getPVExtParams(isJsi, appId));
      createContextTag = tag;
      break;
    case "createCanvasContext":
      PVBizEvent.tracePVEvent(appId, pageUrl, PVBizEvent.PV_TYPE.CREATE_CANVAS_CONTEXT_BRIDGE, getPVExtParams(isJsi, appId));
      createContextTag = tag;
      break;
    case "_createCanvas":
      PVBizEvent.tracePVEvent(appId, pageUrl, PVBizEvent.PV_TYPE.CREATE_CANVAS_BINDING, getPVExtParams(isJsi, appId));
      createContextTag = tag;
      break;
    case "_createOffscreenCanvas":
      PVBizEvent.tracePVEvent(appId, pageUrl, PVBizEvent.PV_TYPE.CREATE_OFFSCREEN_CANVAS_BINDING, getPVExtParams(isJsi, appId));
      break;
    default:
      TinyLogUtils.e("trace pv event type not match");
      break;
    }
  }

  @Keep
  public static void traceInitError(String appId, String errorCode, String errorMessage)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, errorCode, errorMessage, String.class, String.class, String.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "4").isSupported)
        return;
    }
    // Both the app id and the error code must be non-empty; the message may be empty or null and
    // is passed through unchanged.
    if ((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(errorCode)))
    {
      InitFailedEvent.traceInitFailedEvent(appId, errorCode, errorMessage);
      return;
    }
    TinyLogUtils.e("trace init event error");
  }

  /**
   * Runs the same checks and makes the same three-argument RenderErrorEvent.traceErrorEvent call
   * as traceErrorEvent below; only the patch key and the log text differ.
   */
  @Keep
  public static void traceRenderError(String appId, String errorCode, String errorMessage)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, errorCode, errorMessage, String.class, String.class, String.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "6").isSupported)
        return;
    }
    if ((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(errorCode)))
    {
      RenderErrorEvent.traceErrorEvent(appId, errorCode, errorMessage);
      return;
    }
    TinyLogUtils.e("trace init event error");
  }

  /**
   * Like the three-argument form, but also passes extra, unchecked, to the four-argument
   * RenderErrorEvent.traceErrorEvent.
   */
  @Keep
  public static void traceRenderError(String appId, String errorCode, String errorMessage, String extra)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, errorCode, errorMessage, extra, String.class, String.class, String.class, String.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "7").isSupported)
        return;
    }
    if ((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(errorCode)))
    {
      RenderErrorEvent.traceErrorEvent(appId, errorCode, errorMessage, extra);
      return;
    }
    TinyLogUtils.e("trace init event error");
  }

  @Keep
  public static void traceErrorEvent(String appId, String errorCode, String errorMessage)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, errorCode, errorMessage, String.class, String.class, String.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "3").isSupported)
        return;
    }
    if ((!TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(errorCode)))
    {
      RenderErrorEvent.traceErrorEvent(appId, errorCode, errorMessage);
      return;
    }
    TinyLogUtils.e("traceErrorEvent");
  }

  /**
   * Builds a new map on each call with three entries: the app's canvas backend config as text, its
   * appx SDK version, and "jsi" set to "1" when isJsi is true or "0" otherwise.
   */
  private static Map<String, String> getPVExtParams(boolean isJsi, String appId)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { isJsi, appId, boolean.class, String.class, Map.class };
      PatchProxyResult result = PatchProxy.proxy(params, null, redirect, "2");
      if (result.isSupported)
        return (Map)result.result;
    }
    Map<String, String> extParams = new HashMap<>();
    extParams.put("backend", CanvasConfigService.getCanvasBackendConfig(appId).toString());
    extParams.put("appx", H5Utils.getAppxSDKVersion(appId));
    extParams.put("jsi", isJsi ? "1" : "0");
    return extParams;
  }
}
