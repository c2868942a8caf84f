/*
 * Hosts a card widget whose content is a native canvas drawn into a CanvasTextureView inside a
 * FrameLayout. createWidgetView starts the canvas environment and reads the logical canvas size
 * from the card attributes. It then creates a CanvasElement from a parameter map, attaches the
 * texture view, and wires the lifecycle and touch listeners. Touch positions are divided by the
 * view-to-logical scaling factors before being sent to the card script, and invokeMethod passes
 * draw commands and image preload requests to the element. The element, view and scaling factors
 * are set only when createWidgetView builds a new wrapper, so invokeMethod and sizeOfWidgetView do
 * nothing useful before that call or after onDestroy.
 */
package com.alipay.mobile.canvas.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.CanvasSimpleLifeCycleListener;
import com.alipay.antgraphic.isolate.CanvasIsolate;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.antcardsdk.api.CSWidgetControl;
import com.alipay.mobile.antcardsdk.api.base.CSCallback;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.config.CanvasFeatureConfigItem;
import com.alipay.mobile.tinycanvas.debug.CanvasDebugView;
import com.alipay.mobile.tinycanvas.image.BatchImageLoader;
import com.alipay.mobile.tinycanvas.image.TinyImageBatchLoadParams;
import com.alipay.mobile.tinycanvas.image.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p> 卡片组件的实现类
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
@Keep
public class CSCanvasTextureViewControl extends CSWidgetControl<FrameLayout> {

    // 渲染画布业务id组成要素之一
    private static final String DEFAULT_CANVAS_ID = "cardCanvasId";

    // 渲染画布业务id组成要素之一
    private static final String DEFAULT_PAGE_PATH = "cardPagePath";

    // 绑定小程序的appId
    private static final String DEFAULT_APP_ID = "cardAppId";

    // 画板隔离对象的默认id
    private static final String DEFAULT_SESSION_ID = "cardSessionId";

    // 监听canvas的触摸事件相关
    private static final String EVENT_TOUCH_START = "on-touchstart";
    private static final String EVENT_TOUCH_MOVE = "on-touchmove";
    private static final String EVENT_TOUCH_CANCEL = "on-touchcancel";
    private static final String EVENT_TOUCH_END = "on-touchend";
    private static final String EVENT_TAP = "on-tap";
    private static final String EVENT_LONG_TAP = "on-longtap";

    // 统计性能数据相关
    private long mStartMillSecond = System.currentTimeMillis();

    /**
     * Created only when the events map listens for tap or long tap; otherwise it stays null and
     * the touch listener consumes every event itself.
     */
    private GestureDetector mGestureDetector;
    private CanvasElement mCanvasElement;
    private CanvasTextureView mCanvasView;
    private CanvasDebugView mCanvasDebugView;
    /**
     * Pixels of the view per logical canvas unit on each axis, used to map touch coordinates back
     * into canvas space.
     */
    private float mWidthScaling;
    private float mHeightScaling;

    public CSCanvasTextureViewControl(Context context) {
        super(context);
    }

    /**
     * Builds the canvas only when no successor is given; a passed-in successor is returned as is,
     * with no element, listener or scaling set up. attrs width and height must be numeric strings:
     * a non-String value throws ClassCastException and a non-numeric one throws
     * NumberFormatException, and either exception leaves this method.
     */
    @SuppressWarnings("unchecked")
    @Override
    public FrameLayout createWidgetView(Context context,
                                        Map<String, Object> attrsData,
                                        View successor,
                                        int width, int height) {
        // 外层wrapper
        FrameLayout wrapViewFL = (FrameLayout) successor;
        if (successor != null) {
            wrapViewFL = (FrameLayout) successor;
        } else {
            wrapViewFL = new FrameLayout(context);
            // The wrapper takes the pixel size given by the host, while the canvas itself may use
            // a different logical size.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
            wrapViewFL.setLayoutParams(layoutParams);
            wrapViewFL.getLayoutParams().width = width;
            wrapViewFL.getLayoutParams().height = height;

            // ext only supplies the viewId that becomes the isolate id.
            Map<String, Object> ext = null;    //卡片
            if (attrsData.get("ext") instanceof Map) {
                ext = (Map<String, Object>) attrsData.get("ext");
            }
            Map<String, Object> attrs = null;   //画布原始宽高
            if (attrsData.get("attrs") instanceof Map) {
                attrs = (Map<String, Object>) attrsData.get("attrs");
            }

            // The logical size defaults to the view size, which gives a scaling factor of 1.
            int logicWidth = width;
            if (attrs != null && attrs.get("width") != null) {
                logicWidth = Integer.parseInt((String) attrs.get("width"));
            }
            int logicHeight = height;
            if (attrs != null && attrs.get("height") != null) {
                logicHeight = Integer.parseInt((String) attrs.get("height"));
            }

            // Example: a view 750 px wide with attrs width "375" gives 2.0, so a touch at x 300 is
            // reported as 150. The division is done in double, so a logical size of zero gives an
            // infinite or NaN factor rather than an exception.
            mWidthScaling = (float) (width * 1.0 / logicWidth);
            mHeightScaling = (float) (height * 1.0 / logicHeight);

            // 按需初始化画布环境
            CanvasBooter.initIfNot(DEFAULT_APP_ID);

            // 构建渲染画布的统一标识
            String canvasBizId = buildCanvasBizId();
            // The extra-info JSON repeats the biz id and the logical size; it is an empty string
            // if serialization fails.
            String extraInfo = createCanvasExtraInfo(canvasBizId, logicWidth, logicHeight);

            // 构建canvas渲染参数对象，并用其创建CanvasElement实例
            Map<String, Object> canvasParamMap = new HashMap<>();
            // tinycanvas作为小程序的基础画布
            canvasParamMap.put("canvasBizType", "tinycanvas");
            canvasParamMap.put("canvasBizId", canvasBizId);
            // The backend falls back to "gcanvas" and, together with the view id, is passed to the
            // isolate.
            String canvasBackend;
            if (attrs != null && attrs.get("canvasBackend") != null) {
                canvasBackend = (String) attrs.get("canvasBackend");
            } else {
                canvasBackend = "gcanvas";
            }
            // 画板隔离对象
            CanvasIsolate canvasIsolate = new CanvasIsolate(
                    (ext != null && ext.get("viewId") != null) ? (String) ext.get("viewId") : DEFAULT_SESSION_ID, canvasBackend);
            // Cards without ext.viewId all get the same default session id string for their
            // isolate.
            canvasParamMap.put("canvas_isolate", canvasIsolate);
            canvasParamMap.put("canvasId", DEFAULT_CANVAS_ID);
            canvasParamMap.put("extraInfo", extraInfo);
            canvasParamMap.put("asyncRender", false);
            canvasParamMap.put("isOffscreen", false);
            // 画布的宽度
            canvasParamMap.put("canvasWidth", logicWidth);
            // 画布的高度
            canvasParamMap.put("canvasHeight", logicHeight);
            // 画布id前缀
            canvasParamMap.put("canvasIdPrefix", "0");
            canvasParamMap.put("notifySurfaceUpdate", false);
            // 设备的显示密度
            canvasParamMap.put("devicePixelRatio", CanvasUtil.queryDeviceDensity(context));
            // 渲染的图形
            canvasParamMap.put("renderScene", "cube");

            // 保留后台缓冲区，默认为false
            canvasParamMap.put("preserveBackBuffer", getCanvasFeatureConfig("tiny_native_canvas_perservebackbuffer", false, DEFAULT_APP_ID));
            // 抗锯齿，默认为true
            canvasParamMap.put("enableMsaa", getCanvasFeatureConfig("native_canvas_msaa", true, DEFAULT_APP_ID));
            // 使用自定义textureView更新纹理，默认为false
            canvasParamMap.put("enableTextureViewCanvasUpdate", getCanvasFeatureConfig("tiny_nativeCanvasCustomTextureviewUpdate", false, DEFAULT_APP_ID));
            // 更新layer后，invalidate以更新画面，默认为true
            canvasParamMap.put("postInvalidateAfterLayerUpdate", getCanvasFeatureConfig("tiny_nativeCanvasPostUpdateUc", true, DEFAULT_APP_ID));
            // 同步vSync，默认为true
            canvasParamMap.put("syncCanvasFameVsync", getCanvasFeatureConfig("native_canvas_sync_canvas_frame_vsync", true, DEFAULT_APP_ID));
            // 是否开启gameMode互娱模式，默认为false
            canvasParamMap.put("gameMode", getCanvasFeatureConfig("tiny_nativeCanvasGameMode", false, DEFAULT_APP_ID));
            canvasParamMap.put("enableCanvasReuse", false);
            // 关闭空闲驱逐功能 (隔离层)
            canvasParamMap.put("autoDestroyIsolate", false);
            // Instruction replay is the one flag read straight from CanvasConfigService rather
            // than through getCanvasFeatureConfig.
            canvasParamMap.put("instructionReplay", CanvasConfigService.enableInstructionReplay(DEFAULT_APP_ID));

            // The element is kept in a field because drawing, image preloading, the validity check
            // and onDestroy all work through it.
            mCanvasElement = new CanvasElement(context, canvasParamMap);

            // 监听生命周期
            initCanvasListener(mCanvasElement);

            // 创建并向容器添加screen画布view
            mCanvasView = createOnScreenCanvasView(context, wrapViewFL, mCanvasElement);

            // 监听touch等相关事件
            initTouchListener(context, attrsData.get("events") instanceof Map ? (Map<String, Object>) attrsData.get("events") : null);

            // The debug view is created only in debug builds with dev mode or config enabled;
            // onCanvasInit attaches it to the wrapper later.
            if (shouldShowDebugTip()) {
                // 是否展示帧率等信息
                mCanvasDebugView = new CanvasDebugView(context, mStartMillSecond);
            }
        }
        return wrapViewFL;
    }

    /**
     * Does nothing when the card declared no events, which leaves the view without a touch
     * listener. The gesture detector sits on top of the raw listener, so taps and long presses are
     * reported in addition to the start, move and end stream.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener(Context context, Map<String, Object> events) {
        if (events == null) return;

        if (events.containsKey(EVENT_TAP) || events.containsKey(EVENT_LONG_TAP)) {
            mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Fires on the finger-up of a single tap, after the raw listener has already
                    // handled touch-end for the same event.
                    sendTouchEventToJS(EVENT_TAP, events, e);
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    sendTouchEventToJS(EVENT_LONG_TAP, events, e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });
        }

        mCanvasView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The masked action makes a second finger's down and up count as start and end;
                // the coordinates still come from getX and getY, which read the first pointer
                // index.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        sendTouchEventToJS(EVENT_TOUCH_START, events, event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sendTouchEventToJS(EVENT_TOUCH_MOVE, events, event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        sendTouchEventToJS(EVENT_TOUCH_CANCEL, events, event);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        sendTouchEventToJS(EVENT_TOUCH_END, events, event);
                        break;
                    default:
                        break;
                }

                // Returning true claims the whole gesture for the canvas view. With a detector its
                // result decides, and because its onDown returns true, ACTION_DOWN is still
                // claimed.
                return mGestureDetector != null ? mGestureDetector.onTouchEvent(event) : true;
            }
        });
    }

    /**
     * Every raw action reaches here, but only event names the card listed are sent. Coordinates
     * are divided by the scaling factors; for example, y 400 with a height factor of 2.0 becomes
     * 200.0. The map goes to sendEventToJS with a null third argument.
     */
    private void sendTouchEventToJS(String evName, Map<String, Object> events, MotionEvent e) {
        if (events.containsKey(evName)) {
            // 切换成画布默认长宽之后的坐标
            Map<String, Object> transformEventMap = new HashMap<>();
            transformEventMap.put("x", e.getX() / mWidthScaling);
            transformEventMap.put("y", e.getY() / mHeightScaling);
            sendEventToJS(evName, transformEventMap, null);
        }
    }

    /**
     * Joins the three fixed constants with commas, giving "cardAppId,cardPagePath,cardCanvasId",
     * so every card gets the same biz id.
     */
    private String buildCanvasBizId() {
        String[] elements = new String[]{
                DEFAULT_APP_ID,
                DEFAULT_PAGE_PATH,
                DEFAULT_CANVAS_ID,
        };
        return TextUtils.join(",", elements);
    }

    /**
     * create the canvas extra info string
     */
    private String createCanvasExtraInfo(String canvasBizId, float width,
                                         float height) {
        // Width and height arrive as floats, so 375 is written as "375.0". Returns "" after
        // logging a warning when JSON serialization throws.
        String canvasExtraInfo = "";
        try {
            Map<String, String> canvasExtraInfoMap = new HashMap<>();
            canvasExtraInfoMap.put("appId", DEFAULT_APP_ID);
            canvasExtraInfoMap.put("canvasBizType", "tinycanvas");
            canvasExtraInfoMap.put("canvasBizId", canvasBizId);
            canvasExtraInfoMap.put("width", String.valueOf(width));
            canvasExtraInfoMap.put("height", String.valueOf(height));
            canvasExtraInfoMap.put("pagePath", DEFAULT_PAGE_PATH);
            canvasExtraInfoMap.put("canvasDomId", DEFAULT_CANVAS_ID);
            canvasExtraInfo = JSONObject.toJSONString(canvasExtraInfoMap);
        } catch (Exception e) {
            TinyLogUtils.w("AntCanvas:Tiny", e);
        }
        return canvasExtraInfo;
    }

    /**
     * Asks the config service for the feature by key, then asks whether it is enabled for appId; a
     * null item falls back to defaultEnable.
     */
    private boolean getCanvasFeatureConfig(String key, boolean defaultEnable, String appId) {
        CanvasFeatureConfigItem canvasFeatureConfigItem = CanvasConfigService.parseFeatureConfig(key, defaultEnable);
        return (canvasFeatureConfigItem != null) ? canvasFeatureConfigItem.isEnabled(appId) : defaultEnable;
    }

    /**
     * create the visible canvas view
     */
    private CanvasTextureView createOnScreenCanvasView(Context pContext, ViewGroup pContainerView,
                                                       CanvasElement pICanvas) {
        // Creates the texture view, binds it to the element, then places it in the wrapper as its
        // only child.
        CanvasTextureView canvasView = new CanvasTextureView(pContext);
        canvasView.setCanvas(pICanvas);
        wrapChildView(pContainerView, canvasView);
        return canvasView;
    }

    /**
     * wrap the canvas view
     */
    private void wrapChildView(ViewGroup pContainerView, View pCanvasView) {
        // MATCH_PARENT makes the canvas view fill the wrapper, whose pixel size was set in
        // createWidgetView.
        ViewGroup.LayoutParams canvasLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Clearing first keeps the canvas view as the wrapper's sole child even if the container
        // already held views.
        pContainerView.removeAllViews();
        pContainerView.addView(pCanvasView, canvasLayoutParam);
    }

    @Override
    public void modifyData(Map<String, Object> modifyData) {

    }

    /**
     * Reports the canvas view's current laid-out size and ignores all arguments; before layout,
     * before createWidgetView or after onDestroy the result is 0 by 0.
     */
    @Override
    public CSSize sizeOfWidgetView(Map<String, String> measureConfig, Map<String, Object> attrs, Map<String, Object> ext, int androidDeviceWidth, int androidDeviceHeight) {
        CSSize size = new CSSize(0, 0);
        if (mCanvasView != null) {
            size.width = mCanvasView.getWidth();
            size.height = mCanvasView.getHeight();
        }
        return size;
    }

    /**
     * Only "draw" and "preloadCanvasImage" reach a handler. The whole call is dropped, without
     * invoking the callback, when the view is missing or the element reports itself invalid.
     */
    @Override
    public void invokeMethod(String method, Object params, CSCallback callback) {
        if (mCanvasView != null && mCanvasElement.isValid()) {
            switch (method) {
                case "draw":
                    drawCommands(params, callback);
                    break;
                case "getImageData":
                    break;
                case "putImageData":
                    break;
                case "preloadCanvasImage":
                    preloadCanvasImage(params, callback);
                    break;
                case "loadImage":
                    break;
                case "toDataURL":
                    break;
                case "toTempFilePath":
                    break;
                case "measureText":
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * params must be a fastjson JSONObject carrying the command string; clear and swap default to
     * true when absent. The callback, if present, receives null right after drawCommands returns.
     */
    private void drawCommands(Object params, CSCallback callback) {
        // Moves the canvas view above any other child of the wrapper before drawing.
        mCanvasView.bringToFront();
        Boolean clear = ((JSONObject) params).getBoolean("clear");
        Boolean swap = ((JSONObject) params).getBoolean("swap");

        mCanvasElement.drawCommands(
                ((JSONObject) params).getString("command"),
                clear == null ? true : clear,
                swap == null ? true : swap
        );
        if (callback != null) {
            callback.callback(null);
        }
    }

    /**
     * Blank and null URLs are dropped, and the rest go to the shared batch loader under the
     * element's isolate id. The callback receives a JSONObject with the converted results under
     * "data" when loading completes. For example, ["a.png", "", null] loads only "a.png", and if
     * every entry is blank the loader is still called with an empty list. With a missing or empty
     * urls array, the callback gets a plain map whose data is an empty string, at once.
     */
    private void preloadCanvasImage(Object params, final CSCallback callback) {
        JSONArray urlsJA = ((JSONObject)params).getJSONArray("urls");
        if (urlsJA != null && urlsJA.size() > 0) {
            // 处理图片url
            List<String> urls = new ArrayList<>();
            for (int i = 0; i < urlsJA.size(); i++) {
                String url = urlsJA.getString(i);
                if (!TextUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }

            // 批量预加载图片
            TinyImageBatchLoadParams loadParams = new TinyImageBatchLoadParams(mCanvasElement.getCanvasIsolate().getId(),
                    urls, new HashMap<>());
            TinyCanvasIsolateManager.getInstance().getBatchImageLoader().batchLoadImage(loadParams,
                    new BatchImageLoader.ImageBatchLoadCallback() {
                        @Override
                        public void onLoadComplete(List<TinyImageLoadResult> resultList) {
                            JSONObject resultJO = new JSONObject();
                            JSONArray dataJA = imageLoadResultToJsBridgeList(resultList);
                            resultJO.put("data", dataJA);
                            if (callback != null) {
                                callback.callback(resultJO);
                            }
                        }
                    });
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("data", "");
            if (callback != null) {
                callback.callback(result);
            }
        }
    }

    /**
     * Converts each load result into an object holding id, width, height, and the loaded path as
     * url, in the loader's order; an empty list yields an empty array.
     */
    private JSONArray imageLoadResultToJsBridgeList(List<TinyImageLoadResult> resultList) {
        JSONArray dataJA = new JSONArray();
        for (int i = 0; i < resultList.size(); i++) {
            TinyImageLoadResult loadResult = resultList.get(i);
            JSONObject singleJO = new JSONObject();
            singleJO.put("id", loadResult.id);
            singleJO.put("width", loadResult.width);
            singleJO.put("height", loadResult.height);
            String url = loadResult.path;
            singleJO.put("url", url);
            dataJA.add(singleJO);
        }
        return dataJA;
    }

    /**
     * Only two callbacks act: init attaches the debug view, and each frame update refreshes its
     * frame rate. Both return early when no debug view was created.
     */
    private void initCanvasListener(CanvasElement pICanvas) {
        pICanvas.addLifeCycleListener(new CanvasSimpleLifeCycleListener() {
            @Override
            public void onSurfaceCreated(Surface surface, int width, int height) {
            }

            @Override
            public void onSurfaceDestroyed(Surface surface) {
            }

            @Override
            public void onCanvasInit(CanvasCommonResult canvasCommonResult) {
                if (getWidgetView() == null || mCanvasDebugView == null) {
                    return;
                }

                // 展示帧率等信息
                FrameLayout frameLayout = getWidgetView();
                // post defers adding the debug view to the wrapper's message queue rather than
                // adding it inside the callback; getWidgetView is called again when the task runs.
                frameLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mCanvasDebugView.addDebugView(getWidgetView(), DEFAULT_APP_ID);
                    }
                });
            }

            @Override
            public void onCanvasDestroyed(CanvasCommonResult canvasCommonResult) {
            }

            @Override
            public void onCanvasFirstScreen(CanvasCommonResult canvasCommonResult) {
            }

            @Override
            public void onCanvasFrameUpdate(CanvasCommonResult canvasCommonResult) {
                if (mCanvasDebugView != null) {
                    mCanvasDebugView.updateFpsInfo();
                }
            }
        });
    }

    @Override
    public void onAppear(org.json.JSONObject param) {

    }

    @Override
    public void onDisappear(org.json.JSONObject param) {

    }

    @Override
    public void onForeground(org.json.JSONObject param) {
    }

    @Override
    public void onBackground(org.json.JSONObject param) {

    }

    /**
     * Detaches the touch listener, destroys the element once and clears both fields, so later
     * invokeMethod calls do nothing and sizeOfWidgetView reports zero.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDestroy() {
        if (mCanvasView != null) {
            // Removing the listener releases the anonymous listener that holds the events map and
            // the gesture detector.
            mCanvasView.setOnTouchListener(null);
        }
        // The element is missing when onDestroy runs twice or the widget was a passed-in successor.
        if (mCanvasElement != null) {
            mCanvasElement.destroy();
            mCanvasElement = null;
        }
        mCanvasView = null;
    }

    /**
     * Applies only in debug builds: the debug view is shown when the
     * "native_canvas_dev_mode_setting" preference is "1" (default "0") or when the config service
     * requests it for the app id.
     */
    private boolean shouldShowDebugTip() {
        boolean result = false;
        if (H5Utils.isDebug()) {
            String canvasDevMode = PreferenceManager.getDefaultSharedPreferences(H5Utils.getContext())
                    .getString("native_canvas_dev_mode_setting", "0");

            result = "1".equals(canvasDevMode) || CanvasConfigService.shouldShowDebugView(DEFAULT_APP_ID);
        }
        return result;
    }
}
