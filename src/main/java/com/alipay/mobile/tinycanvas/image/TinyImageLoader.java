/*
 * Serves the canvas engine's image-load requests by handing them to the isolate's image processor
 * and reporting back through the inherited onImageLoad. loadImage returns a token at once. The
 * result arrives later on the IO executor with the same token, session, URL and payload, so the
 * caller can match it. Unlike loadSingleImage in BatchImageLoader, it neither checks nor fills
 * TinyImageCache.
 */
package com.alipay.mobile.tinycanvas.image;

import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;
import com.alibaba.ariver.kernel.common.utils.ExecutorUtils;
import com.alipay.antgraphic.isolate.BaseCanvasImageLoader;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @apiNote 小程序沙箱图片加载：代理到TinyCanvas
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageLoader extends BaseCanvasImageLoader {

    /**
     * Shared by every TinyImageLoader instance; the first token issued is 1.
     */
    private static final AtomicInteger sToken = new AtomicInteger(0);

    /**
     * @param sessionId   会话ID
     * @param url         图片地址
     * @param passPayload 扩展注入参数
     * @return token, 用于异步回调的参数值
     */
    @Override
    public int loadImage(final String sessionId, final String url, final Map<String, Object> passPayload) {
        // Each load gets its own token, even when several start in the same millisecond.
        final int token = sToken.incrementAndGet();
        // Only the first completion that reaches the check below forwards a result, if the
        // processor reports more than once.
        final Boolean[] callbackInvoked = {false};
        TinyImageLoadParams loadParams = new TinyImageLoadParams();
        loadParams.sessionId = sessionId;
        loadParams.extParams = passPayload;
        loadParams.path = url;
        TinyCanvasIsolateManager.getInstance().getImageProcessor().loadImage(loadParams, new TinyImageProcessor.ImageLoadCallback() {
            @Override
            public void onLoadComplete(final TinyImageLoadResult loadResult) {
                ExecutorUtils.execute(ExecutorType.IO, new Runnable() {
                    @Override
                    public void run() {
                        if (loadResult.success) {
                            TinyLogUtils.i("loadImage success: " + url);
                        } else {
                            TinyLogUtils.e("loadImage failed: " + url);
                            // A failure while resolving the app id or reporting is only logged, so
                            // onImageLoad below still runs.
                            try {
                                RenderErrorEvent.traceErrorEvent(TinyCanvasIsolateManager.getInstance().getCanvasIsolate(sessionId).getAppId(), RenderErrorEvent.IMAGE_LOAD_ERROR, "batch " + url);
                            } catch (Exception e) {
                                TinyLogUtils.e("trace loadImages error: " + e.getMessage());
                            }
                        }
                        if (!callbackInvoked[0]) {
                            callbackInvoked[0] = true;
                            // The bitmap may be null when the load failed; success is passed
                            // alongside it so the receiver can tell.
                            onImageLoad(new ImageLoadResult(loadResult.success, "", token, loadResult.bitmap, sessionId, url, passPayload));
                        }
                    }
                });
            }
        });
        return token;
    }

}
