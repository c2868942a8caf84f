/*
 * Stands in for the Cube engine around CubeNativeCanvasController. It makes an activity the top
 * activity and registers a page under cube app and page ids. It points the component helper at
 * those same ids, then creates a component with a 4px by 3px canvas. Each method call gets a
 * Callback whose await pumps the main looper until a result arrives, so calls and their printed
 * results stay in sequence. It covers drawing, pixel put and get, text measuring, a PNG data URL
 * decoded back to a bitmap, a temp file, and element validity after activity destroy.
 */
package com.alipay.mobile.canvas.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.canvas.cube.CubeNativeCanvasController;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebulax.integration.base.api.NXUtils;
import com.dalvebex.cube.cubecore.api.SimpleJSCallback;
import com.dalvebex.cube.cubecore.component.utils.CKComponentHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The Cube engine's part. It hands in the page behind the card, creates the canvas
 * component, calls its JS methods with a JS callback that prints what it gets, and destroys it.
 */
class CubeExample {

    /** The JS callback the Cube engine hands in with each call. */
    static class Callback implements SimpleJSCallback {
        private final String what;
        /**
         * volatile so a value written by invoke on another thread is seen by the polling loop in
         * await.
         */
        volatile JSONObject result;

        Callback(String what) {
            this.what = what;
        }

        /**
         * Any result that is not a JSONObject throws ClassCastException here.
         */
        public void invoke(Object result) {
            this.result = (JSONObject) result;
        }

        /**
         * Polls up to 300 times, idling the main looper and sleeping 10 ms each round, so it waits
         * about 3 seconds at most; it returns null if nothing came, and callers that then
         * dereference it throw. Printed text is cut to 120 characters plus "...". An interrupt
         * ends the wait early.
         */
        JSONObject await() {
            for (int i = 0; i < 300 && result == null; i++) {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            String text = String.valueOf(result);
            CanvasExample.print(what, text.length() > 120 ? text.substring(0, 120) + "..." : text);
            return result;
        }
    }

    static void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The top activity is set before the component is created with this activity.
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().setTopActivity(activity);
        final Bundle pageParams = new Bundle();
        pageParams.putString("appId", "2021000000000001");
        pageParams.putString("url", "https://2021000000000001.example.test/index.html#pages/card/index");
        // Registered under cube-app-1 and cube-page-1, the same ids passed to CKComponentHelper
        // below, so a lookup by those ids finds this page and its appId and url params; session,
        // bridge and context are null.
        NXUtils.putSessionByCubeId("cube-app-1", "cube-page-1", new H5Page() {
            public Bundle getParams() { return pageParams; }
            public H5Session getSession() { return null; }
            public int getWebViewId() { return 3; }
            public H5Bridge getBridge() { return null; }
            public H5Context getContext() { return null; }
        });
        Map<String, String> pageInfo = new HashMap<>();
        pageInfo.put("appInstanceId", "cube-app-1");
        pageInfo.put("pageInstanceId", "cube-page-1");
        CKComponentHelper.setPageInfo(pageInfo);

        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id", "chart");
        // Sizes are given as px strings.
        attrs.put("width", "4px");
        attrs.put("height", "3px");
        Map<String, Object> data = new HashMap<>();
        data.put("attrs", attrs);
        CubeNativeCanvasController component = new CubeNativeCanvasController(activity);
        component.createView(data, null, 0, 0);
        // The element is two first-children deep: the component's first child is a ViewGroup whose
        // first child is the CanvasTextureView.
        CanvasElement element = ((CanvasTextureView) ((ViewGroup) component.getChildAt(0)).getChildAt(0)).getCanvas();
        CanvasExample.print("canvas element", element.getOptions().canvasBiz.canvasBizId + " " + element.getWidth() + "x" + element.getHeight());

        Callback draw = new Callback("draw callback");
        // Each call is followed by await, so the next call starts only after the previous result
        // or the timeout.
        component.draw(false, "f#ff0000;r0,0,2,2;", "1", 0, null, draw);
        draw.await();
        CanvasExample.print("element drawCommands", element.getDrawCommands());

        Callback put = new Callback("putImageData callback");
        // The array has 16 entries, 2*2 pixels times 4; the same 1,1,2,2 rectangle is read back by
        // getImageData below.
        component.putImageData("[255,0,0,255,0,255,0,255,0,0,255,255,9,9,9,9]", 1, 1, 2, 2, put);
        put.await();
        Callback get = new Callback("getImageData(1,1,2,2) callback");
        component.getImageData(1, 1, 2, 2, get);
        get.await();
        CanvasExample.print("measureText(\"hello\", 20px)", CubeNativeCanvasController.measureText("hello", "20px sans-serif"));

        Callback url = new Callback("toDataURL(png, dest 8x6) callback");
        // Asks for an 8x6 destination and prints the decoded bitmap's size to compare. Only the
        // text after the first comma is Base64-decoded; with no comma indexOf gives -1 and the
        // whole string is decoded.
        component.toDataURL(0, 0, 0, 0, 8, 6, "png", 1, url);
        String base64 = url.await().getString("base64");
        byte[] png = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        CanvasExample.print("data URL decodes to", image.getWidth() + "x" + image.getHeight());
        Callback temp = new Callback("toTempFilePath callback");
        // File.length returns 0 if no file exists at the returned path.
        component.toTempFilePath(0, 0, 0, 0, 0, 0, "jpg", 0.9f, temp);
        CanvasExample.print("temp file bytes on disk", new File(temp.await().getString("tempFilePath")).length());

        // Validity is read from the element captured after createView.
        component.onActivityDestroy();
        CanvasExample.print("element valid after onActivityDestroy", element.isValid());
    }
}
