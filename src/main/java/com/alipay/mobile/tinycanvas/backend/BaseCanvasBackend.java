/*
 * Declares what a canvas backend must provide: committing a CanvasCall and invoking a
 * CanvasCommand, the form that CanvasCall.toCanvasCommand produces. The nested Callback is a
 * Runnable that callers attach to calls and commands.
 */
package com.alipay.mobile.tinycanvas.backend;

import com.alipay.dexaop.DexAOPCenter;
import com.alipay.dexaop.DexAOPEntry;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public abstract class BaseCanvasBackend {

    public abstract void commitCanvasCall(CanvasCall call);
    protected abstract Object invokeCanvasCommand(CanvasCommand command);

    /**
     * A Runnable that subclasses complete with onResult, which takes a return value as a plain
     * Object.
     */
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public static abstract class Callback implements com.alipay.dexaop.stub.java.lang.Runnable_run__stub, Runnable {
        public static ChangeQuickRedirect 支;

        private void __run_stub_private() {
            ChangeQuickRedirect redirect = 支;
            if (redirect != null) {
                boolean isSupported = PatchProxy.proxy(this, redirect, "2", void.class).isSupported;
            }
        }

        /**
         * Stops at the redirect when it reports support; otherwise runs __run_stub_private, the
         * same body run falls back to.
         */
        public void __run_stub() {
            ChangeQuickRedirect redirect = 支;
            if (redirect != null && PatchProxy.proxy(this, redirect, "1", void.class).isSupported) {
                return;
            }
            __run_stub_private();
        }

        public abstract void onResult(Object ret);

        /**
         * Goes first to the redirect, then to DexAOPEntry when bit 0 of DexAOPCenter.sFlag is set
         * and the runtime class is Callback itself, and otherwise to __run_stub_private.
         */
        @Override
        public void run() {
            ChangeQuickRedirect redirect = 支;
            if (redirect != null && PatchProxy.proxy(this, redirect, "4", void.class).isSupported) {
                return;
            }
            // route through the DexAOP proxy when enabled
            if ((DexAOPCenter.sFlag & 1) != 0 && ((Object) this).getClass() == Callback.class) {
                DexAOPEntry.bg_java_lang_Runnable_run_proxy(Callback.class, this);
                return;
            }
            __run_stub_private();
        }
    }

}
