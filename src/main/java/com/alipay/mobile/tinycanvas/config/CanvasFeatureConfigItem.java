/*
 * Holds one feature switch with two appId lists and decides per app whether the feature applies.
 * The setters fill the state, and isEnabled(appId) combines the switch with the lookup in
 * isInList: when the switch is on, every app except blacklisted ones gets the feature, and when it
 * is off, only whitelisted apps do. Each method first offers the call to PatchProxy through
 * $Redirect and returns the proxy's result whenever it reports the call as supported.
 */
package com.alipay.mobile.tinycanvas.config;

import android.text.TextUtils;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasFeatureConfigItem {
    public static ChangeQuickRedirect $Redirect;

    private boolean enabled;
    private String[] appIdBlackList;
    private String[] appIdWhiteList;

    /**
     * A null Boolean counts as off, so a missing config value disables the feature.
     */
    public void setEnabled(Boolean enabled) {
        if (null != $Redirect
                && PatchProxy.proxy(enabled, this, $Redirect, "6", Boolean.class, Void.TYPE).isSupported) {
            return;
        }
        if (enabled == null) {
            this.enabled = false;
        } else {
            this.enabled = enabled.booleanValue();
        }
    }

    public void setAppIdBlackList(String[] appIdBlackList) {
        if (null != $Redirect
                && PatchProxy.proxy(appIdBlackList, this, $Redirect, "4", String[].class, Void.TYPE).isSupported) {
            return;
        }
        // The array is stored as given, so later changes the caller makes to it show up in
        // lookups.
        this.appIdBlackList = appIdBlackList;
    }

    public void setAppIdWhiteList(String[] appIdWhiteList) {
        if (null != $Redirect
                && PatchProxy.proxy(appIdWhiteList, this, $Redirect, "5", String[].class, Void.TYPE).isSupported) {
            return;
        }
        this.appIdWhiteList = appIdWhiteList;
    }

    public boolean isEnabled() {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, $Redirect, "1", boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        return this.enabled;
    }


    /**
     * With an empty or null appId, isInList finds nothing, so the result falls back to the plain
     * switch: true when on, false when off.
     */
    public boolean isEnabled(String appId) {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(appId, this, $Redirect, "2", String.class, boolean.class);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        // Example: with the switch on and blacklist {"A"}, "A" gives false and "B" gives true;
        // with the switch off and whitelist {"C"}, only "C" gives true.
        return this.enabled ? !isInList(this.appIdBlackList, appId) : isInList(this.appIdWhiteList, appId);
    }


    private boolean isInList(String[] list, String appId) {
        if (null != $Redirect) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{list, appId, String[].class, String.class, Boolean.TYPE}, this, $Redirect, "3");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        // An empty or null appId never matches, even if the list holds an empty entry.
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        if (list == null || list.length <= 0) {
            return false;
        }
        // Exact, case-sensitive comparison; the first matching entry ends the scan, so duplicate
        // entries change nothing.
        for (int i = 0; i < list.length; i++) {
            if (TextUtils.equals(appId, list[i])) {
                return true;
            }
        }
        return false;
    }
}
