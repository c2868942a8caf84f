/*
 * Drives both card canvas control classes through one identical sequence, with a widget event sink
 * that prints each event while both run. run writes one small PNG, turns its path into a local-id
 * image URL and passes that URL to each drive call. drive builds the widget data map, loads and
 * lays out the view, and hands it a surface. It then sends a draw call and an image preload whose
 * callbacks count down a shared latch. After that it dispatches touches, reads the reported size,
 * destroys the control and checks the element.
 */
package com.alipay.mobile.canvas.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.ariver.commonability.file.H5ResourceHandlerUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.antcardsdk.CommonUtil;
import com.alipay.mobile.antcardsdk.api.CSWidgetControl;
import com.alipay.mobile.antcardsdk.api.base.CSCallback;
import com.alipay.mobile.canvas.card.CSCanvasTextureViewControl;
import com.alipay.mobile.canvas.cardimpl.CSCanvasTextureViewControlImpl;
import com.alipay.mobile.nebulaappproxy.api.H5AppProxyUtil;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the card SDK. Lays out each card canvas control at 600x400 px for a 300x200 canvas,
 * gives it a surface, draws, preloads a local image, taps and moves on it, and destroys it.
 */
class CardExample {

    static void run() {
        final Context context = RuntimeEnvironment.getApplication();
        // The sink stays set for both drive calls and is reset to null afterwards, so only events
        // raised during this example are printed, each under the control's class name.
        CommonUtil.setWidgetEventSink(new CommonUtil.WidgetEventSink() {
            @Override
            public void onWidgetEvent(CSWidgetControl<?> control, Map<String, Object> widgetData, String eventName,
                                      Map<String, Object> params, CSCallback callback) {
                CanvasExample.print(control.getClass().getSimpleName() + " event " + eventName, params);
            }
        });
        // One 30x20 image is written and its URL is shared by both controls.
        String imageUrl = H5ResourceHandlerUtil.localIdToUrl(H5AppProxyUtil.encodeToLocalId(writeImage(context, 30, 20)), "image");
        drive(new CSCanvasTextureViewControl(context), "card-view-1", imageUrl);
        drive(new CSCanvasTextureViewControlImpl(context), "card-view-2", imageUrl);
        CommonUtil.setWidgetEventSink(null);
    }

    private static void drive(CSWidgetControl<FrameLayout> control, String viewId, String imageUrl) {
        final String name = control.getClass().getSimpleName();
        Map<String, Object> data = new HashMap<>();
        data.put("ext", map("viewId", viewId));
        data.put("attrs", map("width", "300", "height", "200"));
        // Each event name maps to a handler name; events the control raises go to the sink
        // installed in run.
        data.put("events", map("on-tap", "onTap", "on-touchmove", "onMove"));
        FrameLayout frame = control.loadWidgetView(data, null, 600, 400);
        // The cast assumes the frame's first child is the CanvasTextureView and throws
        // ClassCastException otherwise.
        CanvasTextureView view = (CanvasTextureView) frame.getChildAt(0);
        // Measured and laid out at exactly 600x400, so the touch points below fall inside the
        // view.
        frame.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 600, 400);
        // The view gets its surface texture directly here, at the full 600x400 view size.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 400);
        // The count is two: one reply for draw and one for preloadCanvasImage, each counting down
        // once through printer.
        final CountDownLatch replied = new CountDownLatch(2);
        CSCallback printer = new CSCallback() {
            @Override
            public void callback(Map<String, Object> result) {
                CanvasExample.print(name + " callback", result);
                replied.countDown();
            }

            @Override
            public void callbackKeepAlive(Map<String, Object> result, boolean keepAlive) {
            }
        };
        control.invokeMethod("draw", JSON.parseObject("{\"command\":\"fillRect(0,0,10,10)\",\"swap\":false}"), printer);
        // Reads the element's command buffer right after the draw call, before waiting for any
        // callback.
        CanvasExample.print(name + " element got", view.getCanvas().getDrawCommands());
        JSONObject preload = JSON.parseObject("{\"urls\":[\"" + imageUrl + "\"]}");
        control.invokeMethod("preloadCanvasImage", preload, printer);
        try {
            // Waits at most 5 seconds; the result of await is not checked, so the run goes on even
            // if fewer than two replies came. On interrupt the flag is restored.
            replied.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        long t = SystemClock.uptimeMillis();
        // A tap at (450,300), down and up 10 ms apart, then a second gesture: down at (100,100)
        // and a move to (200,120).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 450, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 20, t + 20, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 20, t + 30, MotionEvent.ACTION_MOVE, 200, 120, 0));
        // Passes null data and zero sizes and prints whatever width and height the control
        // reports.
        CSWidgetControl.CSSize size = control.sizeOfWidgetView(null, null, null, 0, 0);
        CanvasExample.print(name + " size", size.width + "x" + size.height);
        control.onDestroy();
        // Validity is read from the same element captured before destroy.
        CanvasExample.print(name + " element valid after onDestroy", view.getCanvas().isValid());
    }

    /**
     * Writes a blank ARGB_8888 bitmap of w by h as a PNG at quality 100 to card.png in the files
     * dir, replacing any earlier file; any failure becomes a RuntimeException, and the absolute
     * path is returned.
     */
    private static String writeImage(Context context, int w, int h) {
        File file = new File(context.getFilesDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds a map from alternating key and value arguments; a non-String key throws
     * ClassCastException and an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
