// Stand-in for the canvas engine's dump info, read from the JSON CanvasElement.dumpCanvasInfo gives.
package com.alipay.antgraphic.misc;

import com.alibaba.fastjson.JSON;

public class CanvasNativeDumpInfo {
    public String usedBackendType;

    public static CanvasNativeDumpInfo deserialize(String json) {
        CanvasNativeDumpInfo info = new CanvasNativeDumpInfo();
        info.usedBackendType = JSON.parseObject(json).getString("usedBackendType");
        return info;
    }
}
