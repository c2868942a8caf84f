/*
 * Loads canvas images for a session, either one path at a time or as a batch whose callback fires
 * once every path has reported. Each single load first asks TinyImageCache for an image already
 * stored under the session. A hit is answered at once; a miss goes to the isolate's image
 * processor, and its result is logged on the IO executor, stored in the cache and passed on. A
 * batch fans out into single loads that share one collector, so its results arrive in completion
 * order, not path order.
 */
package com.alipay.mobile.tinycanvas.image;

import android.text.TextUtils;

import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @apiNote 支持多图loadImage
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class BatchImageLoader {
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public interface ImageBatchLoadCallback {
        void onLoadComplete(List<TinyImageLoadResult> results);
    }

    /**
     * Paths are copied into a pending list, so the caller's list is never changed; with an empty
     * list no load starts and the callback never fires.
     */
    public void batchLoadImage(final TinyImageBatchLoadParams params, final ImageBatchLoadCallback callback) {
        final String sessionId = params.sessionId;
        final List<String> paths = params.paths;

        final List<String> toLoadImages = new ArrayList<>(paths);
        final List<TinyImageLoadResult> imageLoadResults = new ArrayList<>();

        final TinyImageProcessor.ImageLoadCallback imageLoadCallback = new TinyImageProcessor.ImageLoadCallback() {
            @Override
            public void onLoadComplete(TinyImageLoadResult result) {
                // Locks on this batch's sessionId string object, which every callback of the batch
                // shares, so the add, remove and emptiness check act as one step.
                synchronized (sessionId) {
                    imageLoadResults.add(result);
                    // Removes one matching entry, so a path listed twice needs two completions;
                    // for example [a, a, b] reports only after three results.
                    toLoadImages.remove(result.path);
                    if (toLoadImages.isEmpty()) {
                        callback.onLoadComplete(imageLoadResults);
                    }
                }
            }
        };

        for (int i = 0; i < paths.size(); i++) {
            TinyImageLoadParams loadParams = new TinyImageLoadParams();
            loadParams.sessionId = params.sessionId;
            loadParams.extParams = params.extParams;
            loadParams.path = paths.get(i);
            // A cache hit calls back inside this loop, before later paths are issued; the paths
            // still pending keep the list from emptying early.
            loadSingleImage(loadParams, imageLoadCallback);
        }
    }

    /**
     * Given a path string, the cache reads an all-digit string such as "10001" as an image id and
     * any other string as a URL.
     */
    private TinyImageCacheData getLocal(String sessionId, Object idKey) {
        return TinyImageCache.getInstance().get(sessionId, idKey);
    }

    public void loadSingleImage(final TinyImageLoadParams params, final TinyImageProcessor.ImageLoadCallback callback) {
        final String sessionId = params.sessionId;
        final String path = params.path;

        String log = "";
        if (TextUtils.isEmpty(path)) {
            log = "";
        } else if (path.startsWith("data:")) {
            log = path.length() > 50 ? path.substring(0, 50) : path;
        } else {
            log = path;
        }

        // 1.从TinyImageCache查询
        TinyImageCacheData localData = getLocal(sessionId, path);
        // A hit is reported straight away on the calling thread, with no failure tracing and no
        // hop to the IO executor.
        if (localData != null) {
            // 1.1.命中: 回调用
            callback.onLoadComplete(new TinyImageLoadResult(path, localData));

        } else {
            // 2.TinyCanvas沙箱LoadImage并回调
            final String finalLog = log;
            // Only the first completion that reaches the check below caches and forwards a result,
            // if the processor reports more than once.
            final Boolean[] callbackInvoked = {false};
            TinyCanvasIsolateManager.getInstance().getImageProcessor().loadImage(params, new TinyImageProcessor.ImageLoadCallback() {
                @Override
                public void onLoadComplete(final TinyImageLoadResult loadResult) {
                    ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
                        @Override
                        public void run() {
                            if (loadResult.success) {
                                TinyLogUtils.i("loadImages success: " + finalLog);
                            } else {
                                TinyLogUtils.e("loadImages failed: " + finalLog);
                                // Any exception while resolving the app id or reporting is only
                                // logged, so the caching and callback below still run.
                                try {
                                    RenderErrorEvent.traceErrorEvent(TinyCanvasIsolateManager.getInstance().getCanvasIsolate(sessionId).getAppId(), RenderErrorEvent.IMAGE_LOAD_ERROR, "batch " + finalLog);
                                } catch (Exception e) {
                                    TinyLogUtils.e("trace loadImages error: " + e.getMessage());
                                }
                            }
                            if (!callbackInvoked[0]) {
                                callbackInvoked[0] = true;
                                // 3.加入TinyImageCache并回调
                                TinyImageCache.getInstance().put(sessionId, loadResult);
                                callback.onLoadComplete(loadResult);
                            }
                        }
                    });
                }
            });
        }
        // On a miss this logs null and does not wait for the load to finish.
        TinyLogUtils.i("loadImage: " + log + " isFromCache:" + localData);
    }


}
