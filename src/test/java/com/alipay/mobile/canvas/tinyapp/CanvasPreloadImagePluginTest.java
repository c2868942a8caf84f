/*
 * Tests CanvasPreloadImagePlugin's two actions, preloadCanvasImage and loadCanvasFontFace, through
 * PluginTestPage, whose call waits up to five seconds for the bridge reply. Image tests match
 * reply ids and sizes against the images stored in the session's canvas isolate. Font tests set
 * fontPath to choose what the fake downloadFile answers, then check error codes, the download log
 * and the isolate's loaded fonts. setUp copies a real TrueType file into the app's files directory
 * so that successful loads read a valid font.
 */
package com.alipay.mobile.canvas.tinyapp;

import static com.alipay.mobile.canvas.tinyapp.PluginTestPage.dataUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.CanvasImageResource;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CanvasPreloadImagePluginTest {
    /**
     * A remote url that is not turned into a stored image; it is answered with id -1.
     */
    private static final String REMOTE = "https://cdn.test/remote.png";
    private String font;

    @Before
    public void setUp() throws Exception {
        File file = new File(TestHost.setUp().getFilesDir(), "DejaVuSans.ttf");
        // REPLACE_EXISTING lets setUp run before every test without failing on the file left by
        // the previous one.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        font = file.getAbsolutePath();
    }

    /**
     * Builds {"urls": [...]} in the given order, keeping empty strings.
     */
    private static JSONObject urls(String... urls) {
        JSONArray array = new JSONArray();
        for (String url : urls) {
            array.add(url);
        }
        JSONObject param = new JSONObject();
        param.put("urls", array);
        return param;
    }

    private static Map<String, JSONObject> byUrl(JSONObject reply) {
        // Keys reply items by url; a url listed twice would keep only its last item.
        Map<String, JSONObject> images = new HashMap<>();
        for (Object item : reply.getJSONArray("data")) {
            images.put(((JSONObject) item).getString("url"), (JSONObject) item);
        }
        return images;
    }

    private static JSONObject fontFace(String family, String source) {
        JSONObject param = new JSONObject();
        param.put("family", family);
        param.put("source", source);
        return param;
    }

    private static TinyCanvasIsolate isolate(String sessionId) {
        return TinyCanvasIsolateManager.getInstance().getCanvasIsolate(sessionId);
    }

    @Test
    public void preloadPutsEachImageIntoThePageIsolate() throws Exception {
        PluginTestPage page = new PluginTestPage("s-preload");
        String image = dataUri(3, 2);
        // Three urls go in but two items come back: the empty url gets no entry.
        Map<String, JSONObject> reply = byUrl(page.call(new CanvasPreloadImagePlugin(), "preloadCanvasImage", urls(image, "", REMOTE)));

        assertTrue(CanvasBooter.hasInited());
        assertEquals(2, reply.size());
        int id = reply.get(image).getIntValue("id");
        // Each answered image gets an id above 10000 that keys it in the isolate's image map.
        assertTrue(id > 10000);
        assertEquals(3, reply.get(image).getIntValue("width"));
        assertEquals(2, reply.get(image).getIntValue("height"));
        CanvasImageResource stored = isolate("s-preload").getImages().get(String.valueOf(id));
        assertEquals(image, stored.path);
        assertEquals(3, stored.getWidth());
        assertEquals(PluginTestPage.APP_ID, isolate("s-preload").getAppId());
        assertEquals(-1, reply.get(REMOTE).getIntValue("id"));
    }

    @Test
    public void secondPreloadAnswersTheCachedId() throws Exception {
        PluginTestPage page = new PluginTestPage("s-cached");
        String image = dataUri(5, 4);
        int first = byUrl(page.call(new CanvasPreloadImagePlugin(), "preloadCanvasImage", urls(image))).get(image).getIntValue("id");
        // A second preload of the same data uri returns the first id and size without storing
        // another image.
        JSONObject second = byUrl(page.call(new CanvasPreloadImagePlugin(), "preloadCanvasImage", urls(image))).get(image);

        assertEquals(first, second.getIntValue("id"));
        assertEquals(5, second.getIntValue("width"));
        assertEquals(1, isolate("s-cached").getImages().size());
    }

    @Test
    public void preloadWithoutUrlsOrPageIsAnsweredAtOnce() throws Exception {
        PluginTestPage page = new PluginTestPage("s-empty");
        // Without urls the reply's data is the empty string. A target that is not a page is
        // rejected through sendError; send is used there, so poll() reads the error that is
        // already queued.
        assertEquals("", page.call(new CanvasPreloadImagePlugin(), "preloadCanvasImage", new JSONObject()).getString("data"));
        assertEquals("INVALID_PARAM", page.send(new CanvasPreloadImagePlugin(), "not a page", "preloadCanvasImage", urls("a.png")).poll().getString("error"));
    }

    @Test
    public void loadFontFaceLoadsTheDownloadedFileIntoTheIsolate() throws Exception {
        PluginTestPage page = new PluginTestPage("s-font");
        page.fontPath = font;
        JSONObject reply = page.call(new CanvasPreloadImagePlugin(), "loadCanvasFontFace", fontFace("Sans", "https://cdn.test/sans.ttf"));

        // A successful load answers success 0, downloads the source once through the bridge, and
        // maps the family to the downloaded path.
        assertEquals(0, reply.getIntValue("success"));
        assertEquals("[downloadFile https://cdn.test/sans.ttf]", page.downloads.toString());
        assertEquals(font, isolate("s-font").getLoadedFonts().get("Sans"));
    }

    @Test
    public void fontErrorCodes() throws Exception {
        PluginTestPage page = new PluginTestPage("s-font-errors");
        CanvasPreloadImagePlugin plugin = new CanvasPreloadImagePlugin();
        // Error codes by cause: 20 for a missing family, 30 when the download answers an error
        // (fontPath still null), 40 when the downloaded file does not exist, 50 for a null param,
        // and 10 when the feature is switched off in config.
        assertEquals(20, page.call(plugin, "loadCanvasFontFace", fontFace(null, "https://cdn.test/e.ttf")).getIntValue("error"));
        AntEvent.clearSentEvents();
        assertEquals(30, page.call(plugin, "loadCanvasFontFace", fontFace("E", "https://cdn.test/e.ttf")).getIntValue("error"));
        page.fontPath = font + ".missing";
        assertEquals(40, page.call(plugin, "loadCanvasFontFace", fontFace("E", "https://cdn.test/e.ttf")).getIntValue("error"));
        // Events were cleared after the code-20 call, so the two counted are the 30 and the 40,
        // each tagged with the app id.
        assertEquals(2, AntEvent.getSentEvents().size());
        for (AntEvent event : AntEvent.getSentEvents()) {
            assertEquals(PluginTestPage.APP_ID, event.getExtParams().get("appId"));
        }
        assertEquals(50, page.call(plugin, "loadCanvasFontFace", null).getIntValue("error"));

        TestHost.config("tiny_closeLoadCanvasFontFace", "true");
        page.fontPath = font;
        assertEquals(10, page.call(new CanvasPreloadImagePlugin(), "loadCanvasFontFace", fontFace("E", "https://cdn.test/e.ttf")).getIntValue("error"));
        // The two downloads are those of the 30 and 40 calls; neither the disabled load nor the 20
        // and 50 calls reached the bridge.
        assertEquals(2, page.downloads.size());
        assertNull(isolate("s-font-errors").getLoadedFonts().get("E"));
    }

    @Test
    public void fontLoadsOncePerSessionFamilyAndSource() throws Exception {
        PluginTestPage page = new PluginTestPage("s-font-once");
        CanvasPreloadImagePlugin plugin = new CanvasPreloadImagePlugin();
        page.fontPath = font + ".missing";
        // The failed attempt is not remembered. The next success downloads again (two downloads),
        // and the repeat of the same family and source downloads nothing.
        assertEquals(40, page.call(plugin, "loadCanvasFontFace", fontFace("Once", "https://cdn.test/once.ttf")).getIntValue("error"));
        page.fontPath = font;
        assertEquals(0, page.call(plugin, "loadCanvasFontFace", fontFace("Once", "https://cdn.test/once.ttf")).getIntValue("success"));
        assertEquals(0, page.call(plugin, "loadCanvasFontFace", fontFace("Once", "https://cdn.test/once.ttf")).getIntValue("success"));
        assertEquals(2, page.downloads.size());
        // The same source under a new family downloads again, and a new session loads the family
        // afresh into its own isolate.
        assertEquals(0, page.call(plugin, "loadCanvasFontFace", fontFace("Twice", "https://cdn.test/once.ttf")).getIntValue("success"));
        assertEquals(3, page.downloads.size());

        PluginTestPage next = new PluginTestPage("s-font-next");
        next.fontPath = font;
        assertEquals(0, next.call(new CanvasPreloadImagePlugin(), "loadCanvasFontFace", fontFace("Once", "https://cdn.test/once.ttf")).getIntValue("success"));
        assertEquals(font, isolate("s-font-next").getLoadedFonts().get("Once"));
    }
}
