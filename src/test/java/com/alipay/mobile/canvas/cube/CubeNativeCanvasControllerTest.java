/*
 * Drives CubeNativeCanvasController under Robolectric through the entry points a Cube page uses:
 * createView, draw, image data reads and writes, image export and the activity lifecycle. setUp
 * registers a fake H5 page and the page info that tie the controller to an app id, page path and
 * web view id, then builds a 4x3 canvas. Each helper wraps one asynchronous call in a Reply and
 * polls the main looper until the answer arrives, so tests read results in call order. The last
 * test uses reflection on TinyCanvasWidgetBridge to stage a race between a draw call and the flush
 * on canvas init.
 */
package com.alipay.mobile.canvas.cube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebulax.integration.base.api.NXUtils;
import com.alipay.mobile.tinycanvas.bridge.TinyCanvasWidgetBridge;
import com.dalvebex.cube.cubecore.api.SimpleJSCallback;
import com.dalvebex.cube.cubecore.component.utils.CKComponentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CubeNativeCanvasControllerTest {
    private static final String APP_ID = "2021000000000006";
    /**
     * Sixteen values, which the tests put and read back as a 2x2 region, four values per pixel.
     */
    private static final String PIXELS = "[1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16]";
    private Activity activity;
    private CubeNativeCanvasController controller;

    @Before
    public void setUp() {
        TestHost.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().setTopActivity(activity);
        final Bundle params = new Bundle();
        params.putString("appId", APP_ID);
        // The fragment path before the query, pages/cube/index, is the part that appears in the
        // canvas biz id checked in the first test.
        params.putString("url", "https://app.test/index.html#pages/cube/index?x=1");
        // Registers the page under the same app and page instance ids that go into the page info
        // below; its web view id 7 becomes the 7 in the biz id suffix 7_cv.
        NXUtils.putSessionByCubeId("app-inst", "page-inst", new H5Page() {
            public Bundle getParams() { return params; }
            public H5Session getSession() { return null; }
            public int getWebViewId() { return 7; }
            public H5Bridge getBridge() { return null; }
            public H5Context getContext() { return null; }
        });
        Map<String, String> pageInfo = new HashMap<>();
        pageInfo.put("appInstanceId", "app-inst");
        pageInfo.put("pageInstanceId", "page-inst");
        CKComponentHelper.setPageInfo(pageInfo);
        controller = new CubeNativeCanvasController(activity);
        // createView answers with the controller itself, and data(4, 3) makes the canvas 4 wide
        // and 3 high, the size the clear rects and exports below rely on.
        assertSame(controller, controller.createView(data(4, 3), null, 0, 0));
    }

    /**
     * Width carries a px suffix and height is a bare number, so every canvas built here exercises
     * both forms of the size attribute.
     */
    private static Map<String, Object> data(int w, int h) {
        Map<String, Object> attrs = new HashMap<>();
        attrs.put("id", "cv");
        attrs.put("width", w + "px");
        attrs.put("height", String.valueOf(h));
        Map<String, Object> data = new HashMap<>();
        data.put("attrs", attrs);
        return data;
    }

    /**
     * The canvas view is the first child of the controller's first child, which is a ViewGroup.
     */
    private CanvasTextureView view() {
        return (CanvasTextureView) ((ViewGroup) controller.getChildAt(0)).getChildAt(0);
    }

    /**
     * Tests compare the last entry of this list with the commands sent by the latest draw call.
     */
    private List<String> drawn() {
        return view().getCanvas().getDrawCommands();
    }

    static class Reply implements SimpleJSCallback {
        /**
         * Volatile because the callback may write it from another thread while await keeps reading
         * it.
         */
        volatile JSONObject value;

        public void invoke(Object result) {
            value = (JSONObject) result;
        }

        /**
         * Polls up to 300 times with 10 ms sleeps, about 3 s, idling the main looper on each pass
         * so posted callbacks can run; returns null if no answer came in that time.
         */
        JSONObject await() throws InterruptedException {
            for (int i = 0; i < 300 && value == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            return value;
        }
    }

    private JSONObject draw(boolean reserve, String actions, String version) throws Exception {
        Reply r = new Reply();
        controller.draw(reserve, actions, version, 0, null, r);
        return r.await();
    }

    private JSONObject get(float x, float y, float w, float h) throws Exception {
        Reply r = new Reply();
        controller.getImageData(x, y, w, h, r);
        return r.await();
    }

    private JSONObject put(String data) throws Exception {
        Reply r = new Reply();
        controller.putImageData(data, 1, 1, 2, 2, r);
        return r.await();
    }

    /**
     * The temp flag chooses toTempFilePath over toDataURL; both get the same region, destination
     * size and type, and a fixed quality of 0.8.
     */
    private JSONObject export(boolean temp, float x, float destW, float destH, String type) throws Exception {
        Reply r = new Reply();
        if (temp) {
            controller.toTempFilePath(x, 0, 0, 0, destW, destH, type, 0.8f, r);
        } else {
            controller.toDataURL(x, 0, 0, 0, destW, destH, type, 0.8f, r);
        }
        return r.await();
    }

    /**
     * Checks the MIME prefix, failing with the whole URL as the message if it differs, then
     * Base64-decodes the rest and decodes the image bytes.
     */
    private static Bitmap decodeDataUrl(String url, String prefix) {
        assertTrue(url, url.startsWith(prefix));
        byte[] bytes = Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The biz id joins the app id, the page path from the URL fragment and webViewId_attrId. The
     * biz type is cube_tinycanvas, the render scene is cube, and a fresh component cannot be
     * reused.
     */
    @Test
    public void componentIsBuiltFromPageInfoResizedAndDisposed() throws Exception {
        CanvasElement element = view().getCanvas();
        assertEquals(APP_ID + ",pages/cube/index,7_cv", element.getOptions().canvasBiz.canvasBizId);
        assertEquals("cube_tinycanvas", element.getOptions().canvasBiz.canvasBizType);
        assertEquals("cube", element.getOptions().renderScene);
        assertEquals(4, element.getWidth());
        assertFalse(controller.canReuse());

        activity.addContentView(controller, new ViewGroup.LayoutParams(4, 3));
        // A surface is provided first. The loop then polls up to 500 times at 10 ms for the width
        // to become 6, because the resize lands asynchronously, and only then checks the height of
        // 5.
        view().onSurfaceTextureAvailable(new SurfaceTexture(0), 4, 3);
        controller.updateComponentData(data(6, 5));
        for (int i = 0; i < 500 && element.getWidth() != 6; i++) {
            Thread.sleep(10);
        }
        assertEquals(5, element.getHeight());

        // After pause and destroy the element is invalid, and a later draw never answers: 100 ms
        // on, the reply is still null.
        controller.onActivityPause();
        controller.onActivityDestroy();
        assertFalse(element.isValid());
        Reply r = new Reply();
        controller.draw(false, "f#000000;", "1", 0, null, r);
        Thread.sleep(100);
        assertNull(r.value);
    }

    /**
     * Without reserve, each draw is prefixed by a clear rect over the whole 4x3 canvas, c0,0,4,3,
     * and the call answers with an empty object.
     */
    @Test
    public void drawReachesElementAfterClearRect() throws Exception {
        assertEquals("{}", draw(false, "f#ff0000;r0,0,2,2;", "1").toJSONString());
        assertEquals("c0,0,4,3;f#ff0000;r0,0,2,2;", drawn().get(drawn().size() - 1));
    }

    /**
     * With reserve true, no clear rect is added. An empty version is drawn like 1, while version 2
     * still answers {} but adds no draw command, as the unchanged count shows.
     */
    @Test
    public void reserveSkipsClearRectAndOtherProtocolVersionsAreDropped() throws Exception {
        draw(true, "r1,1,1,1;", "1");
        assertEquals("r1,1,1,1;", drawn().get(drawn().size() - 1));
        draw(false, "r2,2,1,1;", "");
        assertEquals("c0,0,4,3;r2,2,1,1;", drawn().get(drawn().size() - 1));
        int count = drawn().size();
        assertEquals("{}", draw(false, "r3,3,1,1;", "2").toJSONString());
        assertEquals(count, drawn().size());
    }

    /**
     * Writing PIXELS at (1,1) with size 2x2 and reading the same region returns identical values
     * and width 2. measureText is static and needs no canvas.
     */
    @Test
    public void pixelsPutComeBackAndTextIsMeasured() throws Exception {
        assertEquals("{}", put(PIXELS).toJSONString());
        JSONObject got = get(1, 1, 2, 2);
        assertEquals(PIXELS, JSON.toJSONString(got.get("data")));
        assertEquals(2, got.get("width"));
        assertTrue(CubeNativeCanvasController.measureText("hello", "20px sans-serif").getFloatValue("width") > 0);
    }

    /**
     * A width of 8193 is over the 8192 limit and yields an error reply. A region at (3,3) with
     * size -2x-2 reads the same pixels as (1,1) at 2x2, so negative sizes extend left and up.
     * Fifteen values, one short of the 16 a 2x2 put needs, leave the pixels unchanged.
     */
    @Test
    public void imageDataSizeRulesAndShortPutData() throws Exception {
        assertEquals("size exceed 8192", get(0, 0, 8193, 1).getString("error"));
        put(PIXELS);
        assertEquals(PIXELS, JSON.toJSONString(get(3, 3, -2, -2).get("data")));
        put("[9,9,9,9,9,9,9,9,9,9,9,9,9,9,9]");
        assertEquals(PIXELS, JSON.toJSONString(get(1, 1, 2, 2).get("data")));
    }

    /**
     * An empty type exports PNG, and an 8x6 destination scales the 4x3 canvas to that size, while
     * a 0x0 destination keeps the canvas width of 4. The temp export writes a non-empty file and
     * also returns an apFilePath under the resource prefix.
     */
    @Test
    public void exportsDataUrlAndTempFileOfAskedSize() throws Exception {
        put(PIXELS);
        JSONObject url = export(false, 0, 8, 6, "");
        assertEquals("image/png", url.getString("format"));
        Bitmap bitmap = decodeDataUrl(url.getString("base64"), "data:image/png;base64,");
        assertEquals(8, bitmap.getWidth());
        assertEquals(6, bitmap.getHeight());

        JSONObject temp = export(true, 0, 0, 0, "png");
        File file = new File(temp.getString("tempFilePath"));
        assertTrue(file.length() > 0);
        assertEquals(4, BitmapFactory.decodeFile(file.getPath()).getWidth());
        assertTrue(temp.getString("apFilePath").startsWith("https://resource/"));
    }

    /**
     * Type jpg maps to image/jpeg, and a zero destination keeps the canvas height of 3. With x at
     * 4, the right edge of the 4-wide canvas, the region is empty and the temp file call answers
     * error 12.
     */
    @Test
    public void jpgOnRequestAndTempFileErrorForEmptyRegion() throws Exception {
        JSONObject url = export(false, 0, 0, 0, "jpg");
        assertEquals("image/jpeg", url.getString("format"));
        assertEquals(3, decodeDataUrl(url.getString("base64"), "data:image/jpeg;base64,").getHeight());
        assertEquals("{\"error\":\"12\"}", export(true, 4, 0, 0, "png").toJSONString());
    }

    /**
     * Reflection reaches the private lock, the draw call entry and the flush that runs on canvas
     * init, in order to force one interleaving that timing alone would seldom produce.
     */
    @Test
    public void callWaitingOnTheLockWhileCanvasInitFlushesRunsInsteadOfStayingQueued() throws Exception {
        final TinyCanvasWidgetBridge bridge = new TinyCanvasWidgetBridge(activity);
        Field lock = TinyCanvasWidgetBridge.class.getDeclaredField("lock");
        lock.setAccessible(true);
        final Method handle = TinyCanvasWidgetBridge.class.getDeclaredMethod("handleCanvasDrawCall", Runnable.class);
        handle.setAccessible(true);
        Method flush = TinyCanvasWidgetBridge.class.getDeclaredMethod("flushBufferedDrawCallListOnCanvasInit");
        flush.setAccessible(true);
        final AtomicBoolean ran = new AtomicBoolean();
        Thread caller = new Thread(() -> {
            try {
                handle.invoke(bridge, (Runnable) () -> ran.set(true));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The caller has read the flag unset and waits for the lock the flush holds while it drains.
        synchronized (lock.get(bridge)) {
            caller.start();
            // Spins until the caller is BLOCKED with handleCanvasDrawCall as its top frame, so it
            // is waiting on this monitor inside that method and not on some other lock.
            while (caller.getState() != Thread.State.BLOCKED || !"handleCanvasDrawCall".equals(caller.getStackTrace()[0].getMethodName())) {
                Thread.sleep(1);
            }
            // Java monitors are reentrant, so this thread can run the flush while it still owns
            // the lock; the caller stays blocked until the synchronized block exits.
            flush.invoke(bridge);
        }
        // The timed join keeps a caller that stays stuck from hanging the run. ran is true only if
        // the caller's runnable was executed rather than left queued.
        caller.join(5000);
        assertTrue(ran.get());
    }
}
