/*
 * Stages an app's images, a user photo and a font, then drives the canvas plugins and the
 * isolate's image paths against them and prints each outcome. The package map is served by the
 * session's web provider. The photo is written under the files dir. The font is copied to a
 * downloads folder whose path the page bridge returns for downloadFile. The H5Service is
 * registered before any plugin call, so a lookup for APP_ID gets this session. Plugin replies come
 * back through call(), which blocks until a reply or a timeout. The isolate loads finish on
 * another thread, so their results are polled.
 */
package com.alipay.mobile.canvas.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.isolate.BaseCanvasImageLoader;
import com.alipay.antgraphic.misc.GLHelper;
import com.alipay.mobile.canvas.tinyapp.BaseH5Plugin;
import com.alipay.mobile.canvas.tinyapp.CanvasPreloadImagePlugin;
import com.alipay.mobile.canvas.tinyapp.PrecompileWebGLShaderPlugin;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Bridge;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5CallBack;
import com.alipay.mobile.h5container.api.H5Context;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.image.TinyImageCache;
import com.alipay.mobile.tinycanvas.image.TinyImageCacheData;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The web container calls the canvas H5 plugins for a page it made, and the engine asks for
 * images through the isolate's loader and loadImageByNative.
 */
class ImageExample {
    static final String APP_ID = "2021000000000001";
    static final String SESSION_ID = "session-images";

    /**
     * Any checked exception from the setup or the loads is rethrown as an IllegalStateException,
     * so callers see an unchecked failure.
     */
    static void run() {
        try {
            images();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void images() throws Exception {
        final Context context = H5Utils.getContext();
        // The page's package: one image served by the session's web provider under the app's online host.
        final Map<String, byte[]> pkg = new ConcurrentHashMap<>();
        // Keys are full URLs and the web provider below matches them exactly. A request is found
        // only if its URL equals a key, so a relative path like /images/logo.png must be resolved
        // against this host first.
        pkg.put("https://2021000000000001.example.test/images/logo.png", png(20, 10));
        pkg.put("https://2021000000000001.example.test/images/bg.png", png(30, 15));
        // A user file of the app: https://usr/photo.png is files/usr/<appId>/photo.png.
        File photo = new File(context.getFilesDir(), "usr/" + APP_ID + "/photo.png");
        // Creates usr/<appId> so that opening the output stream below does not fail on a missing
        // directory.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(png(40, 30));
        }
        // A font file of this machine, as the container's downloadFile would leave it.
        final File font = new File(context.getFilesDir(), "downloads/DejaVuSans.ttf");
        font.getParentFile().mkdirs();
        // REPLACE_EXISTING lets repeated runs overwrite the copy. If the system font is absent,
        // the copy throws and run reports it as an IllegalStateException.
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), font.toPath(), StandardCopyOption.REPLACE_EXISTING);

        final H5Session session = new H5Session() {
            public String getId() {
                return SESSION_ID;
            }

            public H5ContentProvider getWebProvider() {
                // Answers synchronously with a fresh PNG stream for a known URL and with null for
                // any other, so an unknown URL reads as not found.
                return (url, listen) -> listen.onGetResponse(pkg.containsKey(url)
                        ? new WebResourceResponse("image/png", null, new ByteArrayInputStream(pkg.get(url))) : null);
            }
        };
        LauncherApplicationAgent.getInstance().getMicroApplicationContext().registerService(H5Service.class.getName(),
                (H5Service) appId -> APP_ID.equals(appId) ? session : null);
        final Bundle params = new Bundle();
        params.putString("appId", APP_ID);
        params.putString("url", "https://2021000000000001.example.test/index.html#pages/index/index");
        H5Page page = new H5Page() {
            public Bundle getParams() {
                return params;
            }

            public H5Session getSession() {
                return session;
            }

            public int getWebViewId() {
                return 7;
            }

            public H5Bridge getBridge() {
                return new H5Bridge() {
                    // downloadFile for a URL ending in .ttf gets the copied font's path as
                    // tempFilePath. Every other action or URL gets error 12.
                    public void sendToNative(H5Event event, H5BridgeContext bridgeContext) {
                        JSONObject result = new JSONObject();
                        if ("downloadFile".equals(event.getAction()) && event.getParam().getString("url").endsWith(".ttf")) {
                            result.put("tempFilePath", font.getAbsolutePath());
                        } else {
                            result.put("error", 12);
                        }
                        bridgeContext.sendBridgeResult(result);
                    }

                    public void sendToWorker(H5Event event, H5CallBack callBack) {
                    }
                };
            }

            public H5Context getContext() {
                return new H5Context(context);
            }
        };

        CanvasPreloadImagePlugin canvasPlugin = new CanvasPreloadImagePlugin();
        JSONArray urls = new JSONArray();
        // The five URLs cover a user file, an inline data URI of a 4x2 image, a path relative to
        // the package, a remote host with no provider entry, and an empty string.
        urls.add("https://usr/photo.png");
        urls.add("data:image/png;base64," + Base64.encodeToString(png(4, 2), Base64.NO_WRAP));
        urls.add("/images/logo.png");
        urls.add("https://cdn.example.test/remote.png");
        urls.add("");
        JSONObject preload = new JSONObject();
        preload.put("urls", urls);
        // Waits up to 5 seconds; a null is printed if no reply arrives in that time.
        CanvasExample.print("preloadCanvasImage", call(canvasPlugin, page, "preloadCanvasImage", preload, 5));

        JSONObject fontFace = new JSONObject();
        fontFace.put("family", "DejaVu");
        fontFace.put("source", "https://cdn.example.test/DejaVuSans.ttf");
        CanvasExample.print("loadCanvasFontFace", call(canvasPlugin, page, "loadCanvasFontFace", fontFace, 5));
        CanvasExample.print("fonts in the isolate", TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION_ID).getLoadedFonts());

        JSONObject shader = new JSONObject();
        shader.put("shaderType", "vertex");
        shader.put("shaderSource", "attribute vec4 p; void main() { gl_Position = p; }");
        // With a wait of 0, poll returns at once and the reply is ignored. What is checked instead
        // is the last call that GLHelper recorded.
        call(new PrecompileWebGLShaderPlugin(), page, "precompileWebGLShader", shader, 0);
        // Each entry is read as a pair: element 0 and element 1 are printed as "name: value".
        String[] last = GLHelper.getInstance().calls.get(GLHelper.getInstance().calls.size() - 1);
        CanvasExample.print("precompileWebGLShader reached GLHelper", last[0] + ": " + last[1]);

        // The engine loads an image through the loader installed on the isolate, then through its up-call.
        BaseCanvasImageLoader loader = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(SESSION_ID).getCanvasImageLoader();
        loader.loadImage(SESSION_ID, "https://usr/photo.png", null);
        // Polls at most 50 times, 100 ms apart (about 5 seconds), and stops as soon as a result is
        // present.
        for (int i = 0; i < 50 && loader.loadResults.isEmpty(); i++) {
            Thread.sleep(100);
        }
        BaseCanvasImageLoader.ImageLoadResult loaded = loader.loadResults.get(0);
        CanvasExample.print("isolate image loader", loaded.url + " success=" + loaded.success
                + " size=" + loaded.bitmap.getWidth() + "x" + loaded.bitmap.getHeight());
        // The path has no leading slash, unlike the preload URL. The cache below is keyed by this
        // exact string together with the session.
        TinyCanvasUtil.loadImageByNative("images/bg.png", "canvas1", SESSION_ID, 1L);
        TinyImageCacheData cached = null;
        // The same 5-second poll, this time on TinyImageCache; the loop ends once an entry is
        // found.
        for (int i = 0; i < 50 && cached == null; i++) {
            Thread.sleep(100);
            cached = TinyImageCache.getInstance().get(SESSION_ID, "images/bg.png");
        }
        CanvasExample.print("loadImageByNative, image in the isolate", "id=" + cached.imageId + " size=" + cached.width + "x" + cached.height);
    }

    /**
     * Builds an event that targets the page and turns the asynchronous bridge reply into a
     * blocking wait. The queue holds only one reply, so offer drops any later one. An error comes
     * back as an empty JSONObject, which tells it apart from a timeout, where poll returns null
     * after waitSeconds.
     */
    private static JSONObject call(BaseH5Plugin plugin, H5Page page, String action, JSONObject param, int waitSeconds) throws InterruptedException {
        final BlockingQueue<JSONObject> replies = new ArrayBlockingQueue<>(1);
        plugin.handleEvent(new H5Event.Builder().action(action).param(param).target(page).build(), new H5BridgeContext() {
            public boolean sendBridgeResult(JSONObject result) {
                return replies.offer(result);
            }

            public boolean sendError(H5Event event, H5Event.Error error) {
                return replies.offer(new JSONObject());
            }
        });
        return replies.poll(waitSeconds, TimeUnit.SECONDS);
    }

    /**
     * Encodes a blank, transparent ARGB_8888 bitmap as PNG, so each image has known dimensions;
     * for example, png(20, 10) decodes to 20x10.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
