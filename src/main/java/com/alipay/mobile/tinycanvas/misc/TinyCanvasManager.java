/*
 * Lazily created process-wide singleton that holds the image loader used by canvases and the image
 * processor the host registers. getImageLoader builds a default loader on first use. The processor
 * stays null until registerImageProcessor runs, so loads that go through it need registration
 * first.
 */
package com.alipay.mobile.tinycanvas.misc;

import com.alipay.antgraphic.isolate.BaseCanvasImageLoader;
import com.alipay.mobile.tinycanvas.plugin.ITinyImageProcessor;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

public class TinyCanvasManager {

    private static TinyCanvasManager instance;

    private BaseCanvasImageLoader imageLoader;
    private ITinyImageProcessor imageProcessor;

    public static synchronized TinyCanvasManager getInstance() {
        if (instance == null) {
            instance = create();
        }
        return instance;
    }

    // 图片资源加载器
    public BaseCanvasImageLoader getImageLoader() {
        // The default loader uses default params, so caching is off and callbacks are delivered on
        // the main thread.
        if (imageLoader == null) {
            imageLoader = new TinyImageLoader(new TinyImageLoaderParams());
        }
        return imageLoader;
    }

    public void registerImageProcessor(final ITinyImageProcessor imgLoader) {
        TinyLogUtils.i("TinyCanvasHostManager registerImageProcessor: " + imgLoader);
        this.imageProcessor = imgLoader;
    }

    public ITinyImageProcessor getImageProcessor() {
        return this.imageProcessor;
    }

    private static TinyCanvasManager create() {
        return new TinyCanvasManager();
    }
}
