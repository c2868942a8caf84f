/*
 * Static helpers for a canvas widget embedded in an H5 or mini-app page. They convert dp and px
 * using a cached display density, dispatch work to the main thread, and walk up the view tree.
 * They also turn loosely typed attribute, style and event maps into a TinyCanvasWidgetParams. The
 * methods marked as called from native code compress raw pixel buffers, save them through the
 * isolate manager's image processor, load images, and create or remove isolates per session; each
 * result goes back through a native callback keyed by a native pointer. The state shared across
 * calls is the lazily set density and the main-thread Handler.
 */
package com.alipay.mobile.tinycanvas.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.alibaba.ariver.commonability.file.fs.ConversionPathTool;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.TinyCanvasElementManager;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.image.TinyImageLoadParams;
import com.alipay.mobile.tinycanvas.image.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.image.TinyImageProcessor;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.trace.RenderWatchDogMonitor;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidgetParams;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@MpaasClassInfo(ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas", BundleName = "android-phone-wallet-canvas")
public class TinyCanvasUtil {

    /**
     * Display density, read once from the first usable Context and then reused for every
     * conversion; zero means it has not been read yet.
     */
    private static float scale;
    
    /**
     * On the main thread the task runs inline and finishes before this returns; from any other
     * thread it is posted to the main looper and runs later. The Handler is created on first use.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (handler == null) {
            handler =  new Handler(Looper.getMainLooper());
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else{
            handler.post(runnable);
        }
    }

    private static Handler handler;

    public static int dip2px(Context context, float dpValue) {
        initScale(context);
        // Adding 0.5 before the int cast rounds half up for non-negative input: density 1.5 and 7
        // dp give 10.5 + 0.5 = 11.0, so 11 px.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        initScale(context);
        // Same rounding in reverse: density 3.0 and 100 px give 33.33 + 0.5, truncated to 33 dp.
        return (int) (pxValue / scale + 0.5f);
    }

    public static float getScale(Context context) {
        initScale(context);
        return scale;
    }

    private static void initScale(Context context) {
        try {
            // If reading the density throws, the error is only logged and scale stays zero, so the
            // next call tries again; until then dip2px yields 0.
            if (scale == 0f) {
                scale = context.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable e) {
            TinyLogUtils.e("TinyCanvasUtil", e);
        }

    }

    /**
     * 返回 canvas 容器的父 View，没有则返回 null
     */
    public static View findEmbedViewRoot(View embedView) {
        // The embed view's parent is treated as the canvas container, so the result is the embed
        // view's grandparent, or null when the view is detached.
        final View view = findCanvasViewContainer(embedView);
        return view != null ? (View) view.getParent() : null;
    }

    public static View findCanvasViewContainer(View v) {
        final ViewParent parent = v.getParent();
        return parent != null ? (View) parent : null;
    }

    public static boolean isEmbedMixRender(View embedView) {
        View canvasContainer = findCanvasViewContainer(embedView);
        // Mixed rendering is detected only by the grandparent being a FrameLayout; a view without
        // a parent or grandparent gives false.
        return canvasContainer != null && canvasContainer.getParent() != null && canvasContainer.getParent() instanceof FrameLayout;
    }

    public static Object[] parseParams(Object[] jsonObject, Object key, String... tinyCanvasKeys) {
        return CanvasUtil.parseParams(jsonObject, key, tinyCanvasKeys);
    }

    public static float toFloat(Object obj) {
        // Values CanvasUtil cannot turn into a number fall back to 0.
        return CanvasUtil.toFloat(obj, 0f);
    }

    public static boolean toBool(Object obj, boolean defVal) {
        return CanvasUtil.toBool(obj, defVal);
    }

    public static boolean isDigit(String str) {
        return CanvasUtil.isDigit(str);
    }

    public static String toStr(Object obj) {
        return CanvasUtil.toStr(obj);
    }

    public static int toInteger(Object obj) {
        return CanvasUtil.toInteger(obj);
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean strToBoolean(String input) {
        boolean res = false;
        if (TextUtils.isEmpty(input)) {
            res = false;
        } else {
            // Matching ignores case, so "TRUE" and "True" give true; null, empty or any other text
            // gives false.
            res = TextUtils.equals(input.toLowerCase(), "true");
        }

        return res;
    }

    /**
     * 把事件表的名称转成列表
     */
    public static List<String> transformCubeEventsToLocal(Map<String, Object> events) {
        if (events == null || events.isEmpty()) {
            return new ArrayList<>();
        }
        // Returns a new mutable list in every case, copied from the key set, so later changes to
        // the map do not reach the list.
        return new ArrayList<>(events.keySet());
    }

    /**
     * 检查事件是否绑定
     */
    public static boolean isBindEvent(Map events, String eventName) {
        boolean res = false;
        if (events == null || eventName == null || eventName.isEmpty()) {
            res = false;
        } else {
            if (!events.containsKey(eventName)) {
                res = false;
            } else {
                // True only when the value stored under the name equals the name itself, for
                // example {"tap":"tap"}; a present key with any other value counts as unbound.
                res = events.get(eventName).equals(eventName);
            }
        }

        return res;
    }

    /**
     * 是否禁止滑动
     */
    public static boolean getDisableScrollFromJSON(Map<String, Object> attrsMap) {
        boolean disableScroll = false;
        if (attrsMap != null && attrsMap.containsKey("disableScroll")) {
            Object obj = attrsMap.get("disableScroll");
            // Only string values are read, so a Boolean true under disableScroll still leaves
            // scrolling enabled.
            if (obj instanceof String) {
                disableScroll = strToBoolean((String) obj);
            }
        }
        return disableScroll;
    }

    // 解析CanvasView 相关的参数
    public static TinyCanvasWidgetParams parseCanvasParams(Map<String, Object> style, Map<String, Object> attrs, Map<String, Object> events, TinyAppEnv appSession) {
        String domId = "";
        int width = 0;
        int height = 0;
        boolean disableScroll = false;
        boolean offscreen = false;
        boolean webGL = false;
        if (attrs != null) {
            if (attrs.containsKey("element")) {
                domId = toStr(attrs.get("element"));
            }
            // "id" is read after "element", so when both are present the id wins.
            if (attrs.containsKey("id")) {
                domId = toStr(attrs.get("id"));
            }
            if (attrs.containsKey("offscreen")) {
                offscreen = toBool(attrs.get("offscreen"), false);
            }
            if (attrs.containsKey("width")) {
                // A CSS size such as "300px" becomes "300" and then 300; fractions are truncated,
                // so "150.7" gives 150.
                width = (int) toFloat(TinyCanvasUtil.formatCssSize(attrs.get("width")));
            }
            if (attrs.containsKey("height")) {
                height = (int) toFloat(TinyCanvasUtil.formatCssSize(attrs.get("height")));
            }
            disableScroll = getDisableScrollFromJSON(attrs);
            if (attrs.containsKey("type")) {
                // The match is exact and case-sensitive, so only "webgl" turns WebGL on.
                webGL = TextUtils.equals(toStr(attrs.get("type")), "webgl");

            }
        }
        //构造CanvasWidgetParams
        TinyCanvasWidgetParams widgetParams = new TinyCanvasWidgetParams();
        // appSession is dereferenced here and below, so callers must pass a non-null one.
        widgetParams.setCanvasSessionId(appSession.getAppSessionId());
        widgetParams.setDomId(domId);
        // The canvas id may carry a page prefix depending on configuration; see makeCanvasId.
        widgetParams.setCanvasId(makeCanvasId(appSession.getAppId(), appSession.getPageId(), domId));
        widgetParams.setCanvasWidth(width);
        widgetParams.setCanvasHeight(height);
        widgetParams.setDisableScroll(disableScroll);
        widgetParams.setOffscreen(offscreen);
        widgetParams.setBackgroundColor(getBackgroundColorString(style));
        widgetParams.setBindEvents(transformCubeEventsToLocal(events));
        widgetParams.setWebGL(webGL);

        return widgetParams;
    }

    public static Object formatCssSize(Object o) {
        Object v = o;
        // Only a trailing "px" is stripped; null, numbers and other units such as "50%" are
        // returned unchanged.
        if (o != null && o instanceof String) {
            v = (String) o;
            if (!TextUtils.isEmpty(v.toString())) {
                if (v.toString().endsWith("px")) {
                    v = v.toString().substring(0, v.toString().length() - 2);
                }
            }
        }
        return v;
    }

    public static String parseDomId(Map<String, String> attrs) {
        String domId = "";
        if (attrs != null && attrs.containsKey("id")) {
            domId = attrs.get("id");
        }
        return domId;
    }

    public static String getBackgroundColorString(Map<String, Object> style) {
        String backgroundColor = "";
        String colorString = "";
        // A missing key, a non-string value or an empty string all give "".
        if (style != null && style.containsKey("backgroundColor")) {
            Object object = style.get("backgroundColor");
            if (object instanceof String) {
                backgroundColor = (String) object;
                if (!TextUtils.isEmpty(backgroundColor)) {
                    colorString = backgroundColor;
                }
            }
        }
        return colorString;
    }

    /**
     * Only nine-character strings are converted; the first character is skipped as the '#', and
     * any other length returns 0. For "#11223344" the alpha byte is moved to the front,
     * "#44112233" is parsed as ARGB 0x44112233, and with toRgba it is repacked into 0x11223344.
     */
    public static int convertColor(String color, boolean toRgba) {
        int result = 0;
        if (TextUtils.isEmpty(color)) {
            result = 0;
        } else if (color.length() == 9) {
            // #RRGGBBAA 转成 #AARRGGBB 再解析
            result = Color.parseColor("#" + color.substring(7, 9) + color.substring(1, 7));
            if (toRgba) {
                result = Color.red(result) << 24 | Color.green(result) << 16 | Color.blue(result) << 8 | Color.alpha(result);
            }
        }
        return result;
    }

    public String toSimpleString(Object obj) {
        // The only instance method here; prints "[null]" for null, otherwise the simple class name
        // and hex hash code, such as "Bitmap@1a2b".
        return obj == null ? "[null]" : obj.getClass().getSimpleName() + "@" + Integer.toHexString(obj.hashCode());
    }

    public static String makeCanvasId(String appId, String pageId, String domId) {
        // When the config caches embed views for this app, the dom id alone is the canvas id;
        // otherwise it is page-scoped: pageId "p1" and domId "c" give "p1_c", an empty pageId
        // gives "c", and both empty give "".
        if (!CanvasConfigService.getInstance().isCacheEmbedView(appId)) {
            String pageCache = TextUtils.isEmpty(pageId) ? "" : pageId + "_";
            domId = pageCache + (TextUtils.isEmpty(domId) ? "" : domId);
        }
        return domId;
    }

    @Keep
    public static boolean isOnlyUseDomId(String appId) {
        // Uses the same config check as makeCanvasId, so the native side can tell whether canvas
        // ids carry a page prefix.
        return CanvasConfigService.getInstance().isCacheEmbedView(appId);
    }

    /**
     * 将字节数据转换成 base64数据
     */
    public static String encodeToBase64Image(byte[] bytes, String fileType) {
        StringBuilder builder = new StringBuilder();
        String tempFilePath = "";
        fileType = formatOutImageFileType(fileType);
        // Null or empty input yields "", never a bare data-URI prefix.
        if (bytes != null && bytes.length > 0) {
            String base64ImageType = "";

            // Because formatOutImageFileType maps every other type to png, one branch always
            // matches: "gif" gives "data:image/png;base64,...".
            if (TextUtils.equals(fileType, "png")) {
                base64ImageType = "image/png";
            } else if (TextUtils.equals(fileType, "jpg")) {
                base64ImageType = "image/jpeg";
            }
            String base64ImagePrefix = "data:" + base64ImageType + ";base64,";
            // NO_WRAP keeps the encoded text free of line breaks, so the data URI stays a single
            // string.
            String base64Str = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (!TextUtils.isEmpty(base64Str)) {
                base64Str = builder.append(base64ImagePrefix).append(base64Str).toString();
                tempFilePath = base64Str;
            }
        }
        return tempFilePath;
    }

    /**
     * The check is case-sensitive, so "JPG", "jpeg" or null all become "png".
     */
    public static String formatOutImageFileType(String fileType) {
        /***
         * 只支持 jpg 和 png，其他都按 png 处理
         */
        if (TextUtils.isEmpty(fileType) || (!TextUtils.equals("jpg", fileType) && !TextUtils.equals("png", fileType))) {
            fileType = "png";
        }
        return fileType;
    }

    /**
     * 缩放和压缩 openGL的像素数据
     */
    @Keep
    public static byte[] compressImageData(byte[] bytes, int srcWidth, int srcHeight, int dstWidth, int dstHeight, String fileType, float quality) {
        if (bytes != null && bytes.length > 0) {
            try {
                // The buffer must hold at least srcWidth × srcHeight × 4 bytes of ARGB_8888
                // pixels; a shorter buffer makes copyPixelsFromBuffer throw, which is caught below
                // and yields null.
                Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Quality is expected as a fraction, for example 0.85 becomes 85 on the 0–100
                // scale.
                int compressQuality = (int) (100 * quality);
                // Any type other than "png" or "image/png", ignoring case, is encoded as JPEG.
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                String lowerFileType = fileType.toLowerCase();
                if (TextUtils.equals(lowerFileType, "png")
                        || TextUtils.equals(lowerFileType, "image/png")) {
                    format = Bitmap.CompressFormat.PNG;
                }
                Bitmap wantBitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                wantBitmap.compress(format, compressQuality, outputStream);

                TinyLogUtils.i("compressImageData:" + srcWidth + "," + srcHeight + "," + dstWidth + "," + dstHeight + ", " + fileType + ", " + quality + ",length:" + outputStream.toByteArray().length);
                return outputStream.toByteArray();
            } catch (Throwable e) {
                TinyLogUtils.e("compressImageData..e:" + e);
            }
        } else {
            TinyLogUtils.i("compressImageData: bytes is empty");
        }
        // Null means the input was empty or something in the decode, scale or compress steps
        // threw.
        return null;
    }


    /**
     * 生成OpenGL的像素到本地
     */
    @Keep
    public static void toTempFilePath(String id, byte[] bytes, int offscreenMode, boolean isFlipY, int srcWidth,
                                      int srcHeight, int dstWidth, int dstHeight, String fileType, float quality, final long nativePtr) {
        //本地压缩截屏图片：
        byte[] compressBytes = compressImageData(bytes, srcWidth, srcHeight, dstWidth, dstHeight, fileType, quality);
        // compressBytes is null when compression failed and is passed on as-is; the "id" entry is
        // the current time in milliseconds, and the id parameter goes under "appId".
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", id);
        params.put("id", String.valueOf(System.currentTimeMillis()));
        params.put("bytes", compressBytes);
        //本地保存到文件
        TinyImageProcessor imageProcessor = TinyCanvasIsolateManager.getInstance().getImageProcessor();
        imageProcessor.saveToTempFilePath(params, fileType, new TinyImageProcessor.ImageSaveCallback() {

            @Override
            public void onSaveComplete(JSONObject jsonObject) {
                if (jsonObject == null) {
                    TinyLogUtils.i("saveImageDataToTempFile jsonObject is null");
                    // A null result is reported to native as a failure with empty paths and the
                    // error "failed".
                    nToTempFilePath(nativePtr, false, "", "", "failed");
                } else {
                    TinyLogUtils.i("saveImageDataToTempFile save finished:" + jsonObject + ", " + nativePtr);
                    // Success means only that the result has no "error" key; each string field is
                    // replaced by "" when null or empty before it crosses to native.
                    boolean success = !jsonObject.containsKey("error");
                    String error = jsonObject.getString("error");
                    if (TextUtils.isEmpty(error)) {
                        error = "";
                    }
                    String apFilePath = jsonObject.getString("apFilePath");
                    if (TextUtils.isEmpty(apFilePath)) {
                        apFilePath = "";
                    }
                    String tempFilePath = jsonObject.getString("tempFilePath");
                    if (TextUtils.isEmpty(tempFilePath)) {
                        tempFilePath = "";
                    }

                    nToTempFilePath(nativePtr, success, apFilePath, tempFilePath, error);

                }
            }
        });
    }

    /**
     * 加载本地或其他的图片，以作他用
     */
    @Keep
    public static void loadImageByNative(String path, String widgetId, String sessionId, final long nativePtr) {
        // When no isolate is registered for the session, nothing is loaded and the native side is
        // told the load failed.
        if (TinyCanvasIsolateManager.getInstance().getCanvasIsolate(sessionId) == null) {
            TinyLogUtils.e("batchLoadImageByNative canvasIsolate is null");
            nOnLoadImageResult(nativePtr, new TinyImageLoadResult(path));
        } else {
            // Each call builds fresh params with an empty extParams map, and the loader's result
            // is handed unchanged to native under the same pointer.
            TinyImageLoadParams loadParams = new TinyImageLoadParams();
            loadParams.sessionId = sessionId;
            loadParams.path = path;
            loadParams.extParams = new HashMap<>();
            TinyCanvasIsolateManager.getInstance().getBatchImageLoader().loadSingleImage(loadParams, new TinyImageProcessor.ImageLoadCallback() {
                @Override
                public void onLoadComplete(@NonNull TinyImageLoadResult result) {
                    nOnLoadImageResult(nativePtr, result);
                }
            });
        }
    }

    /**
     * 初始化 CanvasIsolate
     */
    @Keep
    public static void setupCanvasIsolateByNative(String sessionId, String bundleId) {
        TinyCanvasIsolateManager.getInstance().setupCanvasIsolate(bundleId, sessionId);
    }

    /**
     * 销毁 CanvasIsolate
     */
    @Keep
    public static void destroyCanvasIsolateByNative(String sessionId) {
        TinyCanvasIsolateManager.getInstance().removeCanvasIsolate(sessionId);
    }


    /**
     * 更新渲染状态信息
     */
    @Keep
    public static void updateRenderInfoByNative(String sessionId, String widgetId, int type, int value) {
        // Delegates to RenderStateInfo with the values unchanged.
        RenderStateInfo.updateRenderInfo(sessionId, widgetId, type, value);
    }

    public static native void nCheckCanvasImageData(String appId, String domId, RenderWatchDogMonitor monitor);

    /**
     * 每一帧开始的时候调用
     */
    public static native void nOnAnimationFrame(long handler);


    /**
     * Receives the outcome of each save started by toTempFilePath, paths and error never null.
     */
    public static native void nToTempFilePath(long nativePtr, boolean success, String apFilePath,
                                               String tempFilesPath, String error);

    public static native void nOnLoadImageResult(final long nativePtr, TinyImageLoadResult loadResult);

    @Keep
    public static int getPrintFlushCommandByNative(String appId) {
        // Per-app config values read from native code go straight through CanvasConfigService.
        return CanvasConfigService.getPrintFlushCommand(appId);
    }

    @Keep
    public static int getBackBufferLimitByNative(String appId) {
        return CanvasConfigService.getBackBufferLimit(appId);
    }

    /**
     * 由 native 层调用，创建 CanvasElement
     */
    @Keep
    public static boolean createCanvasElementByNative(String elementId, String jsonHashtable) {
        TinyLogUtils.i("createCanvasElementByNative " + elementId + " " + jsonHashtable);
        // Reports only whether the manager returned an element; no extra argument is supplied.
        return TinyCanvasElementManager.createCanvasElement(elementId, jsonHashtable, null) != null;
    }

    /**
     * 优化raf开关
     */
    @Keep
    public static boolean getOptRafByNative() {
        return CanvasConfigService.getRafOpt();
    }

    public static String getAppIdOfH5Page(H5Page h5Page) {
        String appId = "";
        if (h5Page != null) {
            appId = H5Utils.getString(h5Page.getParams(), "appId");
        }
        // A missing page or empty appId gives the placeholder "[H5StubAppId]" rather than "".
        return TextUtils.isEmpty(appId) ? "[H5StubAppId]" : appId;
    }

    public static String getPagePathOfH5Page(H5Page h5Page) {
        String path = "";
        if (h5Page != null) {
            String url = H5Utils.getString(h5Page.getParams(), "url");
            if (!TextUtils.isEmpty(url)) {
                // The path is the text between the first and second '#', with any query cut off:
                // "index.html#pages/a?x=1" gives "pages/a". A fragment that starts with '?' is
                // kept whole because the index must be above zero, and a URL with no '#' gives "".
                String[] bundles = url.split("#");
                if (bundles.length > 1) {
                    path = bundles[1];
                    if (!TextUtils.isEmpty(path)) {
                        int index = path.indexOf("?");
                        if (index > 0) {
                            path = path.substring(0, index);
                        }
                    }

                }
            }
        }
        return path;
    }

    public static String getH5PageWebViewId(H5Page h5Page, String widgetId) {
        // Without a page, the widget id is used in place of the web view id.
        return h5Page != null ? String.valueOf(h5Page.getWebViewId()) : widgetId;
    }

    public static String getTinyAppSessionId(H5Page h5Page) {
        H5Session h5Session = getTinyAppSession(h5Page);
        // Gives "" when either the page or its session is missing.
        return h5Session != null ? h5Session.getId() : "";
    }

    private static H5Session getTinyAppSession(H5Page h5Page) {
        return h5Page != null ? h5Page.getSession() : null;
    }

    public static String usrPathToLocalPath(String tinyAppId, Context context, String userPathStr) {
        // Returns null for an empty path or a null context; otherwise ConversionPathTool does the
        // conversion.
        if (!TextUtils.isEmpty(userPathStr) && context != null) {
            return ConversionPathTool.usrPathToLocalPath(tinyAppId, context, userPathStr);
        }
        return null;
    }
}
