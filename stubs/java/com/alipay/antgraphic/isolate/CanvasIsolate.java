// Stand-in for the canvas engine's isolate (a scope of canvases sharing images and fonts). It keeps
// its config, frame animator, image loader, media plugins (by type), images put into it and fonts
// loaded, and registers itself by id so CanvasIsolateHelper can find it.
package com.alipay.antgraphic.isolate;

import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.misc.CanvasImageResource;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class CanvasIsolate {
    private static final Map<String, CanvasIsolate> ISOLATES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    protected final AtomicBoolean hasDestroy = new AtomicBoolean(false);
    protected long nativeHandle;

    private final CanvasIsolateConfig config;
    private final Map<String, BaseMediaSourcePlugin> mediaSourcePlugins = new ConcurrentHashMap<>();
    private final Map<String, CanvasImageResource> images = new ConcurrentHashMap<>();
    private final Map<String, String> fonts = new ConcurrentHashMap<>();
    private volatile DefaultCanvasFrameAnimator frameAnimator;
    private volatile BaseCanvasImageLoader canvasImageLoader;

    public CanvasIsolate(CanvasIsolateConfig config) {
        this.config = config;
        this.nativeHandle = NEXT_HANDLE.getAndIncrement();
        if (config.isolateId != null) {
            ISOLATES.put(config.isolateId, this);
        }
    }

    public CanvasIsolate(String isolateId, String backend) {
        this(newConfig(isolateId, backend));
    }

    private static CanvasIsolateConfig newConfig(String isolateId, String backend) {
        CanvasIsolateConfig config = new CanvasIsolateConfig();
        config.isolateId = isolateId;
        config.backend = backend;
        return config;
    }

    /** The live isolate registered under this id, or null. */
    public static CanvasIsolate findIsolate(String isolateId) {
        return isolateId == null ? null : ISOLATES.get(isolateId);
    }

    public String getId() {
        return config.isolateId;
    }

    public CanvasIsolateConfig getConfig() {
        return config;
    }

    public void setFrameAnimator(DefaultCanvasFrameAnimator frameAnimator) {
        this.frameAnimator = frameAnimator;
    }

    public DefaultCanvasFrameAnimator getFrameAnimator() {
        return frameAnimator;
    }

    public void setCanvasImageLoader(BaseCanvasImageLoader canvasImageLoader) {
        this.canvasImageLoader = canvasImageLoader;
    }

    public BaseCanvasImageLoader getCanvasImageLoader() {
        return canvasImageLoader;
    }

    public void setMediaSourcePlugin(BaseMediaSourcePlugin plugin) {
        mediaSourcePlugins.put(String.valueOf(plugin.getType()), plugin);
    }

    public Map<String, BaseMediaSourcePlugin> getMediaSourcePlugins() {
        return mediaSourcePlugins;
    }

    /** Images by id, as put through CanvasIsolateHelper. */
    public Map<String, CanvasImageResource> getImages() {
        return images;
    }

    /** Loads a font file for the family; fails when the file does not exist. */
    public boolean loadFontFace(String family, String path) {
        if (family == null || path == null || !new File(path).isFile()) {
            return false;
        }
        fonts.put(family, path);
        return true;
    }

    public Map<String, String> getLoadedFonts() {
        return fonts;
    }

    protected void innerDestroy() {
        if (hasDestroy.compareAndSet(false, true)) {
            nativeHandle = 0;
            if (config.isolateId != null) {
                ISOLATES.remove(config.isolateId, this);
            }
        }
    }
}
