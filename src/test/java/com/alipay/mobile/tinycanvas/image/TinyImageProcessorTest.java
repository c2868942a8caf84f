/*
 * Checks that TinyImageProcessor loads an image from the source its path form points to. Setup
 * records an online host for the app through the Nebula extension's load-result hook. It registers
 * an H5Service stub whose session web provider logs every URL asked and answers only one package
 * URL with a PNG. It then sets up an isolate and writes two PNG files under the app's files
 * directory. The first test loads a user path, a local resource id, a data URI, a package path and
 * a remote URL. The second covers package paths with no isolate or no online host.
 */
package com.alipay.mobile.tinycanvas.image;

import static com.alipay.mobile.tinycanvas.image.TinyImageLoaderTest.dataUri;
import static com.alipay.mobile.tinycanvas.image.TinyImageLoaderTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.webkit.WebResourceResponse;

import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.commonability.file.H5ResourceHandlerUtil;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.canvas.extension.CanvasNebulaExtension;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebulaappproxy.api.H5AppProxyUtil;
import com.alipay.mobile.nebulax.integration.mpaas.app.NebulaApp;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TinyImageProcessorTest {
    private static final String APP_ID = "2021000000000004";
    private static final String SESSION = "s-routes";

    private static TinyImageLoadResult load(String path) throws InterruptedException {
        return load(SESSION, path);
    }

    /**
     * Each load uses a new processor and waits up to five seconds for its callback; on timeout the
     * result is null. The queue holds two items, so offer from the callback does not block.
     */
    private static TinyImageLoadResult load(String sessionId, String path) throws InterruptedException {
        TinyImageLoadParams params = new TinyImageLoadParams();
        params.sessionId = sessionId;
        params.path = path;
        final BlockingQueue<TinyImageLoadResult> results = new ArrayBlockingQueue<>(2);
        new TinyImageProcessor().loadImage(params, results::offer);
        return results.poll(5, TimeUnit.SECONDS);
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Folds success and size into one string, e.g. "true 5x4", so each route is checked by a
     * single assertion.
     */
    private static String size(TinyImageLoadResult result) {
        return result.success + " " + result.width + "x" + result.height;
    }

    @Test
    public void eachUrlRouteLoadsFromItsSource() throws Exception {
        Application app = TestHost.setUp();
        Bundle startParams = new Bundle();
        startParams.putString("onlineHost", "https://host.test/pkg");
        new CanvasNebulaExtension().onLoadResult(new NebulaApp(APP_ID, "app-routes", startParams), new AppLoadResult());
        final List<String> asked = new CopyOnWriteArrayList<>();
        final H5Session session = new H5Session() {
            public String getId() {
                return SESSION;
            }

            public H5ContentProvider getWebProvider() {
                return (url, listen) -> {
                    asked.add(url);
                    // Only the exact package URL gets a PNG of 9x8; any other URL is answered with
                    // null.
                    listen.onGetResponse(url.equals("https://host.test/pkg/img/p.png")
                            ? new WebResourceResponse("image/png", null, new ByteArrayInputStream(png(9, 8))) : null);
                };
            }
        };
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().registerService(H5Service.class.getName(),
                (H5Service) appId -> APP_ID.equals(appId) ? session : null);
        TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(APP_ID, SESSION);
        write(new File(app.getFilesDir(), "usr/" + APP_ID + "/u.png"), png(5, 4));
        File resource = write(new File(app.getFilesDir(), "r.png"), png(6, 3));

        assertEquals("true 5x4", size(load("https://usr/u.png")));
        // The resource file's absolute path is encoded as a local id and turned into a URL of type
        // "image", which loads as the 6x3 file.
        assertEquals("true 6x3", size(load(H5ResourceHandlerUtil.localIdToUrl(H5AppProxyUtil.encodeToLocalId(resource.getAbsolutePath()), "image"))));
        assertEquals("true 7x2", size(load(dataUri(7, 2))));
        assertEquals("true 9x8", size(load("/img/p.png")));
        // Only the package load reached the web provider; the user file, local id and data URI
        // loads did not ask it.
        assertEquals("[https://host.test/pkg/img/p.png]", asked.toString());
        // A remote https URL outside these routes fails, and the result still reports the
        // requested path.
        TinyImageLoadResult remote = load("https://cdn.test/r.png");
        assertFalse(remote.success);
        assertEquals("https://cdn.test/r.png", remote.path);
    }

    @Test
    public void packageImageWithoutIsolateOrOnlineHostFails() throws Exception {
        TestHost.setUp();
        final List<String> asked = new CopyOnWriteArrayList<>();
        final H5Session session = new H5Session() {
            public String getId() {
                return "s-no-host";
            }

            public H5ContentProvider getWebProvider() {
                return (url, listen) -> {
                    asked.add(url);
                    listen.onGetResponse(null);
                };
            }
        };
        // This stub service returns the same session for every app ID.
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().registerService(H5Service.class.getName(),
                (H5Service) appId -> session);
        TinyCanvasIsolateManager.getInstance().setupCanvasIsolate("2021000000000014", "s-no-host");

        // "s-no-isolate" has no isolate, and "s-no-host" has an isolate but its app never had an
        // onlineHost recorded. Both loads fail without asking the web provider.
        assertFalse(load("s-no-isolate", "/img/p.png").success);
        assertFalse(load("s-no-host", "/img/p.png").success);
        assertEquals("[]", asked.toString());
    }
}
