package com.alipay.mobile.tinycanvas.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.alibaba.ariver.commonability.file.H5ResourceHandlerUtil;
import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alibaba.ariver.kernel.common.utils.IOUtils;
import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.APDisplayer;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.APImageDownLoadCallback;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageDownloadRsp;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageLoadRequest;
import com.alipay.android.phone.mobilecommon.multimediabiz.biz.utils.PathUtils;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.mobile.canvas.extension.OnlineHostMap;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.h5container.service.H5Service;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebula.filecache.FileCache;
import com.alipay.mobile.nebula.util.H5FileUtil;
import com.alipay.mobile.nebula.util.H5ImageUtil;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulaappproxy.api.H5AppProxyUtil;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.util.MyBase64Util;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.xmedia.apmutils.utils.ExPathUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 小程序图片处理
 * 
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageProcessor {

    /**
     * Log tag used by most log calls in this class.
     */
    private static final String   TAG = "AntCanvas:ImageProcessor";
    private static final String TINY_USR = "https://usr/";
    /**
     * Has no trailing slash, so any URL starting with these characters is routed to
     * loadImageInResource, and it is tested before TINY_USR.
     */
    private static final String TINY_RESOURCE = "https://resource";

    /**
     * Filled on first use by getImageService and reused by every later multimedia load on this
     * instance.
     */
    private MultimediaImageService imageService;

    /**
     * Receives a JSONObject that holds either "tempFilePath" and "apFilePath" or a single "error"
     * code.
     */
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public interface ImageSaveCallback {
        void onSaveComplete(JSONObject result);
    }

    /**
     * Failures are reported as a result built from the path alone; successes carry the decoded
     * bitmap as well.
     */
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public interface ImageLoadCallback {
        /**
         * 加载图片完成
         *
         * @param result
         */
        void onLoadComplete(@NonNull TinyImageLoadResult result);
    }

    /**
     * The "bytes" entry is cast directly, so a value that is not a byte[] throws
     * ClassCastException on the caller's thread; the result arrives later through saveCallback.
     */
    public void saveToTempFilePath(Map<String, Object> params, String fileType, ImageSaveCallback saveCallback) {
        byte[] bytes = (byte[]) params.get("bytes");
        String id = CanvasUtil.getMapStringValue(params, "id");
        String appId = CanvasUtil.getMapStringValue(params, "appId");
        saveTempImage(bytes, fileType, id, appId, saveCallback);
    }

    /**
     * sessionId identifies the canvas isolate, which supplies the app id for usr and package
     * paths.
     */
    public void loadImage(final TinyImageLoadParams params, final ImageLoadCallback loadCallback) {
        String path = params.path;
        String instanceId = params.sessionId;
        // A null or empty path is answered at once on the calling thread with a result built from
        // "", and nothing is scheduled.
        if (TextUtils.isEmpty(path)) {
            TinyLogUtils.i("ImagePluginImpl loadImage fail:path is empty");
            if (loadCallback != null) {
                loadCallback.onLoadComplete(new TinyImageLoadResult(""));
            }
            return;
        }
        innerLoadImage(instanceId, path, loadCallback);
    }

    /**
     * Without a callback nothing is saved at all; a missing id is answered synchronously with
     * error 2 before any IO work is queued.
     */
    private void saveTempImage(final byte[] bytes, final String fileType, final String id, final String appId, final ImageSaveCallback callback) {
        if (null != callback) {
            if (TextUtils.isEmpty(id)) {
                JSONObject result = new JSONObject();
                result.put("error", 2);
                callback.onSaveComplete(result);
                return;
            }
        } else {
            return;
        }
        ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
            @Override
            public void run() {
                FileCache fileCache = new FileCache(H5Utils.getContext(), appId);
                // The extension defaults to "image" when no type is given. "png" or "image/png" in
                // any letter case gives "png", and any other type, for example "webp", gives
                // "jpeg".
                String extName = "image";
                if (!TextUtils.isEmpty(fileType)) {
                    String lowerCase = fileType.toLowerCase();
                    if (TextUtils.equals(lowerCase, "png")
                    || TextUtils.equals(lowerCase, "image/png")) {
                        extName = "png";
                    } else {
                        extName = "jpeg";
                    }
                }
                // The temp path is derived from the app's file cache, the id and the chosen
                // extension, so repeated saves with the same id and type aim at the same path.
                String tempPath = fileCache.getTempPath(H5Utils.getContext(), id, extName);
                JSONObject result = new JSONObject();
                try {
                    // When the file cannot be created, the code falls through to the error result
                    // below.
                    if (H5FileUtil.create(tempPath, true)) {
                        File localFile = new File(tempPath);
                        H5FileUtil.copyToFile(new ByteArrayInputStream(bytes), localFile);
                        // The local id and the "image" URL built from it give callers a form they
                        // can reference instead of the raw filesystem path.
                        String localId = H5AppProxyUtil.encodeToLocalId(tempPath);
                        String apFilePath = H5ResourceHandlerUtil.localIdToUrl(localId, "image");
                        result.put("tempFilePath", tempPath);
                        result.put("apFilePath", apFilePath);
                        TinyLogUtils.d(TAG, "tempFilePath : " + tempPath + " apFilePath : " + apFilePath);
                        callback.onSaveComplete(result);
                        // Returning here keeps the error branch below from sending a second
                        // callback.
                        return;
                    }
                } catch (Exception e) {
                    TinyLogUtils.e(TAG, e);
                }
                // The result stays empty whenever creation failed or any step threw before the
                // puts, so the callback then receives error 12 exactly once.
                if (result.size() == 0) {
                    result.put("error", 12);
                    callback.onSaveComplete(result);
                }
            }
        });
    }

    private void innerLoadImage(final String instanceId, String imgPath, final ImageLoadCallback loadCallback) {
        // indexOf(...) == 0 acts as a case-sensitive startsWith, so a path beginning "DATA:" falls
        // through to the package branch.
        if (imgPath.indexOf("data:") == 0) {
            // data:img/jpeg;base64,xxxx
            loadImageUseMultiMediaService(imgPath, loadCallback, true);
        } else if (imgPath.indexOf("http://") == 0 || imgPath.indexOf("https://") == 0) {
            if (imgPath.indexOf(TINY_RESOURCE) == 0) {
                loadImageInResource(imgPath, loadCallback);
            } else if (imgPath.indexOf(TINY_USR) == 0) {
                loadImageInUsr(instanceId, imgPath, loadCallback);
            } else {
                loadImageUseMultiMediaService(imgPath, loadCallback, false);
            }
        } else {
            // Package lookups need the app id from the isolate for this session. As in the usr
            // branch, a missing isolate is answered with an empty result.
            TinyCanvasIsolate isolate = TinyCanvasIsolateManager.getInstance()
                    .getCanvasIsolate(instanceId);
            if (isolate == null) {
                TinyLogUtils.e("innerLoadImage loadImageInPackage..e: isolate is null");
                if (loadCallback != null) {
                    loadCallback.onLoadComplete(new TinyImageLoadResult(imgPath));
                }
                return;
            }
            loadImageInPackage(isolate.getAppId(), imgPath, loadCallback);
        }
    }

    /**
     * 加载小程序包内图片
     *
     * @param appId
     * @param imgPath
     * @param loadCallback
     */
    private void loadImageInPackage(final String appId, final String imgPath, final ImageLoadCallback loadCallback) {
        // All work runs on the IO executor; a null callback ends the task silently.
        ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
            @Override
            public void run() {
                if (null == loadCallback) {
                    return;
                }
                // The host is joined to the path with exactly one slash: host "abc" with path
                // "/img/a.png" gives "abc/img/a.png". charAt(0) is safe here because loadImage has
                // already rejected empty paths.
                String onlineHost = OnlineHostMap.getOnlineHost(appId);
                String path = imgPath;
                if (!TextUtils.isEmpty(onlineHost)) {
                    if (onlineHost.charAt(onlineHost.length() - 1) != '/') {
                        onlineHost += "/";
                    }
                    if (path.charAt(0) == '/') {
                        path = path.substring(1);
                    }
                }
                // When onlineHost is empty, the provider is not asked; the lookup fails below.
                String filePath = onlineHost + path;
                // Without the H5 service no session can be found, so a path-only result is
                // returned.
                H5Service h5Service = (H5Service) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface( H5Service.class.getName());
                if (h5Service == null) {
                    TinyLogUtils.e("loadImageInPackage h5Service is null");
                    loadCallback.onLoadComplete(new TinyImageLoadResult(imgPath));
                    return;
                }
                // get current h5Session
                H5Session topSession = h5Service.getSessionByAppId(appId);
                if (topSession == null) {
                    TinyLogUtils.e("loadImageInPackage topSession is null " + appId);
                    loadCallback.onLoadComplete(new TinyImageLoadResult(imgPath));
                    return;
                }

                H5ContentProvider h5ContentProvider = topSession.getWebProvider();

                // Reading and decoding are moved back onto the IO executor, so the thread that
                // delivers the response does not do that work.
                H5ContentProvider.ResponseListen listen = new H5ContentProvider.ResponseListen() {

                    @Override
                    public void onGetResponse(final WebResourceResponse response) {
                        ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
                            @Override
                            public void run() {
                                InputStream bis = null;
                                // A null response, including the one passed deliberately below,
                                // leaves bis null; loadBitmapFromStream then returns null and a
                                // path-only result is sent.
                                if (null != response) {
                                    bis = response.getData();
                                }
                                Bitmap bitmap = loadBitmapFromStream(bis, imgPath);
                                if (bitmap == null) {
                                    loadCallback.onLoadComplete(new TinyImageLoadResult(imgPath));
                                } else {
                                    TinyImageLoadResult imgResult = new TinyImageLoadResult(imgPath, bitmap);
                                    loadCallback.onLoadComplete(imgResult);
                                }
                            }
                        });
                    }
                };
                if (h5ContentProvider != null && !TextUtils.isEmpty(onlineHost)) {
                    h5ContentProvider.getContentOnUi(filePath, listen);
                } else {
                    TinyLogUtils.i("imgPathToAbsPath h5ContentProvider is null or host is empty");
                    // Calling the listener directly with null sends the no-provider and no-host
                    // cases through the same failure reporting as a failed fetch.
                    listen.onGetResponse(null);
                }
            }
        });
    }

    /**
     * Maps a resource URL to a local file and decodes it on the IO executor; a null callback ends
     * the task silently.
     */
    private void loadImageInResource(final String path, final ImageLoadCallback loadCallback) {
        ExecutorUtils.execute(ExecutorType.IO,new Runnable() {
            @Override
            public void run() {
                if (null == loadCallback) {
                    return;
                }
                String filePath = H5ResourceHandlerUtil.apUrlToFilePath(path);
                try {
                    if (!TextUtils.isEmpty(filePath) && filePath.indexOf("file://") == 0){
                        filePath = filePath.substring("file://".length());
                        TinyLogUtils.i("loadImageInResource:apUrlToFilePath:match file://,remove prefix="+filePath);
                    }

                    // A missing file or a null path throws here; the catch below turns either case
                    // into a path-only result.
                    FileInputStream inputStream = new FileInputStream(filePath);
                    Bitmap bitmap = loadBitmapFromStream(inputStream, path);
                    if (bitmap == null) {
                        loadCallback.onLoadComplete(new TinyImageLoadResult(path));
                    } else {
                        TinyImageLoadResult imgResult = new TinyImageLoadResult(path, bitmap);
                        loadCallback.onLoadComplete(imgResult);
                    }
                } catch (Exception e) {
                    TinyLogUtils.e("loadImageInResource..e: " + e.getMessage());
                    loadCallback.onLoadComplete(new TinyImageLoadResult(path));
                }
            }
        });
    }

    /**
     * Resolves a usr URL against the app id of the session's isolate. Unlike the package branch,
     * the isolate lookup happens on the IO thread.
     */
    private void loadImageInUsr(final String instanceId, final String path, final ImageLoadCallback loadCallback) {
        ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
            @Override
            public void run() {
                if (null == loadCallback) {
                    return;
                }
                Context pContext = H5Utils.getContext();
                TinyCanvasIsolate isolate = TinyCanvasIsolateManager.getInstance()
                        .getCanvasIsolate(instanceId);
                // Without an isolate there is no app id for resolving the path, so the load fails
                // at once.
                if (isolate == null) {
                    loadCallback.onLoadComplete(new TinyImageLoadResult(path));
                    TinyLogUtils.e("innerLoadImage loadFromUsrPath..e: isolate is null");
                    return;
                }
                String appId = isolate.getAppId();
                String filePath = TinyCanvasUtil.usrPathToLocalPath(appId, pContext, path);
                FileInputStream inputStream = null;
                // A missing file only logs; the stream stays null and loadBitmapFromStream then
                // reports failure.
                try {
                    inputStream = new FileInputStream(filePath);
                } catch (FileNotFoundException e) {
                    TinyLogUtils.e("innerLoadImage loadFromUsrPath..e:" + e.getMessage());
                }
                Bitmap bitmap = loadBitmapFromStream(inputStream, path);
                if (bitmap == null) {
                    loadCallback.onLoadComplete(new TinyImageLoadResult(path));
                } else {
                    TinyImageLoadResult imgResult = new TinyImageLoadResult(path, bitmap);
                    loadCallback.onLoadComplete(imgResult);
                }
            }
        });
    }

    /**
     * stream -> bitmap
     * base64String -> bitmap
     * The stream is closed once read.
     *
     * @param in  inputStream
     * @param imgPath
     * @return Bitmap
     */
    final Bitmap loadBitmapFromStream(InputStream in, String imgPath) {
        Bitmap bitmap = null;
        try {
            if (in == null) {
                TinyLogUtils.e(TAG, "loadTinyImageResult fail, empty stream");
                return null;
            }
            byte[] imgBytes = IOUtils.readToByte(in);
            if (null == imgBytes) {
                TinyLogUtils.e(TAG, "loadTinyImageResult fail, data is null");
                return null;
            }
            // The bytes are also viewed as text, so that a file whose content is a data URI such
            // as "data:image/png;base64,..." is decoded from base64 rather than as binary image
            // data.
            String str = new String(imgBytes);
            /** base64*/
            if (str.startsWith("data:") && str.contains(";base64,")) {
                bitmap = H5ImageUtil.base64ToBitmap(str);
                TinyLogUtils.i("loadTinyImage base64 image: " + imgPath);
            } else {
                // Binary image data goes straight to BitmapFactory, which returns null for bytes
                // it cannot decode.
                bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            }
            if (bitmap != null) {
                TinyLogUtils.i("loadTinyImageResult:" + bitmap.getWidth() + "," + bitmap.getHeight());
            } else {
                TinyLogUtils.e("loadTinyImageResult decodeStream fail: "+imgPath);
            }
        } catch (Exception e) {
            TinyLogUtils.e("loadBitmapFromStream exception.." + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }

    /**
     * All multimedia loads, both data URIs and network URLs, go through this single entry point.
     */
    private void loadImageUseMultiMediaService(final String pathOrData, final ImageLoadCallback loadCallback, final boolean isDataType) {
        loadImageUseMultiMediaServiceOld(pathOrData, loadCallback, isDataType);
    }

    /**
     * Computes the key used to request a network image. URLs on the listed hosts that are not zoom
     * variants are replaced by their extracted file id. Any URL carrying "x-oss-process", any
     * other host, an empty extraction or an exception keeps the original path.
     */
    private String tryExtractDjangoId(String path) {
        String realKey = path;
        boolean isMDN = false;
        try {
            if (TextUtils.isEmpty(path)) {
                return realKey;
            }
            if (path.contains("x-oss-process")) {
                return realKey;
            }
            String[] MDNHosts = new String[]{"mdn.alipay.com", "mdn.alipayobjects.com","gw.alipayobjects.com/mdn"};
            for (String mdn : MDNHosts) {
                if (path.indexOf("http://" + mdn + "/") == 0
                 || path.indexOf("https://" + mdn + "/") == 0) {
                    isMDN = true;
                    break;
                }
            }
            if (isMDN) {
                //1.判定否是缩放图
                String params = PathUtils.extractDjangoZoomParams(path);
                // Zoom parameters that are empty or exactly "original" count as the unscaled
                // image, so only those URLs have their file id extracted.
                boolean isZoom = !TextUtils.isEmpty(params) && !TextUtils.equals(params, "original");
                if (isZoom) {
                    //缩放图忽略
                } else {
                    realKey = ExPathUtils.extractDjangoFileIds(path);
                }
                if (TextUtils.isEmpty(realKey)) {
                    realKey = path;
                }
            }
        } catch (Exception e) {
            TinyLogUtils.e(TAG, e);
            return path;
        }
        TinyLogUtils.i(TAG, "tryExtractDjangoId:path="+path + ",djangoId="+realKey + ",inDomain="+isMDN);
        return realKey;
    }

    /**
     * Builds a multimedia request holding either decoded data-URI bytes or the key from
     * tryExtractDjangoId. Success is reported from the displayer and failure from onError; results
     * always carry the caller's original string, not the extracted key.
     */
    private void loadImageUseMultiMediaServiceOld(final String pathOrData, final ImageLoadCallback loadCallback, final boolean isDataType) {
        APImageLoadRequest req = new APImageLoadRequest();
        if (isDataType) {
            //base64 image data
            req.data = MyBase64Util.decodeToBytes(pathOrData);
            req.loadType = 2;
        } else {
            req.path = tryExtractDjangoId(pathOrData);
            req.loadType = 3;
        }
        req.displayer = new APDisplayer() {
            @Override
            public void display(View view, Drawable drawable, String url) {
                if (null == loadCallback) {
                    TinyLogUtils.e(TAG, "loadImage display：return empty callback");
                    return;
                }
                if (drawable != null) {
                    Bitmap bitmap = null;
                    // A drawable that is not a BitmapDrawable still produces a result, but with a
                    // null bitmap.
                    if (drawable instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable) drawable).getBitmap();
                    }
                    TinyImageLoadResult imgResult = new TinyImageLoadResult(pathOrData, bitmap);
                    loadCallback.onLoadComplete(imgResult);
                } else {
                    TinyLogUtils.e(TAG, "loadImage display fail： drawable is null");
                    loadCallback.onLoadComplete(new TinyImageLoadResult(pathOrData));
                }
            }
        };
        req.callback = new APImageDownLoadCallback() {
            @Override
            public void onProcess(String url, int progress) {

            }

            @Override
            public void onSucc(APImageDownloadRsp rsp) {

            }

            @Override
            public void onError(APImageDownloadRsp rsp, Exception e) {
                TinyLogUtils.e("loadImage by multimedia error: " + pathOrData);
                if (null != loadCallback) {
                    loadCallback.onLoadComplete(new TinyImageLoadResult(pathOrData));
                }
            }
        };
        getImageService().loadImage(req, "canvas");
    }

    /**
     * The lookup is repeated on each call until it returns non-null; after that the cached service
     * is reused.
     */
    private MultimediaImageService getImageService() {
        if (imageService == null) {
            imageService = (MultimediaImageService)LauncherApplicationAgent.getInstance().getMicroApplicationContext().getExtServiceByInterface(
                MultimediaImageService.class.getName());
        }
        return imageService;
    }

}
