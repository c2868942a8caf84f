/*
 * Tests the image loader of a canvas isolate. Helpers encode a blank PNG of a given size and wrap
 * it in a base64 data URI. Because loads finish asynchronously, await polls a callable, sleeping
 * 100 ms between tries for up to 50 retries, until it returns non-null. resultFor scans the
 * loader's result list under its lock. The test checks that each loadImage token and payload come
 * back with the decoded bitmap, and that a native-side load stores the image in the session cache
 * and in the isolate's image table.
 */
package com.alipay.mobile.tinycanvas.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.Base64;

import com.alipay.antgraphic.isolate.BaseCanvasImageLoader;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TinyImageLoaderTest {
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // For PNG the quality argument of 100 has no effect, since the format is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static String dataUri(int width, int height) {
        return "data:image/png;base64," + Base64.encodeToString(png(width, height), Base64.NO_WRAP);
    }

    static <T> T await(Callable<T> value) throws Exception {
        T result = value.call();
        // The loop stops at the first non-null value; after about five seconds of sleeps it
        // returns whatever the last call gave, which may still be null.
        for (int i = 0; i < 50 && result == null; i++) {
            Thread.sleep(100);
            result = value.call();
        }
        return result;
    }

    private static BaseCanvasImageLoader.ImageLoadResult resultFor(BaseCanvasImageLoader loader, String url) {
        // The scan holds the list's monitor and matches on URL, returning null until a result for
        // that URL has been added.
        synchronized (loader.loadResults) {
            for (BaseCanvasImageLoader.ImageLoadResult item : loader.loadResults) {
                if (url.equals(item.url)) {
                    return item;
                }
            }
            return null;
        }
    }

    @Test
    public void engineImageLoadsComeBackToTheEngine() throws Exception {
        TestHost.setUp();
        CanvasBooter.initIfNot("engine");
        TinyCanvasIsolate isolate = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate("2021000000000003", "s-engine");
        final BaseCanvasImageLoader loader = isolate.getCanvasImageLoader();
        final String image = dataUri(6, 4);
        Map<String, Object> payload = new HashMap<>();
        // The returned token must equal the result's token, and the payload map must come back as
        // the same object; a width of 6 confirms the data URI was decoded.
        int token = loader.loadImage("s-engine", image, payload);
        BaseCanvasImageLoader.ImageLoadResult result = await(() -> resultFor(loader, image));
        assertTrue(result.success);
        assertEquals(token, result.token);
        assertSame(payload, result.passPayload);
        assertEquals(6, result.bitmap.getWidth());

        final String first = dataUri(2, 2);
        final String second = dataUri(3, 3);
        // Two loads issued back to back get distinct tokens, and each result, found by its own
        // URL, carries its own token.
        int firstToken = loader.loadImage("s-engine", first, payload);
        int secondToken = loader.loadImage("s-engine", second, payload);
        assertNotEquals(firstToken, secondToken);
        assertEquals(firstToken, await(() -> resultFor(loader, first)).token);
        assertEquals(secondToken, await(() -> resultFor(loader, second)).token);

        final String other = dataUri(7, 3);
        // loadImageByNative returns nothing, so its outcome is read from TinyImageCache for
        // session "s-engine". The stored imageId, as a string, keys the isolate's image map back
        // to the same path.
        TinyCanvasUtil.loadImageByNative(other, "w1", "s-engine", 1L);
        TinyImageCacheData stored = await(() -> TinyImageCache.getInstance().get("s-engine", other));
        assertEquals(7, stored.width);
        assertEquals(other, isolate.getImages().get(String.valueOf(stored.imageId)).path);
    }
}
