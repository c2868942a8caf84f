/*
 * Resizes the bridge's canvas backend to w by h by wrapping the change in a SetCanvasDimensionTask
 * and choosing where it runs. run passes the patch and DexAOP checks, then __run_stub_private logs
 * the request and either runs the inner task on the calling thread or posts it to a canvas thread.
 * The bridge's javaCanvasThreadWrap field is shared state: it is read first and is filled in by
 * the first main-thread call that finds a JavaCanvasThreadWrap.
 */
package com.alipay.mobile.tinycanvas.bridge;

import android.os.Looper;

import com.alipay.antgraphic.thread.BaseCanvasThreadWrap;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrap;
import com.alipay.dexaop.DexAOPCenter;
import com.alipay.dexaop.DexAOPEntry;
import com.alipay.dexaop.stub.java.lang.Runnable_run__stub;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
class ChangeCanvasDimensionTask implements Runnable_run__stub, Runnable {
  final TinyCanvasWidgetBridge bridge;
  /**
   * Width and height are final and are read back by SetCanvasDimensionTask, which may run later on
   * another thread.
   */
  final int w;
  final int h;

  ChangeCanvasDimensionTask(TinyCanvasWidgetBridge bridge, int w, int h) {
    this.bridge = bridge;
    this.w = w;
    this.h = h;
  }

  private void __run_stub_private() {
    ChangeQuickRedirect redirect = patchRedirect;
    if (redirect != null && PatchProxy.proxy(this, redirect, "2", void.class).isSupported) {
      return;
    }
    bridge.innerLog("changeCanvasDimension exec:" + w + "," + h);
    // The resize is wrapped in its own Runnable so it can be posted, and it reads bridge, w and h
    // back through this task.
    Runnable runnable = new SetCanvasDimensionTask(this);
    DexAOPEntry.java_lang_Runnable_newInstance_Created(runnable);
    // off the main thread run at once, otherwise hand over to the canvas thread
    if (Looper.getMainLooper() != Looper.myLooper()) {
      runnable.run();
    } else {
      // A wrap cached on the bridge by an earlier call is used first.
      JavaCanvasThreadWrap queue = bridge.javaCanvasThreadWrap;
      if (queue != null) {
        queue.post(runnable);
      } else if (Looper.getMainLooper() != Looper.myLooper()) {
        runnable.run();
      } else {
        // If the canvas has no thread wrap, nothing is posted and the size stays as it was.
        BaseCanvasThreadWrap threadWrap = bridge.getCanvas().getThreadWrap();
        if (threadWrap != null) {
          threadWrap.post(runnable);
          // Only a JavaCanvasThreadWrap is cached, so with any other wrap type each main-thread
          // call repeats this lookup.
          if (threadWrap instanceof JavaCanvasThreadWrap) {
            bridge.javaCanvasThreadWrap = (JavaCanvasThreadWrap) threadWrap;
          }
        }
      }
    }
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
    // When bit 0 of sFlag is set, only an instance of exactly this class is routed through the
    // DexAOP proxy, and subclasses run the body directly.
    if ((DexAOPCenter.sFlag & 1) != 0 && ((Object) this).getClass() == ChangeCanvasDimensionTask.class) {
      DexAOPEntry.bg_java_lang_Runnable_run_proxy(ChangeCanvasDimensionTask.class, this);
      return;
    }
    __run_stub_private();
  }

  public static ChangeQuickRedirect patchRedirect;
}
