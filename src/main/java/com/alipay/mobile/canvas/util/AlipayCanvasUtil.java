/*
 * Static helpers for the canvas code. They convert dp and px using a display density that is read
 * once and cached, and they read config-service values and parse them as JSON into feature
 * switches and a rendering backend per app id. They also pull the app id, page path, web view id
 * and session from an H5 page, send work to pooled background threads, and turn RGBA pixels or
 * encoded bytes into compressed images and base64 data URLs. All state is static and lazily
 * filled: scale, configService, debuggable and random.
 */
package com.alipay.mobile.canvas.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.base.config.ConfigService;
import com.alipay.mobile.canvas.config.CanvasFeatureConfigItem;
import com.alipay.mobile.canvas.misc.Constants;
import com.alipay.mobile.common.logging.util.LoggingUtil;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.service.common.TaskScheduleService;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.provider.H5NativeCanvasProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadResult;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;

public class AlipayCanvasUtil {

    public static final String SWITCH_KEY_CANVAS_RENDER_CAMERA = "SWITCH_KEY_CANVAS_RENDER_CAMERA";
    public static final String SWITCH_KEY_CANVAS_RENDER_VIDEO = "SWITCH_KEY_CANVAS_RENDER_VIDEO";
    /**
     * Cached once a lookup returns non-null; while it is null each call repeats the service
     * lookup.
     */
    private static ConfigService configService;
    /**
     * Zero means "not read yet"; initScale fills it from the display metrics on first use.
     */
    private static float scale;
    /**
     * Stays null until an application context exists, so an early call does not fix the answer.
     */
    private static Boolean debuggable = null;
    private static Random random;

    /**
     * Adds 0.5 before truncating to round to the nearest pixel, e.g. density 1.5 and 3dp gives 4.5
     * + 0.5 = 5.0, so 5.
     */
    public static int dip2px(Context context, float dpValue) {
        initScale(context);
        return (int) (scale * dpValue + 0.5f);
    }

    /**
     * Rounds the same way, e.g. density 3.0 and 10px gives 3.33 + 0.5 = 3.83, so 3.
     */
    public static int px2dip(Context context, float px) {
        initScale(context);
        return (int) (px / scale + 0.5f);
    }

    public static float getScale(Context context) {
        initScale(context);
        return scale;
    }

    /**
     * 保存临时图片数据
     *
     * @param cb 保存完成回调
     */
    public static void saveTempImage(byte[] bytes, String id, String app_id, final H5NativeCanvasProvider.H5CanvasCallback cb) {
        H5NativeCanvasProvider canvasProvider = (H5NativeCanvasProvider) H5Utils.getProvider(H5NativeCanvasProvider.class.getName());
        if (canvasProvider != null) {//存在h5程序投递点，则调用h5程序投递点的方法回调结果，否则，回调结果为null
            canvasProvider.saveTempData(bytes, id, "image", app_id, cb);
        } else {
            cb.onSaveFinished(null);
        }
    }

    /**
     * Looks up the schedule service on every call instead of caching it.
     */
    public static void executeInBgThread(Runnable r, TaskScheduleService.ScheduleType scheduleType) {
        TaskScheduleService scheduleService = getServiceByInterface(TaskScheduleService.class);
        executeInBgThread(scheduleService, r, scheduleType);
    }

    public static void executeInBgIOThread(Runnable r) {
        executeInBgThread(r, TaskScheduleService.ScheduleType.IO);
    }

    /**
     * If the service hands back no executor for the type, the runnable is dropped after the
     * warning and never runs.
     */
    public static void executeInBgThread(TaskScheduleService ts, Runnable r,
                                         TaskScheduleService.ScheduleType scheduleType) {
        ThreadPoolExecutor executor = ts.acquireExecutor(scheduleType);
        if (executor != null) {
            executor.execute(r);
        } else {
            LogUtils.w("获取线程池失败");
        }
    }

    /**
     * If reading the density throws, scale stays 0 and the next call tries again.
     */
    private static void initScale(Context context) {
        try {
            if (scale == 0.0f) {
                scale = context.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable e) {
            LogUtils.e("AlipayCanvasUtil", e);
        }
    }

    /**
     * Strings are lower-cased and compared to "true", so "TRUE" gives true, "yes" gives false, and
     * an empty string keeps the default. An Integer is true only when above 0. Any other type,
     * such as Long or Double, keeps the default.
     */
    public static boolean toBool(Object v, boolean defaultV) {

        if (v != null) {
            if (v instanceof String) {
                String s = (String) v;
                if (!TextUtils.isEmpty(s)) {
                    defaultV = TextUtils.equals(s.toLowerCase(), "true");
                }
            } else if (v instanceof Boolean) {
                defaultV = (Boolean) v;
            } else if (v instanceof Integer) {
                int i = (Integer) v;
                defaultV = (i > 0);
            }
        }
        return defaultV;
    }

    public static String toStr(Object v) {
        return (v == null) ? "" : ((v instanceof String) ? ((String) v) : String.valueOf(v));
    }

    /**
     * Keeps the list order, and each entry becomes an object with id, width, height and a "url"
     * taken from the item's path.
     */
    public static JSONArray imageLoadResultToJsBridgeList(List<TinyImageLoadResult> list) {
        JSONArray ja = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            TinyImageLoadResult item = list.get(i);

            JSONObject jo = new JSONObject();
            jo.put("id", item.id);
            jo.put("width", item.width);
            jo.put("height", item.height);

            String url = item.path;

            jo.put("url", url);
            ja.add(jo);
        }
        return ja;
    }

    /**
     * The flag is cached only after a context was found; before that the method returns false each
     * time without caching.
     */
    public static boolean isDebuggable() {
        if (debuggable == null) {
            Context context = LauncherApplicationAgent.getInstance().getApplicationContext();
            if (context != null) {
                debuggable = LoggingUtil.isDebuggable(context);
            }
        }
        return (debuggable == null) ? false : debuggable;
    }

    public static String getConfigServiceValue(final String key) {
        ConfigService configService = getConfigServiceIfEmpty();
        return (configService != null) ? configService.getConfig(key) : null;
    }


    public static ConfigService getConfigServiceIfEmpty() {
        if (configService == null) {
            configService = getServiceByInterface(ConfigService.class);
        }
        return configService;
    }

    /**
     * The cast is unchecked, so the caller's T must match the service registered under the class
     * name.
     */
    public static <T> T getServiceByInterface(Class clazz) {
        return (T) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(clazz.getName());
    }


    /**
     * Falls back to the placeholder "[H5StubAppId]" when the page is null or its params carry no
     * appId.
     */
    public static String getAppIdOfH5Page(final H5Page h5Page) {
        String result = "";
        if (h5Page != null) {
            result = H5Utils.getString(h5Page.getParams(), "appId");
        }
        if (TextUtils.isEmpty(result)) {
            result = "[H5StubAppId]";
        }
        return result;
    }

    public static String getPagePathOfH5Page(final H5Page h5Page) {
        String result = "";
        if (h5Page != null) {
            String url = H5Utils.getString(h5Page.getParams(), "url");
            if (!TextUtils.isEmpty(url)) {
                // 取 # 之后、? 之前的页面路径
                String[] ss = url.split("#");
                if (ss.length > 1) {
                    result = ss[1];
                    if (!TextUtils.isEmpty(result)) {
                        int index = result.indexOf("?");
                        if (index > 0) {
                            result = result.substring(0, index);
                        }
                    }

                }
            }
        }
        return result;
    }

    /**
     * With no config value, the result is a new item enabled by defaultEnabled and with no lists.
     * Otherwise "enable" goes through toBool and the lists are split on commas without trimming,
     * so "a, b" yields "a" and " b". Any parse error returns null, so callers must handle null.
     */
    public static CanvasFeatureConfigItem parseFeatureConfig(String configKey, boolean defaultEnabled) {
        //{"enable":"true","whiteList":"extAppxCamera", "blackList":""}
        String configStr = getConfigServiceValue(configKey);


        CanvasFeatureConfigItem item;

        try {
            if (TextUtils.isEmpty(configStr)) {
                item = new CanvasFeatureConfigItem();
                item.setEnabled(defaultEnabled);
            } else {
                item = new CanvasFeatureConfigItem();
                JSONObject jo = JSON.parseObject(configStr);
                item.setEnabled(toBool(jo.get("enable"), defaultEnabled));
                String blackListStr = jo.getString("blackList");
                if (!TextUtils.isEmpty(blackListStr)) {
                    item.setAppIdBlackList(blackListStr.split(","));
                }

                String whiteList = jo.getString("whiteList");
                if (!TextUtils.isEmpty(whiteList)) {
                    item.setAppIdWhiteList(whiteList.split(","));
                }

                LogUtils.i(String.format("parseFeatureConfig(%s):%s", configKey, configStr));
            }
        } catch (Exception ex) {
            LogUtils.w(ex);
            LogUtils.i(String.format("parseFeatureConfig(%s):null", configKey));
            item = null;
        }
        return item;
    }

    /**
     * The argument is matched as the app id against the per-backend lists, with GCanvas as the
     * fallback.
     */
    public static Constants.CanvasBackendType getCanvasBackendConfig(String queryParams) {
        return parseCanvasBackendType("tiny_nativeCanvasBackendType",
                queryParams,
                Constants.CanvasBackendType.CANVAS_BACKEND_GCANVAS);
    }

    /**
     * First "canvas_default" may replace the fallback. Then each name in Constants.CANVAS_BACKENDS
     * is read as an array key, and the first array holding appId wins, in that list's order.
     * Example, if the names include "nanovg": {"canvas_default":"skia","nanovg":["A"]} gives
     * NanoVG for "A" and Skia for "B".
     */
    public static Constants.CanvasBackendType parseCanvasBackendType(String configKey,
                                                                     String appId,
                                                                     Constants.CanvasBackendType defaultBackend) {
        String configStr = getConfigServiceValue(configKey);

        try {
            if (TextUtils.isEmpty(configStr)) {
                return defaultBackend;
            } else {
                JSONObject jsonObject = JSON.parseObject(configStr);
                String defaultStr = jsonObject.getString("canvas_default");
                defaultBackend = parseBackendString(defaultStr, defaultBackend);
                for (String backendName : Constants.CANVAS_BACKENDS) {
                    JSONArray array = jsonObject.getJSONArray(backendName);
                    if (array != null) {
                        for (int i = 0; i < array.size(); i++) {
                            String listedAppId = array.getString(i);
                            if (listedAppId != null && listedAppId.equals(appId)) {
                                // A listed name that parseBackendString does not know falls back
                                // to the current default.
                                return parseBackendString(backendName, defaultBackend);
                            }
                        }
                    }
                }
            }


        } catch (Exception ex) {
            // Any error, such as malformed JSON, falls through to defaultBackend, which may
            // already hold the canvas_default value.
            LogUtils.w(ex);
        }
        return defaultBackend;
    }

    /**
     * Matching is exact and case-sensitive, so "Skia", an unknown string or null returns
     * defaultVal unchanged.
     */
    private static Constants.CanvasBackendType parseBackendString(String backendStr,
                                                                  Constants.CanvasBackendType defaultVal) {
        if (backendStr != null) {
            if (backendStr.equals("gcanvas")) {
                defaultVal = Constants.CanvasBackendType.CANVAS_BACKEND_GCANVAS;
            } else if (backendStr.equals("skia")) {
                defaultVal = Constants.CanvasBackendType.CANVAS_BACKEND_SKIA;
            } else if (backendStr.equals("nanovg")) {
                defaultVal = Constants.CanvasBackendType.CANVAS_BACKEND_NANOVG;
            }
        }
        return defaultVal;
    }

    /**
     * Returns null when no top activity is recorded or its activity has already been collected.
     */
    public static Context getTopActivity() {
        WeakReference<Activity> ref = LauncherApplicationAgent.getInstance()
                .getMicroApplicationContext().getTopActivity();
        return (ref != null) ? ref.get() : null;
    }

    /**
     * Gives the simple class name plus the hex hashCode, or "[null]". It is an instance method, so
     * it needs an AlipayCanvasUtil object.
     */
    public String toSimpleString(Object obj) {
        return (obj == null) ? "[null]" : obj.getClass().getSimpleName() + "@" + Integer.toHexString(obj.hashCode());
    }

    /**
     * Page identity comes from its hashCode, so two pages of one app get different ids unless
     * their hashes collide.
     */
    public static String buildImageGroupId(String appId, H5Page page) {
        return appId + "_" + String.valueOf(page.hashCode());
    }

    public static String getH5PageWebViewId(H5Page h5Page, String def) {
        return (h5Page != null) ? String.valueOf(h5Page.getWebViewId()) : def;
    }

    public static H5Session getTinyAppSession(H5Page h5Page) {
        return (h5Page != null) ? h5Page.getSession() : null;
    }

    /**
     * Gives "" when there is no page or the page has no session.
     */
    public static String getTinyAppSessionId(H5Page h5Page) {
        H5Session h5Session = getTinyAppSession(h5Page);
        return (h5Session != null) ? h5Session.getId() : "";
    }

    /**
     * Synchronized so that the lazy creation of the shared Random and its use happen under one
     * lock. A ratio at or below 0 never hits and one at or above 1 always hits. In between, a hit
     * happens when nextDouble() is at most the ratio, so 0.25 hits about one call in four.
     */
    public static synchronized boolean isRenderDetectHit(float hitRatio) {
        boolean hit = false;
        if (hitRatio <= 0.0f) {
            hit = false;
        } else if (hitRatio >= 1.0f) {
            hit = true;
        } else {
            if (random == null) {
                random = new Random(System.nanoTime());
            }
            double v = random.nextDouble();
            if (v <= hitRatio) {
                hit = true;
            }
            LogUtils.i("isRenderDetectHit: random=" + v + ",sampleRatio=" + hitRatio);
        }
        return hit;
    }

    /**
     * Null or empty bytes give "". The type is normalized first, so anything but "jpg" is labelled
     * PNG. The bytes are only encoded, not checked against that type. The result looks like
     * "data:image/png;base64,..." with no line breaks, because NO_WRAP is used.
     */
    public static String encodeToBase64Image(byte[] bytes, String imageFileType) {
        StringBuilder sb = new StringBuilder();
        String base64 = "";
        String format = "";
        String fileType = formatOutImageFileType(imageFileType);
        if (bytes != null && bytes.length > 0) {
            if (TextUtils.equals(fileType, "png")) {
                format = "image/png";
            } else if (TextUtils.equals(fileType, "jpg")) {
                format = "image/jpeg";
            }
            String prefix = "data:" + format + ";base64,";
            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if(!TextUtils.isEmpty(encoded)) {
                sb.append(prefix);
                sb.append(encoded);
                base64 = sb.toString();
            }
        }
        return base64;
    }

    /**
     * Matching is case-sensitive, so "JPG", "jpeg" or an empty value all become "png".
     */
    public static String formatOutImageFileType(String fileTypeIn) {
        String result;
        if (TextUtils.isEmpty(fileTypeIn)) {
            result = "png";
        } else if (TextUtils.equals("jpg", fileTypeIn)
                   || TextUtils.equals("png", fileTypeIn)) {
            result = fileTypeIn;
        } else {
            result = "png";
        }
        return result;
    }

    /**
     * 压缩图片
     *
     * @param bytes      rgba bytes数据
     * @param type       "png"或"jpg"
     * @param quality    0~1的压缩质量
     */
    public static byte[] compressImageData(byte[] bytes, int srcWidth, int srcHeight, int destWidth, int destHeight, String type, float quality) {
        byte[] bs = null;
        if (bytes != null && bytes.length > 0) {
            // ARGB_8888 stores four bytes per pixel in R, G, B, A order, so the buffer must hold
            // at least srcWidth*srcHeight*4 bytes, e.g. 16 for 2×2. Otherwise copyPixelsFromBuffer
            // throws.
            Bitmap bm = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            bm.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int qualityFormat = (int) (100 * quality);
            Bitmap.CompressFormat cf = null;
            if (TextUtils.equals(type.toLowerCase(), "png")) {
                cf = Bitmap.CompressFormat.PNG;
            } else {
                cf = Bitmap.CompressFormat.JPEG;
            }
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, destWidth, destHeight, true);
            resizedBitmap.compress(cf, qualityFormat, stream);
            bs = stream.toByteArray();
        } else {
            LogUtils.i("compressImageData: bytes is empty");
        }
        return bs;
    }
}
