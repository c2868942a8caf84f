/*
 * Receives the result of saving image bytes to a temporary file and forwards it to JavaScript
 * through the bridge, using the channel proxy held by the SaveImageDataTask that started the save.
 */
package com.alipay.mobile.tinycanvas.bridge;

import com.alibaba.fastjson.JSONObject;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.image.TinyImageProcessor;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName="android-phone-wallet-canvas", ExportJarName="unknown", Level="product", Product=":android-phone-wallet-canvas")
class SaveImageDataCallback implements TinyImageProcessor.ImageSaveCallback {
   public static ChangeQuickRedirect patchRedirect;
   final SaveImageDataTask task;

   SaveImageDataCallback(SaveImageDataTask task) {
      this.task = task;
   }

   @Override
   public void onSaveComplete(JSONObject saveResult) {
      if(patchRedirect == null || !PatchProxy.proxy(saveResult, this, patchRedirect, "1", JSONObject.class, void.class).isSupported) {
         TinyLogUtils.i("toTempFilePath save finished:" + saveResult);
         JSONObject result = new JSONObject();
         // An error key takes precedence, and the reply then carries only the error text.
         // Otherwise the reply carries both apFilePath and tempFilePath.
         if(saveResult.containsKey("error")) {
            result.put("error", saveResult.getString("error"));
            TinyLogUtils.e("toTempFilePath save to file fail");
         } else {
            result.put("apFilePath", saveResult.getString("apFilePath"));
            result.put("tempFilePath", saveResult.getString("tempFilePath"));
         }

         // The reply goes out on the channel stored in the originating task, not on any channel
         // the bridge holds itself.
         this.task.bridge.sendResultToJs(result, this.task.jsChannelProxy);
      }
   }
}
