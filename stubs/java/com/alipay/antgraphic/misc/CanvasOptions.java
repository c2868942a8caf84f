// Stand-in for the canvas engine's canvas options.
package com.alipay.antgraphic.misc;

import com.alipay.antgraphic.isolate.CanvasIsolate;

public class CanvasOptions {
    public CanvasBiz canvasBiz = new CanvasBiz();
    public CanvasIsolate canvasIsolate;
    public String canvasId;
    public String canvasIdPrefix;
    public String extraInfo;
    public String renderScene;
    public String traceId;
    public int canvasWidth;
    public int canvasHeight;
    public int backgroundColor;
    public float devicePixelRatio = 1f;
    public boolean asyncRender;
    public boolean offscreen;
    public boolean notifySurfaceUpdate;
    public boolean preserveBackBuffer;
    public boolean enableMsaa;
    public boolean enableTextureViewCanvasUpdate;
    public boolean postInvalidateAfterLayerUpdate;
    public boolean syncCanvasFrameVsync;
    public boolean gameMode;
    public boolean enableCanvasReuse;
    public boolean autoDestroyIsolate;
    public boolean instructionReplay;
    public boolean enableOffscreenSurface;

    public static class CanvasBiz {
        public String canvasBizType;
        public String canvasBizId;
    }
}
