/*
 * Drives a card control the way the card SDK would. create() assembles the data map of ext viewId,
 * attrs and listed events, loads the widget view at 600x400 and makes its surface available; the
 * tests then call invokeMethod and dispatch touches. Widget events reach the events list through
 * CommonUtil's sink as the name followed by its params. Method replies go to the replies queue.
 * newControl is the only place that picks the control class.
 */
package com.alipay.mobile.canvas.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alibaba.ariver.commonability.file.H5ResourceHandlerUtil;
import com.alibaba.fastjson.JSON;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.antcardsdk.CommonUtil;
import com.alipay.mobile.antcardsdk.api.CSWidgetControl;
import com.alipay.mobile.antcardsdk.api.base.CSCallback;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.nebulaappproxy.api.H5AppProxyUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** The card SDK's calls on the control; the Impl's test runs the same tests on its class. */
@RunWith(RobolectricTestRunner.class)
public class CSCanvasTextureViewControlTest {
    protected Context context;
    protected final List<String> events = new ArrayList<>();
    /**
     * Holds up to 8 replies; add throws once the queue is full.
     */
    protected final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(8);
    protected final CSCallback callback = new CSCallback() {
        @Override
        public void callback(Map<String, Object> data) {
            // ArrayBlockingQueue rejects null, so a null reply is stored as the string "null",
            // which also tells it apart from no reply at all.
            replies.add(data == null ? "null" : data);
        }

        @Override
        public void callbackKeepAlive(Map<String, Object> data, boolean keepAlive) {
        }
    };
    protected CSWidgetControl<FrameLayout> control;
    protected CanvasTextureView view;

    protected CSWidgetControl<FrameLayout> newControl(Context context) {
        return new CSCanvasTextureViewControl(context);
    }

    @Before
    public void setUp() {
        context = TestHost.setUp();
        CommonUtil.setWidgetEventSink(new CommonUtil.WidgetEventSink() {
            @Override
            public void onWidgetEvent(CSWidgetControl<?> c, Map<String, Object> data, String name,
                                      Map<String, Object> params, CSCallback cb) {
                events.add(name + params);
            }
        });
    }

    @After
    public void tearDown() {
        // The sink is cleared after each test, so no later test adds to this instance's list.
        CommonUtil.setWidgetEventSink(null);
    }

    protected void create(Map<String, Object> attrs, Object... eventNames) {
        Map<String, Object> data = new HashMap<>();
        // The viewId uses the runtime class name, so a subclass gets its own isolate id; the first
        // test asserts that the isolate id equals it.
        data.put("ext", map("viewId", "card-" + getClass().getSimpleName()));
        data.put("attrs", attrs);
        Map<String, Object> listed = new HashMap<>();
        for (Object name : eventNames) {
            listed.put((String) name, "handler");
        }
        data.put("events", listed);
        control = newControl(context);
        // The loaded FrameLayout's first child is the CanvasTextureView.
        view = (CanvasTextureView) control.loadWidgetView(data, null, 600, 400).getChildAt(0);
        // Makes the surface available at the view's full 600x400, the size used to scale touches.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 400);
    }

    protected static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Reads the arguments as key-value pairs; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private void touch(int action, float x, float y) {
        // The touch has a down time of 0, an event time of 10 and meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, x, y, 0));
    }

    @Test
    public void cardDrawsPreloadsTouchesAndDestroys() throws Exception {
        // A 300x200 canvas inside a 600x400 view gives a scale of one half on each axis.
        create(map("width", "300", "height", "200", "canvasBackend", "skia"), "on-tap", "on-touchstart");
        CanvasElement element = view.getCanvas();
        assertEquals("card-" + getClass().getSimpleName(), element.getCanvasIsolate().getId());
        assertEquals("skia", element.getCanvasIsolate().getConfig().backend);
        assertEquals(300, element.getWidth());

        control.invokeMethod("draw", JSON.parseObject("{\"command\":\"fillRect(0,0,1,1)\"}"), callback);
        // draw replies with null data, which the callback records as "null".
        assertEquals("null", replies.poll(5, TimeUnit.SECONDS));
        assertEquals("[fillRect(0,0,1,1)]", element.getDrawCommands().toString());

        File file = new File(context.getFilesDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file path is turned into a local id and then into an image URL the preload can
        // resolve.
        String url = H5ResourceHandlerUtil.localIdToUrl(H5AppProxyUtil.encodeToLocalId(file.getPath()), "image");
        // The second URL is empty; the assertions read only the first entry of the reply's data
        // list, which is 30x20 as drawn.
        control.invokeMethod("preloadCanvasImage", JSON.parseObject("{\"urls\":[\"" + url + "\",\"\"]}"), callback);
        Map<?, ?> reply = (Map<?, ?>) replies.poll(5, TimeUnit.SECONDS);
        Map<?, ?> image = (Map<?, ?>) ((List<?>) reply.get("data")).get(0);
        assertEquals(30, image.get("width"));
        assertEquals(20, image.get("height"));
        // The preloaded image is stored in the isolate under the id from the reply.
        assertTrue(element.getCanvasIsolate().getImages().containsKey(String.valueOf(image.get("id"))));

        events.clear();
        touch(MotionEvent.ACTION_DOWN, 450, 300);
        touch(MotionEvent.ACTION_UP, 450, 300);
        // (450, 300) in the 600x400 view becomes (225, 150) on the 300x200 canvas. Down sends
        // on-touchstart and up sends on-tap.
        assertEquals("[on-touchstart{x=225.0, y=150.0}, on-tap{x=225.0, y=150.0}]", events.toString());

        control.onDestroy();
        // The second onDestroy is called to show a repeated destroy is tolerated.
        control.onDestroy();
        assertFalse(element.isValid());
        control.invokeMethod("draw", JSON.parseObject("{\"command\":\"x\"}"), callback);
        // After destroy, draw sends no reply; poll() without a timeout returns null at once.
        assertNull(replies.poll());
    }

    @Test
    public void onlyListedEventsAreSentAndUnknownMethodsDoNothing() {
        create(map("width", "300", "height", "200"), "on-touchmove", "on-touchcancel");
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_MOVE, 20, 40);
        touch(MotionEvent.ACTION_CANCEL, 20, 40);
        touch(MotionEvent.ACTION_UP, 20, 40);
        // Drops an on-ready entry if one was sent on load, so only touch events are compared.
        events.remove("on-ready{}");
        // Move at (20, 40) scales to (10, 20), and cancel carries the same point. Down and up are
        // not listed, so they send nothing.
        assertEquals("[on-touchmove{x=10.0, y=20.0}, on-touchcancel{x=10.0, y=20.0}]", events.toString());
        control.invokeMethod("measureText", JSON.parseObject("{}"), callback);
        // An unknown method name sends no reply.
        assertNull(replies.poll());
    }

    @Test
    public void withoutSizeAttrsCoordinatesStayInViewPixels() {
        // With no attrs, the canvas takes the view's 600 width and touches pass through unscaled.
        create(null, "on-touchstart");
        touch(MotionEvent.ACTION_DOWN, 450, 300);
        assertTrue(events.contains("on-touchstart{x=450.0, y=300.0}"));
        assertEquals(600, view.getCanvas().getWidth());
    }

    @Test
    public void drawClearsAndSwapsUnlessTold() {
        create(map("width", "300", "height", "200"));
        control.invokeMethod("draw", JSON.parseObject("{\"command\":\"a\"}"), null);
        // Both flags default to true; the second draw sets both to false.
        assertArrayEquals(new boolean[]{true, true}, view.getCanvas().getLastDrawFlags());
        control.invokeMethod("draw", JSON.parseObject("{\"command\":\"b\",\"clear\":false,\"swap\":false}"), null);
        assertArrayEquals(new boolean[]{false, false}, view.getCanvas().getLastDrawFlags());
    }
}
