/*
 * Loads canvas images by delegating to the image processor registered on TinyCanvasManager,
 * checking and filling TinyImageCache first when caching is enabled. A single load is wrapped as a
 * one-path batch. batchLoadImage starts one load per path and collects the results until every
 * path has reported. It then stores new bitmaps in the cache if enabled and fires the batch
 * callback once. Results from the processor are re-posted to the scheduling handler's thread.
 */
package com.alipay.mobile.tinycanvas.misc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.antgraphic.JCanvasImageLoader;
import com.alipay.mobile.tinycanvas.plugin.ITinyImageProcessor;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadParams;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.util.TinyTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class TinyImageLoader extends JCanvasImageLoader {

    // 回调线程
    private Handler scheduleHandler;

    // image本地化
    private boolean enableCache;

    /**
     * Only forwarded to the image-load-failure trace.
     */
    private boolean isCube;

    private String traceAppId;
    private String traceDomId;

    public TinyImageLoader(TinyImageLoaderParams params) {
        init(params);
    }

    private void init(TinyImageLoaderParams params) {
        // 回调线程，未指定时使用主线程
        Handler handler = params.threadHandler;
        this.scheduleHandler = handler != null ? handler : new Handler(Looper.getMainLooper());

        // 是否立方跳转而来
        this.isCube = params.cube;

        // 跟踪埋点
        this.traceAppId = params.traceAppId;
        this.traceDomId = params.traceDomId;

        // 是否使用本地缓存
        this.enableCache = params.enableCache;
    }

    // 获取本地缓存
    public TinyImageCacheData getLocal(String sessionId, Object path) {
        return TinyImageCache.getInstance().get(sessionId, path);
    }

    private void scheduleRunCallback(Runnable runnable) {
        // Runs inline when already on the handler's thread, avoiding an extra post; otherwise
        // posts, so the callback always runs on that thread.
        if (scheduleHandler.getLooper() != Looper.myLooper()) {
            scheduleHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    // 下载单个图片
    @Override
    public int loadImage(final String sessionId, final String path, final Object payload) {
        TinyImageBatchLoadParams params = new TinyImageBatchLoadParams();
        params.sessionId = sessionId;
        params.paths = new ArrayList<>();
        params.paths.add(path);
        batchLoadImage(params, new ImageBatchLoadCallback() {
            @Override
            public void onLoadComplete(List<TinyImageLoadResult> bitmaps) {
                // The batch holds a single path, so the first result is the only one.
                TinyImageLoadResult bitmap = bitmaps.get(0);
                onImageLoad(bitmap.success, bitmap.bitmap, "", sessionId, path, payload);
            }
        });
        // The return value is the current time truncated to int, not a value tied to this load.
        return (int) System.currentTimeMillis();
    }

    // 批量下载图片
    public void batchLoadImage(TinyImageBatchLoadParams params, final ImageBatchLoadCallback callback) {
        final List<TinyImageLoadResult> bitmaps = new ArrayList<>();
        final String sessionId = params.sessionId;
        final List<String> paths = params.paths;
        // wait tracks paths not yet reported and is also the lock that guards both lists while
        // results arrive.
        final List<String> wait = new ArrayList<>(paths);
        final Runnable finalCb = new Runnable() {
            @Override
            public void run() {
                if (enableCache) {
                    TinyImageCache.getInstance().put(sessionId, bitmaps);
                }
                callback.onLoadComplete(bitmaps);
            }
        };
        ITinyImageProcessor.ImageLoadCallback cb = new ITinyImageProcessor.ImageLoadCallback() {
            @Override
            public void onLoadComplete(TinyImageLoadResult result) {
                // Cache hits complete on the caller's thread, the others on the scheduler thread.
                synchronized (wait) {
                    bitmaps.add(result);
                    // List.remove drops one occurrence, so a path listed twice needs two results
                    // before the batch completes.
                    checkImagesLoadFinished(result.path, wait, finalCb);
                }
            }
        };
        // 加载图片资源
        TinyImageLoadParams loadParams = new TinyImageLoadParams();
        loadParams.sessionId = params.sessionId;
        loadParams.extParams = params.extParams;
        // With an empty paths list no load starts, so the batch callback never fires.
        for (int i = 0; i < paths.size(); i++) {
            // The same params object is reused for each path; innerLoadImage copies path and
            // sessionId into locals, so each wrap callback keeps its own path.
            loadParams.path = paths.get(i);
            innerLoadImage(loadParams, cb);
        }
    }

    private void checkImagesLoadFinished(String path, List<String> wait, Runnable callback) {
        wait.remove(path);
        // Completes when the last pending path is removed; the final callback runs while the wait
        // lock is still held.
        if (wait.size() <= 0) {
            callback.run();
        }
    }

    // 加载图片
    private void innerLoadImage(TinyImageLoadParams params, final ITinyImageProcessor.ImageLoadCallback callback) {
        String compact = "";
        final String sessionId = params.sessionId;
        final String path = params.path;
        if (!TextUtils.isEmpty(path)) {
            final int maxSize = 50;
            // Long data URLs are cut to their first 50 characters for the log only; the full path
            // is still used for loading.
            if (path.startsWith("data:") && path.length() > maxSize) {
                compact = path.substring(0, maxSize);
            } else {
                compact = path;
            }
        }

        TinyLogUtils.i("loadImage: " + compact);

        // 本地缓存
        TinyImageCacheData cacheData = enableCache ? getLocal(sessionId, path) : null;
        if (cacheData != null) {
            TinyLogUtils.i("loadImage cachehit: " + compact);
            callback.onLoadComplete(new TinyImageLoadResult(path, cacheData));
        } else {
            ITinyImageProcessor.ImageLoadCallback wrap = new ITinyImageProcessor.ImageLoadCallback() {
                @Override
                public void onLoadComplete(final TinyImageLoadResult loadResult) {
                    scheduleRunCallback(new Runnable() {
                        @Override
                        public void run() {
                            // Failed loads are traced but still passed on, so the pending count of
                            // the batch still reaches zero.
                            if (!loadResult.success) {
                                traceImageLoadFail(path);
                            }
                            callback.onLoadComplete(loadResult);
                        }
                    });
                }
            };
            // 交给App注册的图片处理器加载
            TinyCanvasManager.getInstance().getImageProcessor().loadImage(params, wrap);
        }
    }

    private void traceImageLoadFail(String path) {
        // 上报埋点
        TinyTraceUtil.traceEventImageLoadFail(traceAppId, traceDomId, path, isCube);
    }

    // 批量下载回调
    public interface ImageBatchLoadCallback {
        void onLoadComplete(List<TinyImageLoadResult> data);
    }
}
