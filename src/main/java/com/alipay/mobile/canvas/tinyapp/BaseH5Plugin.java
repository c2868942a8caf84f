/*
 * Abstract base for H5 bridge plugins. Subclasses supply action names through registerAction, and
 * onPrepare adds them to the event filter. handleEvent sends each event whose target is an H5Page
 * to onActionCalled, along with a new empty Bundle, and returns its result. For any other target,
 * it sends an INVALID_PARAM error and returns true.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.os.Bundle;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5EventFilter;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5SimplePlugin;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public abstract class BaseH5Plugin extends H5SimplePlugin {
    /**
     * Static hook shared by every subclass. While it is null, each method runs its own body;
     * otherwise PatchProxy can answer the call instead.
     */
    public static ChangeQuickRedirect patchRedirect;

    /**
     * Read once per onPrepare call, and each name it returns is added to the filter, so an empty
     * array registers no action.
     */
    protected abstract String[] registerAction();

    protected abstract boolean onActionCalled(String action, H5Event h5Event, H5BridgeContext bridgeContext, Bundle bundle);

    public void onPrepare(H5EventFilter filter) {
        if (patchRedirect == null || !PatchProxy.proxy(filter, this, patchRedirect, "3", H5EventFilter.class, void.class).isSupported) {
            for (String action : registerAction()) {
                filter.addAction(action);
            }
        }
    }

    public boolean handleEvent(H5Event event, H5BridgeContext bridgeContext) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{event, bridgeContext, H5Event.class, H5BridgeContext.class, boolean.class}, this, patchRedirect, "1");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        String action = event.getAction();
        TinyLogUtils.i("H5Plugin handleEvent: " + action);
        if (event.getTarget() instanceof H5Page) {
            return onActionCalled(action, event, bridgeContext, new Bundle());
        }
        // Non-page targets get an error reply, and true is returned so the event counts as handled
        // even though onActionCalled is skipped.
        bridgeContext.sendError(event, H5Event.Error.INVALID_PARAM);
        return true;
    }
}
