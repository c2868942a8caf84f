/*
 * Applies a pending canvas size change on whichever thread runs it, reading bridge, w and h from
 * the ChangeCanvasDimensionTask that created and scheduled it.
 */
package com.alipay.mobile.tinycanvas.bridge;

import com.alipay.dexaop.DexAOPCenter;
import com.alipay.dexaop.DexAOPEntry;
import com.alipay.dexaop.stub.java.lang.Runnable_run__stub;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName="android-phone-wallet-canvas", ExportJarName="unknown", Level="product", Product=":android-phone-wallet-canvas")
class SetCanvasDimensionTask implements Runnable_run__stub, Runnable {
   /**
    * When this is set and the proxy reports a method as supported, that method returns without
    * running its own body. Each method passes its own key.
    */
   public static ChangeQuickRedirect patchRedirect;
   final ChangeCanvasDimensionTask task;

   SetCanvasDimensionTask(ChangeCanvasDimensionTask task) {
      this.task = task;
   }

   private void __run_stub_private() {
      if(patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "2", void.class).isSupported) {
         // The backend is resized before the log line, so the log records a change that has
         // already been applied.
         this.task.bridge.canvasBackend.setCanvasDimension(this.task.w, this.task.h);
         this.task.bridge.innerLog("canvasBackend setCanvasDimension :" + this.task.w + "," + this.task.h);
      }
   }

   public void __run_stub() {
      if(patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "1", void.class).isSupported) {
         __run_stub_private();
      }
   }

   @Override
   public void run() {
      if(patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "3", void.class).isSupported) {
         if((DexAOPCenter.sFlag & 1) != 0 && ((Object) this).getClass() == SetCanvasDimensionTask.class) {
            DexAOPEntry.bg_java_lang_Runnable_run_proxy(SetCanvasDimensionTask.class, this);
            return;
         }
         __run_stub_private();
      }
   }
}
