// Stand-in for the app framework's remote config service: answers from the values the host set.
package com.alipay.mobile.base.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfigService {
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public void setConfig(String key, String value) {
        if (value == null) {
            configs.remove(key);
        } else {
            configs.put(key, value);
        }
    }

    public String getConfig(String key) {
        return key == null ? null : configs.get(key);
    }
}
