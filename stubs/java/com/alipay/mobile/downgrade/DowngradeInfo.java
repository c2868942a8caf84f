// Stand-in for the downgrade service's query: the business id, scene and extra entries asked about.
package com.alipay.mobile.downgrade;

import java.util.HashMap;
import java.util.Map;

public class DowngradeInfo {
    private String bizId;
    private int scene;
    private final Map<String, String> ext = new HashMap<>();

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public Map<String, String> getExt() {
        return ext;
    }

    public void addExt(String key, String value) {
        ext.put(key, value);
    }
}
