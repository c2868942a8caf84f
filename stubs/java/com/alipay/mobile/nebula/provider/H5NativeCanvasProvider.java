// Stand-in for the web container's canvas save point; the host registers one through H5Utils.setProvider.
package com.alipay.mobile.nebula.provider;

import com.alibaba.fastjson.JSONObject;

public interface H5NativeCanvasProvider {
    void saveTempData(byte[] bytes, String id, String type, String appId, H5CanvasCallback callback);

    interface H5CanvasCallback {
        void onSaveFinished(JSONObject result);
    }
}
