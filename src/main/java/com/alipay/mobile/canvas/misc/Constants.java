/*
 * Holds the config keys that are read to tune native canvas rendering (backend, async rendering,
 * UC channel updates, custom texture view updates, game mode and vsync alignment). It also holds
 * the names of the three rendering backends, an enum for them, and the log tag.
 */
package com.alipay.mobile.canvas.misc;

/**
 * 功能说明：画布常量
 */
public class Constants {
    /**
     * 配置名：渲染引擎，在mrpconfig中配置名字为： tiny_nativeCanvasBackendType
     */
    public static final String CONFIG_BACKEND_TYPE = "tiny_nativeCanvasBackendType";
    /**
     * 配置名：是否启用异步渲染模式，在mrpconfig中配置名字为： tiny_nativeCanvasAsyncRender
     */
    public static final String CONFIG_ASYNC_RENDER = "tiny_nativeCanvasAsyncRender";
    /**
     * 配置名：除了使用bridge推送（updateCanvas），是否还使用UC渲染通道额外刷新一次
     */
    public static final String CONFIG_POST_UPDATE_UC = "tiny_nativeCanvasPostUpdateUc";
    /**
     * 配置名：小程序侧渲染，是否启用通过专用textureview驱动画面更新（替代传统的updateCanvas）
     */
    public static final String CONFIG_ENABLE_CANVAS_FRAME_UPDATE = "tiny_nativeCanvasCustomTextureviewUpdate";

    /**
     * 配置名：小程序侧渲染，是否启用游戏模式
     */
    public static final String CONFIG_GAME_MODE = "tiny_nativeCanvasGameMode";

    /**
     * 配置名：小程序侧渲染消息推送UC通道的模式
     */
    public static final String CONFIG_UC_RENDER_MODE = "tiny_nativeCanvasUcRenderMode";
    public static final String TINY_STARTUP_UC_RENDER_MODE = "canvas_uc_render_mode";

    /**
     * 配置名：画布刷新通过UC通道时，是否以viewUtils.syncCanvasFrame为基准做vsync调整
     */
    public static final String CONFIG_SYNC_CANVAS_FRAME_VSYNC = "native_canvas_sync_canvas_frame_vsync";

    /**
     * The three backend names are listed in CANVAS_BACKENDS in the same order as the
     * CanvasBackendType constants.
     */
    public static final String CANVAS_BACKEND_GCANVAS_NAME = "gcanvas";
    public static final String CANVAS_BACKEND_SKIA_NAME = "skia";
    public static final String CANVAS_BACKEND_NANOVG_NAME = "nanovg";
    /**
     * Because the order matches CanvasBackendType, an enum constant's ordinal indexes its name
     * here. For example, CANVAS_BACKEND_SKIA has ordinal 1, which gives "skia". Reordering either
     * list breaks that pairing.
     */
    public static final String[] CANVAS_BACKENDS = new String[]{
            CANVAS_BACKEND_GCANVAS_NAME,
            CANVAS_BACKEND_SKIA_NAME,
            CANVAS_BACKEND_NANOVG_NAME,
    };
    /**
     * Keep the constant order in step with CANVAS_BACKENDS: constant i corresponds to the name at
     * index i.
     */
    public static enum CanvasBackendType {
        /**
         * gcanvas
         */
        CANVAS_BACKEND_GCANVAS, // gcanvas

        /**
         * skia
         */
        CANVAS_BACKEND_SKIA, // skia

        /**
         * nanovg
         */
        CANVAS_BACKEND_NANOVG, // nanovg
    }

    public static final String TAG = "Canvas:Base";
}
