/*
 * Implements the canvas image processor. It saves bitmaps to temporary files and loads images for
 * a canvas session. loadImage first finds the page for the session, either from the extra params
 * or from a weak reference in the session data. It then routes by path. "data:" URIs and ordinary
 * network URLs go to the multimedia image service. Package resources and relative paths are
 * resolved against the page's online host and fetched through the session's web content provider.
 * Every outcome ends in one onLoadComplete call: with a bitmap on success, or with the path alone
 * on failure.
 */
package com.alipay.mobile.canvas.plugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.alibaba.fastjson.JSONObject;
import com.alipay.android.phone.mobilecommon.multimedia.api.MultimediaImageService;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.APDisplayer;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.APImageDownLoadCallback;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageDownloadRsp;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageLoadRequest;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.mobile.canvas.util.AlipayCanvasUtil;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.h5container.api.H5Session;
import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;
import com.alipay.mobile.nebula.provider.H5NativeCanvasProvider;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.plugin.ITinyImageProcessor;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadParams;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.util.MyBase64Util;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 功能说明：画布组件，图片相关操作实现
 */
public class TinyImageProcessorImpl implements ITinyImageProcessor {
    /**
     * Prefix for images served from the app's own resources. buildTinyImagePath repeats the same
     * literal, so the two must be changed together.
     */
    private final String TINY_RESOURCE = "https://resource";

    /**
     * Reads the bitmap bytes under "bytes" (which must be a byte[]), plus id and appId, and hands
     * them to saveTempImage. The resulting JSON goes unchanged to the callback.
     */
    @Override
    public void saveToTempFilePath(Map<String, Object> args, final ImageSaveCallback callback) {
        byte[] bmpData = (byte[])args.get("bytes");
        String id = CanvasUtil.getMapStringValue(args, "id");
        String appId = CanvasUtil.getMapStringValue(args, "appId");
        AlipayCanvasUtil.saveTempImage(bmpData, id, appId, new H5NativeCanvasProvider.H5CanvasCallback() {
            @Override
            public void onSaveFinished(JSONObject result) {
                callback.onSaveComplete(result);
            }
        });
    }

    @Override
    public void loadImage(TinyImageLoadParams params, ITinyImageProcessor.ImageLoadCallback callback) {
        LogUtils.i(String.format("ImagePluginImpl loadImage:path=%s,session=%s,extParam=%s",
                params.path, params.sessionId, params.extParams));

        String path = params.path;
        H5Page h5Page = null;
        // 优先从extParams中直接取出h5Page
        Map<String, Object> extParams = params.extParams;
        // A page passed explicitly takes priority over the one stored in the session.
        if (extParams != null && extParams.containsKey("h5Page")) {
            h5Page = (H5Page)extParams.get("h5Page");
        }
        // 如果没有，从session取（用引用）
        if (h5Page == null) {
            TinyCanvasIsolate canvasIsolate = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(params.sessionId);
            if (canvasIsolate != null) {
                Map<String, Object> sessionData = canvasIsolate.getSessionData();
                // The session keeps only a weak reference, so a page that has been collected
                // yields null. Resource and relative paths then fail in loadTinyImage.
                if (sessionData.containsKey("h5pageWeakRef")) {
                    WeakReference<H5Page> ref = (WeakReference<H5Page>)sessionData.get("h5pageWeakRef");
                    h5Page = ref == null ? null : ref.get();
                }
            }
        }

        // An empty path never reaches a loader. The failure result carries an empty path.
        if (TextUtils.isEmpty(path)) {
            LogUtils.i("ImagePluginImpl loadImage fail:path is empty");
            if (callback != null) {
                callback.onLoadComplete(new TinyImageLoadResult(""));
            }
        } else {
            innerLoadImage(h5Page, path, callback);
        }
    }

    private void innerLoadImage(H5Page h5Page, String path, ImageLoadCallback callback) {
        if (path.indexOf("data:") == 0) {
            // 优先用data数据加载图片
            loadImageUseMultiMediaService(path, callback, true);
        }
        else if (path.indexOf("http://") == 0 || path.indexOf("https://") == 0) {
            if (path.indexOf(TINY_RESOURCE) == 0) {
                // 优先用tiny资源加载图片
                loadTinyImage(h5Page, path, callback);
            } else {
                // 网络图片用多媒体服务加载
                loadImageUseMultiMediaService(path, callback, false);
            }
        } else {
            // 优先用短路径加载图片
            loadTinyImage(h5Page, path, callback);
        }
    }

    /**
     * 加载小程序内图片
     * @param h5Page 会话对应的页面
     * @param path 图片地址（小程序内的)
     * @param callback 加载回调
     */
    private void loadTinyImage(H5Page h5Page, String path, final ImageLoadCallback callback) {
        // Without a page, resource and relative paths cannot be resolved, so a failure result is
        // reported right away.
        if (h5Page == null) {
            LogUtils.i("ImagePluginImpl loadTinyImage fail:h5Page is null");
            if (callback != null) {
                callback.onLoadComplete(new TinyImageLoadResult(path));
            }
        } else {
            tinyImgPathToAbsolutePath(h5Page, path, new H5ContentProvider.ResponseListen() {
                @Override
                public void onGetResponse(WebResourceResponse webResourceResponse) {
                    InputStream is = null;
                    if (webResourceResponse != null) {
                        is = webResourceResponse.getData();
                    }
                    // A missing response and a response with no data are both reported as a
                    // failure for the original path.
                    if (is == null) {
                        LogUtils.i("loadTinyImageResult fail,empty stream");
                        if (callback != null) {
                            callback.onLoadComplete(new TinyImageLoadResult(path));
                        }
                    } else {
                        // The stream is closed once it is decoded.
                        Bitmap bmp = BitmapFactory.decodeStream(is);
                        try {
                            is.close();
                        } catch (IOException e) {
                            LogUtils.e(e);
                        }
                        // decodeStream returns null for data it cannot decode, and that is
                        // reported as a failure.
                        if (bmp != null) {
                            LogUtils.i("loadTinyImageResult:" + bmp.getWidth() + "," + bmp.getHeight());
                            if (callback != null) {
                                TinyImageLoadResult loadResult = new TinyImageLoadResult(path, bmp);
                                callback.onLoadComplete(loadResult);
                            }
                        } else {
                            LogUtils.i("loadTinyImageResult decodeStream fail:" + path);
                            if (callback != null) {
                                callback.onLoadComplete(new TinyImageLoadResult(path));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * 用MultimediaService
     * @param pathOrData path或data:的地址
     * @param callback 加载回调
     * @param isData 为true,是data:的base64格式; false:path的地址
     */
    private void loadImageUseMultiMediaService(final String pathOrData, final ImageLoadCallback callback, boolean isData) {
        APImageLoadRequest request = new APImageLoadRequest();
        // A data request carries the decoded base64 bytes, while a path request carries the URL
        // itself; each uses its own loadType.
        if (isData) {
            byte[] data = MyBase64Util.decodeToBytes(pathOrData);
            request.data = data;
            request.loadType = 2;
        } else {
            request.path = pathOrData;
            request.loadType = 3;
        }
        // Success is delivered through the displayer rather than onSucc. A drawable that is not a
        // BitmapDrawable still counts as loaded, but with a null bitmap.
        request.displayer = new APDisplayer() {
            public void display(View v, Drawable drawable, String fieldName) {
                if (callback == null) {
                    TinyLogUtils.i("loadImage display：return empty callback");
                } else {
                    if (drawable != null) {
                        Bitmap bmp = null;
                        if (drawable instanceof BitmapDrawable) {
                            bmp = ((BitmapDrawable)drawable).getBitmap();
                        }
                        TinyImageLoadResult loadResult = new TinyImageLoadResult(pathOrData, bmp);
                        callback.onLoadComplete(loadResult);
                    } else {
                        TinyLogUtils.i("loadImage display fail： drawable is null");
                        callback.onLoadComplete(new TinyImageLoadResult(pathOrData));
                    }
                }
            }
        };
        // onSucc and onProcess do nothing because the displayer already reports the result; only
        // onError reports a failure.
        request.callback = new APImageDownLoadCallback() {
            public void onSucc(APImageDownloadRsp apImageDownloadRsp) {
            }

            public void onProcess(String url, int progress) {
            }

            public void onError(APImageDownloadRsp apImageDownloadRsp, Exception e) {
                // 此处返回失败
                TinyLogUtils.e("loadImage by multimedia error: " + pathOrData);
                if (callback != null) {
                    callback.onLoadComplete(new TinyImageLoadResult(pathOrData));
                }
            }
        };
        getImageService().loadImage(request, "canvas");
    }

    /**
     * With a null page the listener is never called, which is why loadTinyImage rejects a null
     * page first. A missing session or content provider answers with a null response.
     */
    private void tinyImgPathToAbsolutePath(H5Page h5Page, String inPath, H5ContentProvider.ResponseListen listener) {
        if (h5Page != null) {
            H5Session h5Session = h5Page.getSession();
            if (h5Session != null) {
                String absolutePath = buildTinyImagePath(h5Page, inPath);
                H5ContentProvider h5ContentProvider = h5Session.getWebProvider();
                if (h5ContentProvider != null) {
                    h5ContentProvider.getContentOnUi(absolutePath, listener);
                } else {
                    LogUtils.i("imgPathToAbsPath h5ContentProvider is null or host is empty");
                    listener.onGetResponse(null);
                }
            } else {
                LogUtils.i("imgPathToAbsPath h5session is null");
                listener.onGetResponse(null);
            }
        }
    }

    private MultimediaImageService imageService;

    /**
     * Looked up from the framework on first use and then reused for later loads.
     */
    private MultimediaImageService getImageService() {
        if (imageService == null) {
            imageService = (MultimediaImageService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().getExtServiceByInterface(MultimediaImageService.class.getName());
        }
        return imageService;
    }

    /**
     * Resource URLs are returned as they are. Other paths are joined to the page's onlineHost with
     * exactly one slash between them. For example, host "abc" and path "/img/a.png" give
     * "abc/img/a.png". When the host is empty, the slash handling is skipped.
     */
    private String buildTinyImagePath(H5Page h5Page, String inPath) {
        String absolutePath;
        if (inPath.indexOf("https://resource") == 0) {
            absolutePath = inPath;
        } else {
            String host = H5Utils.getString(h5Page.getParams(), "onlineHost");
            if (!TextUtils.isEmpty(host)) {
                if (host.charAt(host.length() - 1) != '/') {
                    host = host + "/";
                }
                // inPath is non-empty here because loadImage rejects empty paths, so charAt(0) is
                // in range.
                if (inPath.charAt(0) == '/') {
                    inPath = inPath.substring(1);
                }
            }
            absolutePath = host + inPath;
        }
        return absolutePath;
    }
}
