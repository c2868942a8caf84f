/*
 * Hosts a native canvas inside a card widget. createWidgetView builds a FrameLayout holding a
 * CanvasTextureView bound to a CanvasElement, configured from the widget map's "attrs" and "ext"
 * entries and from feature config. Script-side calls arrive through invokeMethod, which forwards
 * drawing command strings to the element and batch-loads images through the isolate manager's
 * loader. Events flow the other way: surface creation produces a one-time "on-ready" event, and
 * touches on the canvas view become touch, tap and long-tap events, scaled from view pixels to the
 * tag's canvas size and sent through mySendEventToJS with the stored widget map. The scaling
 * factors, the element and the view are set in createWidgetView and read by later calls until
 * onDestroy destroys the element and clears the references.
 */
package com.alipay.mobile.canvas.cardimpl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.PreferenceManager;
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
import com.alipay.antgraphic.thread.CanvasUIThreadWrap;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.antcardsdk.CommonUtil;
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
import java.util.concurrent.atomic.AtomicBoolean;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CSCanvasTextureViewControlImpl extends CSWidgetControl<FrameLayout> {
    /**
     * When this static redirect is non-null, each method first hands its arguments to PatchProxy
     * along with its own index string. If the returned result reports isSupported, that result is
     * returned and the method body is skipped. When the redirect is null, the bodies run as
     * written. Each nested listener class has its own field of the same name, used the same way.
     */
    public static ChangeQuickRedirect patchRedirect;
    /**
     * These names are looked up as keys in the widget map's "events" entry. Touch and tap events
     * are sent only when their key is present there, while the ready event is sent without that
     * check.
     */
    private static final String EVENT_CANVAS_READY = "on-ready";
    private static final String EVENT_TOUCH_START = "on-touchstart";
    private static final String EVENT_TOUCH_MOVE = "on-touchmove";
    private static final String EVENT_TOUCH_END = "on-touchend";
    private static final String EVENT_TAP = "on-tap";
    private static final String EVENT_LONG_TAP = "on-longtap";
    private static final String EVENT_TOUCH_CANCEL = "on-touchcancel";

    /**
     * Fixed identifiers used wherever the canvas needs an app, page or canvas id.
     * DEFAULT_SESSION_ID is used only when ext.viewId is absent.
     */
    private static final String DEFAULT_APP_ID = "cardAppId";
    private static final String DEFAULT_SESSION_ID = "cardSessionId";
    private static final String DEFAULT_PAGE_PATH = "cardPagePath";
    private static final String DEFAULT_CANVAS_ID = "cardCanvasId";

    /**
     * Created in createWidgetView together with mCanvasView, and nulled together with it in
     * onDestroy. Because the two are set and cleared as a pair, the element is non-null whenever
     * the view is.
     */
    private CanvasElement mCanvasElement;
    /**
     * Starts false and is set by the first surface creation, so this instance sends "on-ready" at
     * most once.
     */
    private AtomicBoolean isCanvasReady = new AtomicBoolean(false);
    /**
     * Replaced on every createWidgetView call, including the recycled-view path, and passed to
     * CommonUtil.sendWidgetEvent for every outgoing event.
     */
    private Map<String, Object> myWidgetMap;
    /**
     * Captured when the instance is constructed and handed to the debug view as its start time.
     */
    private long mStartMillSecond = System.currentTimeMillis();
    private CanvasDebugView mCanvasDebugView;
    /**
     * View size divided by the tag's canvas size. sendTouchEventToJS divides raw touch coordinates
     * by these values to convert them into canvas units.
     */
    private float mWidthScaling, mHeightScaling;
    /**
     * Created only when the events map holds a tap or long-tap key. When it is null, onTouch
     * returns true on its own.
     */
    private GestureDetector mGestureDetector;
    private CanvasTextureView mCanvasView;

    public CSCanvasTextureViewControlImpl(Context context) {
        super(context);
    }

    /**
     * If a recycled view is given, it is returned unchanged and only myWidgetMap is updated.
     * Otherwise a frame of viewWidth x viewHeight is built, the canvas size and scaling are
     * derived, the canvas is booted, and the element, texture view, touch wiring and optional
     * debug view are created. recycleView must be a FrameLayout or null, since the cast throws for
     * any other view type.
     */
    @Override
    public FrameLayout createWidgetView(final Context context, Map<String, Object> myWidgetMap, View recycleView, int viewWidth, int viewHeight) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, myWidgetMap, recycleView, viewWidth, viewHeight,
                    Context.class, Map.class, View.class, int.class, int.class, FrameLayout.class}, this, patchRedirect, "10");
            if (proxyResult.isSupported) {
                return (FrameLayout) proxyResult.result;
            }
        }

        this.myWidgetMap = myWidgetMap;
        // A non-null recycled frame skips the whole block below, so the element, view, scaling and
        // listeners stay as this instance already had them.
        FrameLayout rootFrame = (FrameLayout) recycleView;
        if (rootFrame == null) {
            rootFrame = new FrameLayout(context);
            rootFrame.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
            rootFrame.getLayoutParams().width = viewWidth;
            rootFrame.getLayoutParams().height = viewHeight;

            Map<String, Object> extMap = null;
            // instanceof is false for a missing or null entry, so extMap stays null and the
            // defaults below apply. The same holds for attrs and events.
            if (myWidgetMap.get("ext") instanceof Map) {
                extMap = (Map<String, Object>) myWidgetMap.get("ext");
            }

            Map<String, Object> attrsMap = null;
            if (myWidgetMap.get("attrs") instanceof Map) {
                attrsMap = (Map<String, Object>) myWidgetMap.get("attrs");
            }

            // 标签上固定的画布宽高
            int tagCanvasWidth = (attrsMap != null && attrsMap.get("width") != null) ? (Integer.parseInt((String) attrsMap.get("width"))) : viewWidth;
            // Each tag dimension is the "attrs" width or height parsed with Integer.parseInt, so
            // the value must be a String holding an integer. When attrs or the key is absent, the
            // view dimension is used, which gives a scaling of exactly 1.
            int tagCanvasHeight = (attrsMap != null && attrsMap.get("height") != null) ? (Integer.parseInt((String) attrsMap.get("height"))) : viewHeight;
            // Example: viewWidth 300 with attrs width "150" gives 300 * 1.0 / 150 = 2.0, so a
            // touch at view x 100 is reported as x 50. Multiplying by 1.0 makes the division
            // floating-point before the cast to float.
            mWidthScaling = (float) (viewWidth * 1.0 / tagCanvasWidth);
            mHeightScaling = (float) (viewHeight * 1.0 / tagCanvasHeight);

            // Runs on every fresh build with the fixed app id, ahead of the config lookups and
            // element creation below.
            CanvasBooter.initIfNot(DEFAULT_APP_ID);
            String bizId = this.buildCanvasBizId();
            // The int tag sizes are widened to float by the createCanvasExtraInfo signature, so a
            // width of 150 is written into the JSON as "150.0".
            String canvasExtraInfo = this.createCanvasExtraInfo(bizId, tagCanvasWidth, tagCanvasHeight);
            // When present, ext.viewId must be a String. It becomes the CanvasIsolate's session
            // id, so cards without a viewId all use the same DEFAULT_SESSION_ID.
            String canvasSessionId = (extMap != null && extMap.get("viewId") != null) ? (String) extMap.get("viewId") : DEFAULT_SESSION_ID;

            Map<String, Object> optionsMap = new HashMap();

            // The backend name comes from attrs.canvasBackend and defaults to "gcanvas". It is
            // passed with the session id into the isolate stored under "canvas_isolate".
            String canvasBackend = (attrsMap != null && attrsMap.get("canvasBackend") != null) ? (String) attrsMap.get("canvasBackend") : "gcanvas";

            CanvasIsolate canvasIsolate = new CanvasIsolate(canvasSessionId, canvasBackend);
            optionsMap.put("canvasBizType", "tinycanvas");
            optionsMap.put("canvasBizId", bizId);
            optionsMap.put("canvas_isolate", canvasIsolate);
            optionsMap.put("canvasId", DEFAULT_CANVAS_ID);
            optionsMap.put("extraInfo", canvasExtraInfo);
            optionsMap.put("asyncRender", false);
            optionsMap.put("isOffscreen", false);
            optionsMap.put("canvasWidth", tagCanvasWidth);
            optionsMap.put("canvasHeight", tagCanvasHeight);
            optionsMap.put("canvasIdPrefix", "0");
            optionsMap.put("notifySurfaceUpdate", false);
            optionsMap.put("devicePixelRatio", CanvasUtil.queryDeviceDensity(context));
            optionsMap.put("renderScene", "cube");
            // Each feature switch comes from getCanvasFeatureConfig, which falls back to the
            // literal default given here when no config item exists for the key.
            optionsMap.put("postInvalidateAfterLayerUpdate",
                    getCanvasFeatureConfig("tiny_nativeCanvasPostUpdateUc", true, DEFAULT_APP_ID));

            optionsMap.put("preserveBackBuffer",
                    getCanvasFeatureConfig("tiny_native_canvas_perservebackbuffer", false, DEFAULT_APP_ID));
            optionsMap.put("enableMsaa",
                    getCanvasFeatureConfig("native_canvas_msaa", true, DEFAULT_APP_ID));
            optionsMap.put("enableTextureViewCanvasUpdate",
                    getCanvasFeatureConfig("tiny_nativeCanvasCustomTextureviewUpdate", false, DEFAULT_APP_ID));
            optionsMap.put("syncCanvasFameVsync",
                    getCanvasFeatureConfig("native_canvas_sync_canvas_frame_vsync", true, DEFAULT_APP_ID));
            optionsMap.put("gameMode",
                    getCanvasFeatureConfig("tiny_nativeCanvasGameMode", false, DEFAULT_APP_ID));

            // Reuse and automatic isolate teardown are set to false for this canvas. Instruction
            // replay follows the config service for the fixed app id.
            optionsMap.put("enableCanvasReuse", false);
            optionsMap.put("autoDestroyIsolate", false);
            optionsMap.put("instructionReplay", CanvasConfigService.enableInstructionReplay(DEFAULT_APP_ID));

            // Order matters here. The UI thread wrap and the lifecycle listener are attached
            // before the texture view is bound to the element. The view must exist before
            // initTouchListener runs, because that method sets the view's touch listener.
            this.mCanvasElement = new CanvasElement(context, optionsMap);
            this.mCanvasElement.setThreadWrap(new CanvasUIThreadWrap());
            this.initCanvasListener(this.mCanvasElement);
            // This is the only assignment that makes mCanvasView non-null. invokeMethod and
            // sizeOfWidgetView test it before doing any work.
            mCanvasView = this.createOnScreenCanvasView(context, rootFrame, this.mCanvasElement);


            Map<String, Object> events = null;
            if (myWidgetMap.get("events") instanceof Map) {
                events = ((Map) myWidgetMap.get("events"));
            }
            // With a null events map, all touch wiring is skipped and the canvas view gets no
            // touch listener.
            this.initTouchListener(context, events);

            // The debug view is created only here. onCanvasInit later attaches it, and
            // onCanvasFrameUpdate refreshes it.
            if (shouldShowDebugTip()) {
                mCanvasDebugView = new CanvasDebugView(context, mStartMillSecond);
            }
        }
        return rootFrame;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener(final Context context, final Map<String, Object> events) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{
                    context, events, Context.class, Map.class, void.class}, this, patchRedirect, "16");
            if (proxyResult.isSupported) {
                return;
            }
        }

        if (events != null) {
            if (events.containsKey(EVENT_TAP) || events.containsKey(EVENT_LONG_TAP)) {
                mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                    public static ChangeQuickRedirect patchRedirect;

                    @Override
                    public boolean onDown(MotionEvent e) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(e, this, patchRedirect, "1", MotionEvent.class, boolean.class);
                            if (proxyResult.isSupported) {
                                return (boolean) proxyResult.result;
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{e1, e2, velocityX, velocityY,
                                    MotionEvent.class, MotionEvent.class, float.class, float.class, boolean.class}, this, patchRedirect, "2");
                            if (proxyResult.isSupported) {
                                return (boolean) proxyResult.result;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(e, this, patchRedirect, "3", MotionEvent.class, void.class);
                            if (proxyResult.isSupported) {
                                return;
                            }
                        }
                        sendTouchEventToJS(EVENT_LONG_TAP, events, e);
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{e1, e2, distanceX, distanceY,
                                    MotionEvent.class, MotionEvent.class, float.class, float.class, boolean.class}, this, patchRedirect, "4");
                            if (proxyResult.isSupported) {
                                return (boolean) proxyResult.result;
                            }
                        }
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                        if (patchRedirect != null) {
                            PatchProxy.proxy(e, this, patchRedirect, "5", MotionEvent.class, void.class);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(e, this, patchRedirect, "6", MotionEvent.class, boolean.class);
                            if (proxyResult.isSupported) {
                                return (boolean) proxyResult.result;
                            }
                        }
                        sendTouchEventToJS(EVENT_TAP, events, e);
                        return false;
                    }
                });

            }

            // Installed whenever events is non-null, even if it contains no touch keys.
            // sendTouchEventToJS then drops any name that is not in the map.
            mCanvasView.setOnTouchListener(new View.OnTouchListener() {
                public static ChangeQuickRedirect patchRedirect;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (patchRedirect != null) {
                        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event,
                                View.class, MotionEvent.class, boolean.class}, this, patchRedirect, "3");
                        if (proxyResult.isSupported) {
                            return (boolean) proxyResult.result;
                        }
                    }

                    // getActionMasked strips the pointer-index bits. A second finger's down or up
                    // then matches ACTION_POINTER_DOWN or ACTION_POINTER_UP and is reported as
                    // touchstart or touchend, like the first finger.
                    int action = event.getActionMasked();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            sendTouchEventToJS(EVENT_TOUCH_START, events, event);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            sendTouchEventToJS(EVENT_TOUCH_END, events, event);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            sendTouchEventToJS(EVENT_TOUCH_MOVE, events, event);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            sendTouchEventToJS(EVENT_TOUCH_CANCEL, events, event);
                            break;
                    }

                    // The detector sees every action after its touch event has been sent, so a tap
                    // produces on-touchend followed by on-tap.
                    if (mGestureDetector != null) {
                        return mGestureDetector.onTouchEvent(event);
                    }

                    // With no detector, every event is consumed, so the view keeps receiving the
                    // whole gesture.
                    return true;
                }
            });
        }
    }

    /**
     * Requires events to be non-null, which holds for both callers since they only exist when it
     * is. getX and getY read pointer index 0, relative to the view, so multi-touch events report
     * the first pointer's position, divided by the scaling factors.
     */
    private void sendTouchEventToJS(String eventName, Map<String, Object> events, MotionEvent event) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{eventName, events, event,
                    String.class, Map.class, MotionEvent.class, void.class}, this, patchRedirect, "26");
            if (proxyResult.isSupported) {
                return;
            }
        }

        // A name that is not a key of the events map is dropped before any params are built.
        if (events.containsKey(eventName)) {
            Map<String, Object> params = new HashMap<>();

            // 必须对触摸事件的 x 与 y 进行缩放来消除偏移。
            params.put("x", event.getX() / mWidthScaling);
            params.put("y", event.getY() / mHeightScaling);

            mySendEventToJS(eventName, params);
        }
    }

    /**
     * Always returns "cardAppId,cardPagePath,cardCanvasId", the three fixed ids joined by commas,
     * so every instance gets the same biz id.
     */
    private String buildCanvasBizId() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "6", String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return TextUtils.join(",", new String[]{DEFAULT_APP_ID, DEFAULT_PAGE_PATH, DEFAULT_CANVAS_ID});
    }

    /**
     * Serializes the fixed ids, biz id and tag size to a JSON string. If serialization throws, the
     * exception is logged as a warning and an empty string is returned in its place.
     */
    private String createCanvasExtraInfo(String bizId, float tagCanvasWidth, float tagCanvasHeight) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bizId, tagCanvasWidth, tagCanvasHeight,
                    String.class, float.class, float.class, String.class}, this, patchRedirect, "7");
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        String extraInfo = "";
        try {
            Map<String, Object> extraMap = new HashMap<>();
            extraMap.put("appId", DEFAULT_APP_ID);
            extraMap.put("canvasBizType", "tinycanvas");
            extraMap.put("canvasBizId", bizId);
            extraMap.put("width", tagCanvasWidth + "");
            extraMap.put("height", tagCanvasHeight + "");
            extraMap.put("pagePath", DEFAULT_PAGE_PATH);
            extraMap.put("canvasDomId", DEFAULT_CANVAS_ID);
            // The source is a HashMap, so the key order in the JSON output is not fixed.
            extraInfo = JSONObject.toJSONString(extraMap);
        } catch (Exception e) {
            TinyLogUtils.w("AntCanvas:Tiny", e);
        }
        return extraInfo;

    }

    /**
     * Example: "native_canvas_msaa" with default true yields true when parseFeatureConfig returns
     * null. When an item exists, its isEnabled result for appId decides instead of the default.
     */
    private boolean getCanvasFeatureConfig(String configKey, boolean defaultValue, String appId) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{configKey, defaultValue, appId,
                    String.class, boolean.class, String.class, boolean.class}, this, patchRedirect, "13");
            if (proxyResult.isSupported) {
                return (boolean) proxyResult.result;
            }
        }
        CanvasFeatureConfigItem item = CanvasConfigService.parseFeatureConfig(configKey, defaultValue);
        return ((item != null) ? item.isEnabled(appId) : defaultValue);
    }

    /**
     * Binds a new texture view to the element and makes it the container's only child through
     * wrapChildView. The returned view is the one that later receives the touch listener.
     */
    private CanvasTextureView createOnScreenCanvasView(Context context, ViewGroup rootContainer, CanvasElement canvasElement) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, rootContainer, canvasElement,
                    Context.class, ViewGroup.class, CanvasElement.class, CanvasTextureView.class}, this, patchRedirect, "8");
            if (proxyResult.isSupported) {
                return (CanvasTextureView) proxyResult.result;
            }
        }
        CanvasTextureView canvasView = new CanvasTextureView(context);
        canvasView.setCanvas(canvasElement);
        this.wrapChildView(rootContainer, canvasView);
        return canvasView;
    }

    private void wrapChildView(ViewGroup targetContainer, View targetChild) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{targetContainer, targetChild,
                    ViewGroup.class, View.class, void.class}, this, patchRedirect, "29");
            if (proxyResult.isSupported) {
                return;
            }
        }

        // The canvas fills the frame in both directions.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // removeAllViews runs first, so the frame ends up holding only the canvas view, whatever
        // it contained before.
        targetContainer.removeAllViews();
        targetContainer.addView(targetChild, layoutParams);
    }

    /**
     * Ignores all of its arguments and reports the canvas view's current laid-out size. The result
     * is 0 x 0 when no canvas view was built, after onDestroy, or before the view has been laid
     * out.
     */
    @Override
    public CSSize sizeOfWidgetView(Map<String, String> staticData, Map<String, Object> renderData, Map<String, Object> size, int defaultWidth, int defaultHeight) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{
                    staticData, renderData, size, defaultWidth, defaultHeight,
                    Map.class, Map.class, Map.class, int.class, int.class, CSSize.class}, this, patchRedirect,
                    "28");
            if (proxyResult.isSupported) {
                return (CSSize) proxyResult.result;
            }
        }
        CSSize csSize = new CSSize(0, 0);
        if (mCanvasView != null) {
            csSize.width = mCanvasView.getWidth();
            csSize.height = mCanvasView.getHeight();
        }
        return csSize;
    }

    /**
     * Returns silently, without invoking the callback, when no canvas view exists (never built, or
     * cleared by onDestroy) or when the element reports itself invalid. Dispatch is by exact
     * method name.
     */
    @Override
    public void invokeMethod(String methodName, Object params, CSCallback callback) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{
                    methodName, params, callback, String.class, Object.class, CSCallback.class, void.class}, this, patchRedirect, "17");
            if (proxyResult.isSupported) {
                return;
            }
        }

        if (mCanvasView == null) {
            return;
        }

        if (!mCanvasElement.isValid()) {
            return;
        }

        switch (methodName) {
            case "draw":
                this.drawCommands(params, callback);
                break;
            case "preloadCanvasImage":
                this.preloadCanvasImage(params, callback);
                break;
            case "measureText":
                break;
            case "loadImage":
                break;
            case "toDataURL":
                break;
            case "toTempFilePath":
                break;
            case "getImageData":
                break;
            case "putImageData":
                break;
        }
    }

    /**
     * Expects params to be a fastjson JSONObject with a "command" string and optional "clear" and
     * "swap" booleans, each defaulting to true when absent. Example: {"command":...,
     * "clear":false} draws with clear false and swap true.
     */
    private void drawCommands(Object params, CSCallback callback) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{params, callback,
                    Object.class, CSCallback.class, void.class}, this, patchRedirect, "12");
            if (proxyResult.isSupported) {
                return;
            }
        }

        // The canvas view is raised within its parent on every draw call, before the commands are
        // submitted.
        mCanvasView.bringToFront();
        Boolean clear = ((JSONObject) params).getBoolean("clear");
        Boolean swap = ((JSONObject) params).getBoolean("swap");

        mCanvasElement.drawCommands(((JSONObject) params).getString("command"), clear == null ? true : clear.booleanValue(), swap == null ? true : swap.booleanValue());
        if (callback != null) {
            // The callback receives null as soon as drawCommands returns, so it signals only that
            // the call was made and carries no result.
            callback.callback(null);
        }
    }

    /**
     * Expects params to be a JSONObject with a "urls" array. A missing or empty array answers
     * immediately with {"data": ""}. Otherwise the remaining URLs are batch-loaded under the
     * element's isolate id, and the callback is invoked from onLoadComplete with the converted
     * list.
     */
    private void preloadCanvasImage(Object params, CSCallback callback) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{params, callback,
                    Object.class, CSCallback.class, void.class}, this, patchRedirect, "25");
            if (proxyResult.isSupported) {
                return;
            }
        }

        JSONArray urlList = ((JSONObject) params).getJSONArray("urls");
        if (urlList == null || urlList.size() <= 0) {
            Map<String, Object> returnValue = new HashMap<>();
            returnValue.put("data", "");
            if (callback != null) {
                callback.callback(returnValue);
            }
            return;
        }

        List<String> urlStrList = new ArrayList<>();
        for (int i = 0; i < urlList.size(); i++) {
            // TextUtils.isEmpty treats null and "" alike. Example: ["a.png", "", null] keeps only
            // "a.png".
            String urlItem = urlList.getString(i);
            if (!TextUtils.isEmpty(urlItem)) {
                urlStrList.add(urlItem);
            }
        }

        TinyImageBatchLoadParams batchLoadParams = new TinyImageBatchLoadParams(mCanvasElement.getCanvasIsolate()
                .getId(), urlStrList, new HashMap<>());

        TinyCanvasIsolateManager.getInstance().getBatchImageLoader().batchLoadImage(batchLoadParams, new
                BatchImageLoader.ImageBatchLoadCallback() {
                    public static ChangeQuickRedirect patchRedirect;

                    @Override
                    public void onLoadComplete(List<TinyImageLoadResult> list) {
                        if (patchRedirect != null) {
                            PatchProxyResult proxyResult = PatchProxy.proxy(list, this,
                                    patchRedirect, "1", List.class, void.class);
                            if (proxyResult.isSupported) {
                                return;
                            }
                        }
                        // The reply is a fastjson JSONObject, which is a Map, so it can be passed
                        // straight to CSCallback.callback.
                        JSONObject returnValue = new JSONObject();
                        returnValue.put("data", imageLoadResultToJsBridgeList(list));
                        if (callback != null) {
                            callback.callback(returnValue);
                        }
                    }
                });
    }


    /**
     * Maps each load result to {id, width, height, url}, taking url from the result's path field.
     * Order and count follow the input list.
     */
    private JSONArray imageLoadResultToJsBridgeList(List<TinyImageLoadResult> result) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(result, this, patchRedirect,
                    "14", List.class, JSONArray.class);
            if (proxyResult.isSupported) {
                return (JSONArray) proxyResult.result;
            }
        }
        JSONArray imageList = new JSONArray();
        for (int i = 0; i < result.size(); i++) {
            TinyImageLoadResult item = result.get(i);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", item.id);
            jsonObj.put("width", item.width);
            jsonObj.put("height", item.height);
            jsonObj.put("url", item.path);
            imageList.add(jsonObj);
        }
        return imageList;
    }

    private void initCanvasListener(CanvasElement canvasElement) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(canvasElement, this,
                    patchRedirect, "15", CanvasElement.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        // Frame updates refresh the debug view's FPS, init attaches the debug view, and surface
        // creation triggers the ready event. These tie the element's lifecycle to the events this
        // control sends.
        canvasElement.addLifeCycleListener(new CanvasSimpleLifeCycleListener() {
            public static ChangeQuickRedirect patchRedirect;

            @Override
            public void onCanvasDestroyed(CanvasCommonResult destroyResult) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(destroyResult, this,
                            patchRedirect, "1", CanvasCommonResult.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
            }

            @Override
            public void onCanvasFirstScreen(CanvasCommonResult pixelData) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(pixelData, this,
                            patchRedirect, "2", CanvasCommonResult.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
            }

            @Override
            public void onCanvasFrameUpdate(CanvasCommonResult pixelData) {
                if (patchRedirect != null) {
                    PatchProxyResult proffxyResult = PatchProxy.proxy(pixelData, this,
                            patchRedirect, "3", CanvasCommonResult.class, void.class);
                    if (proffxyResult.isSupported) {
                        return;
                    }
                }
                if (mCanvasDebugView != null) {
                    mCanvasDebugView.updateFpsInfo();
                }
            }

            @Override
            public void onCanvasInit(CanvasCommonResult initResult) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(initResult, this,
                            patchRedirect, "4", CanvasCommonResult.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
                if (getWidgetView() != null && mCanvasDebugView != null) {
                    // The attach is posted to the widget view's queue rather than done inline, so
                    // it runs on that view's thread after this callback returns. mCanvasDebugView
                    // exists only when shouldShowDebugTip returned true during creation.
                    getWidgetView().post(new Runnable() {
                        public static ChangeQuickRedirect patchRedirect;

                        @Override
                        public void run() {
                            if (patchRedirect != null) {
                                PatchProxyResult proxyResult = PatchProxy.proxy(this,
                                        patchRedirect, "3", void.class);
                                if (proxyResult.isSupported) {
                                    return;
                                }
                            }
                            mCanvasDebugView.addDebugView(getWidgetView(), "cardAppId");
                        }
                    });
                }
            }

            @Override
            public void onSurfaceCreated(Surface surface, int width, int height) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{surface, width, height,
                            Surface.class, int.class, int.class, void.class}, this, patchRedirect, "5");
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
                // The argument is only used by the proxy call; the ready event itself always
                // carries an empty map.
                dispatchCanvasReadyEvent(null);
            }

            @Override
            public void onSurfaceDestroyed(Surface destoryResult) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(destoryResult, this,
                            patchRedirect, "6", Surface.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
            }
        });
    }

    private void dispatchCanvasReadyEvent(CanvasCommonResult canvasInitResult) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(canvasInitResult, this, patchRedirect, "11", CanvasCommonResult.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }

        // Once the flag is true, any later onSurfaceCreated on this instance sends nothing.
        if (!isCanvasReady.get()) {
            isCanvasReady.set(true);
            // The log line includes this instance's toString, which tells multiple canvases apart.
            TinyLogUtils.i("AntCanvas:Tiny", this + ":dispatchCanvasReadyEvent onUI");
            mySendEventToJS(EVENT_CANVAS_READY, new HashMap<>());
        }
    }

    /**
     * Sends through CommonUtil.sendWidgetEvent together with this control and the stored widget
     * map. Both methods of the supplied callback have empty bodies apart from the proxy check, so
     * any reply is discarded.
     */
    private void mySendEventToJS(String eventName, Map<String, Object> params) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{
                    eventName, params, String.class, Map.class, void.class}, this, patchRedirect, "19");
            if (proxyResult.isSupported) {
                return;
            }
        }

        CSCallback sendEventCallback = new CSCallback() {
            public static ChangeQuickRedirect patchRedirect;

            @Override
            public void callback(Map<String, Object> data) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(data, this, patchRedirect, "1", Map.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
            }

            @Override
            public void callbackKeepAlive(Map<String, Object> data, boolean keepAlive) {
                if (patchRedirect != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{data, keepAlive,
                            Map.class, boolean.class, void.class}, this, patchRedirect, "2");
                    if (proxyResult.isSupported) {
                        return;
                    }
                }
            }
        };
        CommonUtil.sendWidgetEvent(this, myWidgetMap, eventName, params, sendEventCallback);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDestroy() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "22", void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }
        if (mCanvasView != null) {
            mCanvasView.setOnTouchListener(null);
        }
        if (mCanvasElement != null) {
            mCanvasElement.destroy();
        }
        mCanvasElement = null;
        mCanvasView = null;
    }

    /**
     * Non-debug builds always get false. In debug builds, the default shared preference
     * "native_canvas_dev_mode_setting" equal to "1" forces true, and a missing value reads as "0".
     * In all other cases the config service decides for "cardAppId".
     */
    private boolean shouldShowDebugTip() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "27", boolean.class);
            if (proxyResult.isSupported) {
                return (boolean) proxyResult.result;
            }
        }

        if (!H5Utils.isDebug()) {
            return false;
        }

        String key = "native_canvas_dev_mode_setting";

        String value = PreferenceManager.getDefaultSharedPreferences(H5Utils.getContext())
                .getString(key, "0");

        if ("1".equals(value)) {
            return true;
        }


        return CanvasConfigService.shouldShowDebugView("cardAppId");
    }


    @Override
    public void modifyData(Map<String, Object> data) {
        if (patchRedirect != null) {
            PatchProxy.proxy(data, this, patchRedirect, "18", Map.class, void.class);
        }
    }

    @Override
    public void onAppear(org.json.JSONObject data) {
        if (patchRedirect != null) {
            PatchProxy.proxy(data, this, patchRedirect, "20", org.json.JSONObject.class, void.class);
        }
    }

    @Override
    public void onBackground(org.json.JSONObject data) {
        if (patchRedirect != null) {
            PatchProxy.proxy(data, this, patchRedirect, "21", org.json.JSONObject.class, void.class);
        }
    }

    @Override
    public void onDisappear(org.json.JSONObject data) {
        if (patchRedirect != null) {
            PatchProxy.proxy(data, this, patchRedirect, "23", org.json.JSONObject.class, void.class);
        }
    }

    @Override
    public void onForeground(org.json.JSONObject data) {
        if (patchRedirect != null) {
            PatchProxy.proxy(data, this, patchRedirect, "24", org.json.JSONObject.class, void.class);
        }
    }
}
