/*
 * Holds the string keys, log tags, event names and numeric limits shared by the tiny canvas code,
 * plus an enum that names its drawing backends. Every field is static and final except the enum's
 * patchRedirect, which lets toString hand its result to PatchProxy before it falls back to the
 * stored name. The enum reads its names from CANVAS_BACKENDS by index, so that array and the enum
 * constants must stay in step.
 */
package com.alipay.mobile.tinycanvas.util;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasConstant {
    /**
     * Keys under which the receive, send and callback timestamps are stored.
     */
    public static final String RECEIVE_TIMESTAMP = "receiveTimestamp";
    public static final String SEND_TIMESTAMP = "sendTimestamp";
    public static final String CALLBAK_TIMESTAMP = "callbackTimestamp";

    /**
     * Evaluates at compile time to 64 * 128 = 8192, and as a static final int it is inlined into
     * the classes that use it, so they must be rebuilt after a change.
     */
    public final static int MAX_GET_IMAGE_SIZE = 64 * 128;
    /**
     * Log tags: TAG is the default for TinyLogUtils' one-argument methods, and LIFE_CYCLE_TAG is
     * used by logLifeCycle and by nativeLog level 3.
     */
    public static final String TAG = "AntCanvas:Tiny";
    public static final String LIFE_CYCLE_TAG = "AntCanvas:LifeCycle";
    /**
     * Holds the library name as a string only; this class does not load it.
     */
    public static final String GCANVAS_RUNTIME_SO_NAME = "gcanvas_runtime";

    //  cube-canvas
    public static final String CUBE_CANVAS_BIZTYPE = "cube_tinycanvas";
    public static final String CANVAS_BIZTYPE = "tinycanvas";
    public static final String IMAGE_LOAD_BIZ_TYPE = "canvas";
    public static final String DEFAULT_TINY_PAGE_ID = "DefaultPageId";

    // key
    public static final String CANVS_FEATURE = "tinyCanvasFeature";
    public static final String APPID = "appId";
    //  共用
    public static final String IMAGE_PATH = "path";

    /**
     * Map keys for draw requests and for the commands inside them.
     */
    public static final String TINY_DRAW_ACTIONS_KEY = "actions";
    public static final String TINY_DRAW_RESERVE = "reserve";
    public static final String TINY_DRAW_CMD_DATA_KEY = "args";
    public static final String TIMESTAMP = "timeStamp";
    public static final String TINY_API_DATA_KEY = "data";
    public static final String TINY_API_DRAW = "draw";
    public static final String SESSION_ID = "sessionId";
    // 事件名称
    public static final String EVENT_TAP = "onTap";
    public static final String EVENT_LONGTAP = "onLongTap";
    public static final String EVENT_TOUCH_START = "onTouchStart";
    public static final String EVENT_TOUCH_MOVE = "onTouchMove";
    public static final String EVENT_TOUCH_END = "onTouchEnd";
    public static final String EVENT_TOUCH_CANCEL = "onTouchCancel";
    //页面背景颜色
    public static final String KEY_BG_COLOR = "backgroundColor";
    public static final String KEY_DISABLE_SCROLL = "disableScroll";
    public static final String SELF_DRAW = "selfdraw";
    public static final String ADD_COLOR_STOP = "addColorStop";
    public static final String CLIENT_MOBILE_ALIPAY = "Mobile.Alipay";
    public static final String CLIENT_MOBILE_TAOBAO = "Mobile.Taobao";
    public static final String COMMAND_CREATE_PATTERN = "createPattern";
    public static final String COMMAND_DRAW_IMAGE = "drawImage";
    public static final String BYTES = "bytes";
    /**
     * The upload size is an int and the pass threshold is a float fraction, so 0.9f means a ratio
     * of at least 90 percent.
     */
    public static final int RENDER_DETECT_UPLOAD_IMG_SIZE = 160;
    public static final float RENDER_DETECT_PASS_THRESHOLD = 0.9f;
    // tiny 内部使用的渲染引擎
    public static final String[] CANVAS_BACKENDS = {"gcanvas", "skia", "nanovg"};

    /**
     * Has the same value as IMAGE_PATH, so both names address one key.
     */
    public static final String IMAGE_PATHS = "path";

    public static final String TINY_NEST_CALL_ID = "callId";
    public static final String TINY_NESTED = "nested";
    public static final String TRACE_TYPE = "type";
    public static final String TRACE_MESSAGE = "message";
    public static final String TRACE_EVENT_NAME = "eventName";
    public static final String TRACE_EVENT_ID = "eventId";
    public static final String TRACE_EXT_PARAM = "extParam";
    public static final String TRACE_TYPE_EVENT = "event";

    /**
     * Keys for the JS channel, the app environment and the worker plugin list.
     */
    public static final String JS_CHANNEL = "tinyJsChannel";
    public static final String APP_ENV = "tinyAppEnv";
    public static final String V8_WORKER_PLUGINS = "v8WorkerPlugins";
    /**
     * Dev-mode values are strings ("0" default, "1" force enable, "2" force disable), so compare
     * them with equals and do not parse them as numbers.
     */
    public static final String DEVMODE_FORCE_DEFAULT = "0";
    public static final String DEVMODE_FORCE_ENABLE = "1";
    public static final String DEVMODE_FORCE_DISABLE = "2";

    /**
     * Each constant takes its name from CANVAS_BACKENDS by position: index 0 gives "gcanvas", 1
     * gives "skia" and 2 gives "nanovg". Reordering the array changes what each constant prints.
     */
    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public enum CanvasBackendType {
        CANVAS_BACKEND_GCANVAS(CANVAS_BACKENDS[0]),
        CANVAS_BACKEND_SKIA(CANVAS_BACKENDS[1]),
        CANVAS_BACKEND_NANOVG(CANVAS_BACKENDS[2]);

        /**
         * Set once by the constructor and never reassigned in this enum.
         */
        private String mInfo;
        CanvasBackendType(String info) {
            mInfo = info;
        }

        @Override
        public String toString() {
            // If a redirect is installed and reports the call as supported, its result replaces
            // mInfo. Otherwise toString returns the backend name, for example "skia" for
            // CANVAS_BACKEND_SKIA.
            ChangeQuickRedirect redirect = patchRedirect;
            if (redirect != null) {
                PatchProxyResult result = PatchProxy.proxy(this, redirect, "2", String.class);
                if (result.isSupported) {
                    return (String) result.result;
                }
            }
            return mInfo;
        }

        /**
         * Static and not final, so one assignment redirects toString for every constant; null
         * means no redirect.
         */
        public static ChangeQuickRedirect patchRedirect;
    }
}
