/*
 * Mutable holder for the current tiny app's context: app id, session id, page path, page id, a
 * client string and a selfDraw flag.
 */
package com.alipay.mobile.tinycanvas.misc;

import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * 当前TinyApp信息
 *
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyAppEnv {
    private String appId;
    private String appSessionId;
    private String pagePath;
    private String pageId;
    private String client;
    /**
     * Defaults to false, and each string field stays null, until its setter is called; the setters
     * store values without checks, so null or empty strings are kept as given.
     */
    private boolean selfDraw;

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getAppSessionId() {
        return appSessionId;
    }

    public void setAppSessionId(String appSessionId) {
        this.appSessionId = appSessionId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPagePath(String pagePath) {
        this.pagePath = pagePath;
    }

    public String getAppId() {
        return appId;
    }

    public String getPagePath() {
        return pagePath;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isSelfDraw() {
        return selfDraw;
    }

    public void setSelfDraw(boolean selfDraw) {
        this.selfDraw = selfDraw;
    }
}
