// Stand-in for the app container's config service: the host sets config values (strings, JSON
// for the object form) and registers the service with RVProxy.set.
package com.alibaba.ariver.kernel.common.service;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RVConfigService {
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public void setConfig(String key, String value) {
        if (value == null) {
            configs.remove(key);
        } else {
            configs.put(key, value);
        }
    }

    public String getConfig(String key, String defaultValue) {
        String value = configs.get(key);
        return value != null ? value : defaultValue;
    }

    public JSONObject getConfigJSONObject(String key) {
        String value = configs.get(key);
        return TextUtils.isEmpty(value) ? null : JSON.parseObject(value);
    }
}
