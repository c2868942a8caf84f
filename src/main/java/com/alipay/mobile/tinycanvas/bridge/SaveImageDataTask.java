/*
 * Turns a raw result object into a save-to-temp-file request: saveResult is treated as a byte
 * array, a parameter map is built with app and session data, and the map is passed to the isolate
 * manager's image processor. The processor later calls SaveImageDataCallback, which reads bridge
 * and jsChannelProxy from this task to reply to JavaScript.
 */
package com.alipay.mobile.tinycanvas.bridge;

import com.alipay.dexaop.DexAOPCenter;
import com.alipay.dexaop.DexAOPEntry;
import com.alipay.dexaop.stub.java.lang.Runnable_run__stub;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import java.util.HashMap;
import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
class SaveImageDataTask implements Runnable_run__stub, Runnable {
  final TinyCanvasWidgetBridge bridge;
  final Object saveResult;
  final Object jsChannelProxy;

  SaveImageDataTask(TinyCanvasWidgetBridge bridge, Object saveResult, Object jsChannelProxy) {
    this.bridge = bridge;
    this.saveResult = saveResult;
    this.jsChannelProxy = jsChannelProxy;
  }

  private void __run_stub_private() {
    ChangeQuickRedirect redirect = patchRedirect;
    if (redirect != null && PatchProxy.proxy(this, redirect, "2", void.class).isSupported) {
      return;
    }
    // A null result is only logged; bytes stays null and the request is still sent with a null
    // bytes entry.
    byte[] bytes = null;
    if (saveResult != null) {
      // A non-null result must be a byte[], otherwise this cast throws ClassCastException.
      bytes = (byte[]) saveResult;
      bridge.innerLog("toTempFilePath result:" + bytes.length);
    } else {
      bridge.innerLog("toTempFilePath result empty!");
    }
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("appId", bridge.getAppId());
    // The id is the current time in milliseconds as a string, so two requests made in the same
    // millisecond get the same id.
    params.put("id", String.valueOf(System.currentTimeMillis()));
    params.put("bytes", bytes);
    params.put("sessionId", bridge.getTinyAppEnv().getAppSessionId());
    // save image data and get temp file path
    TinyCanvasIsolateManager.getInstance().getImageProcessor().saveToTempFilePath(params, "", new SaveImageDataCallback(this));
  }

  public void __run_stub() {
    ChangeQuickRedirect redirect = patchRedirect;
    if (redirect != null && PatchProxy.proxy(this, redirect, "1", void.class).isSupported) {
      return;
    }
    __run_stub_private();
  }

  @Override
  public void run() {
    ChangeQuickRedirect redirect = patchRedirect;
    if (redirect != null && PatchProxy.proxy(this, redirect, "3", void.class).isSupported) {
      return;
    }
    // As in the other tasks, the DexAOP proxy is used only for this exact class when sFlag bit 0
    // is set.
    if ((DexAOPCenter.sFlag & 1) != 0 && ((Object) this).getClass() == SaveImageDataTask.class) {
      DexAOPEntry.bg_java_lang_Runnable_run_proxy(SaveImageDataTask.class, this);
      return;
    }
    __run_stub_private();
  }

  public static ChangeQuickRedirect patchRedirect;
}
