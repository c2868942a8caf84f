/*
 * Reads the "canvas_degrade" configuration value and parses it with fastjson into a
 * CanvasDegradeConfig holding a degrade flag, a render scene, a biz id and a comma-split GPU list,
 * returning null when there is nothing usable; toString formats these fields for logging.
 */
package com.alipay.mobile.canvas.config;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.canvas.util.AlipayCanvasUtil;
import com.alipay.mobile.canvas.util.LogUtils;

import java.util.Arrays;

/**
 * 小程序Canvas降级配置项
   例如，
   {"degrade":true, "renderScene":"scene", "canvasBizId":"bizId", "gpu":"gpu1,gpu2"}
   支持的key : degrade, renderScene, canvasBizId, gpu
 */
public class CanvasDegradeConfig {
    // 是否触发降级
    public boolean degrade = false;
    // 渲染场景
    public String renderScene = "";
    // Canvas业务ID
    public String canvasBizId;
    // 需要降级的GPU，由配置中的gpu字段按逗号分隔得到
    public String[] gpus;


    /**
     * 获取Config Service的value,并转化为CanvasDegradeConfig对象
     */
    public static CanvasDegradeConfig getFromConfigService() {
        // Every path that cannot build a config returns null: an empty value, a parse that yields
        // no object, or any exception thrown while parsing.
        String value = AlipayCanvasUtil.getConfigServiceValue("canvas_degrade");
        LogUtils.i("CanvasDegradeConfig:value=" + value);
        try {
            if (TextUtils.isEmpty(value)) {
                return null;
            } else {
                JSONObject jo = JSON.parseObject(value);
                if (jo != null) {
                    CanvasDegradeConfig config = new CanvasDegradeConfig();
                    String degrade = jo.getString("degrade");
                    // Only the exact strings "true" or "1" enable degrading; a JSON boolean true
                    // is read back as "true", so {"degrade":true} and {"degrade":"1"} both set it,
                    // while "TRUE" or "yes" leave it false.
                    if (TextUtils.equals(degrade, "true") || TextUtils.equals(degrade, "1")) {
                        config.degrade = true;
                    }
                    // This overwrites the "" default, so a config without renderScene ends up with
                    // null here.
                    config.renderScene = jo.getString("renderScene");
                    config.canvasBizId = jo.getString("canvasBizId");
                    String gpu = jo.getString("gpu");
                    if (!TextUtils.isEmpty(gpu)) {
                        // Values are not trimmed: "gpu1,gpu2" gives ["gpu1","gpu2"], but "gpu1,
                        // gpu2" gives ["gpu1"," gpu2"]; trailing empty entries are dropped by
                        // String.split. Without a gpu key, gpus stays null.
                        config.gpus = gpu.split(",");
                    }
                    return config;
                }
                // Reached only when parseObject returns null instead of throwing.
                LogUtils.i("CanvasDegradeConfig:parse JSON fail,JSON格式不正确?");
            }
        } catch (Exception ex) {
            LogUtils.w(ex);
        }
        return null;
    }
    @Override
    public String toString() {
        // The hash code tells instances apart in logs, and null fields print as the literal
        // "null".
        return String.format("canvasDegradeConfig(#%s){renderScene=%s,canvasBizId=%s,gpus=%s,degrade=%b}",
                String.valueOf(hashCode()),
                (this.renderScene == null) ? "null" : this.renderScene,
                (this.canvasBizId == null) ? "null" : this.canvasBizId,
                (this.gpus == null) ? "null" : Arrays.toString(this.gpus),
                this.degrade
                );
    }
}
