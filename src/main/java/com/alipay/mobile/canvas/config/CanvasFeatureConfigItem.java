/*
 * Holds one feature switch: an enabled flag plus appId blacklist and whitelist, where
 * isEnabled(appId) checks the blacklist when the flag is on and the whitelist when it is off.
 */
package com.alipay.mobile.canvas.config;

import android.text.TextUtils;

/**
 * Canvas Feature Switch配置项。
 */
public class CanvasFeatureConfigItem {
    // 是否启用此Feature。注意，此Feature是否启用要配合黑(白)名单使用。
    private boolean enabled;

    // Canvas Feature黑名单，当满足黑名单中的appId时，此Feature将不会被启用。仅当enabled = true时有效
    private String[] appIdBlackList;

    // Canvas Feature白名单。当满足白名单中的appId时，此Feature将被启用。仅当enabled = false时有效
    private String[] appIdWhiteList;

    public void setEnabled(Boolean enabled) {
        // enabled属性没有值时，默认为禁用
        if (enabled == null) {
            this.enabled = false;
        } else {
            this.enabled = enabled;
        }
    }

    public void setAppIdBlackList(String[] appIdBlackList) {
        this.appIdBlackList = appIdBlackList;
    }

    public void setAppIdWhiteList(String[] appIdWhiteList) {
        this.appIdWhiteList = appIdWhiteList;
    }

    /**
     * Returns the raw flag and ignores both lists.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * 当前Canvas Feature是否需要启用。如果应用黑(白)名单则返回对应的启用状态。
     * @param appId 小程序所在的appId
     * @return true = 启用；false = 禁用
     */
    public boolean isEnabled(String appId) {
        // Example: enabled=true with blacklist ["a"] gives false for "a" and true for "b";
        // enabled=false with whitelist ["a"] gives true for "a" and false for every other appId.
        if (this.enabled) {
            return !isInList(this.appIdBlackList, appId);
        } else {
            return isInList(this.appIdWhiteList, appId);
        }
    }

    private boolean isInList(String[] list, String value) {
        boolean result = false;

        // A null or empty appId, or a null or empty list, never matches, so such calls simply
        // return the raw enabled flag.
        if (!TextUtils.isEmpty(value) && list != null && list.length > 0) {
            for (int i = 0; i < list.length; i++) {
                if (TextUtils.equals(value ,list[i])) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
