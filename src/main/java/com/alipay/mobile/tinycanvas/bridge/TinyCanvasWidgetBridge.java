/*
 * Connects a tiny-app page's canvas messages to a native canvas element and sends each result back
 * to JS. createView hands the host a FrameLayout. The first updateCanvas builds the canvas
 * element, its backend and an on-screen texture view. The first canvas message (for Cube, the
 * first render) attaches a canvas thread shared per app session and, once the surface exists,
 * posts a 2d getContext to it. Messages are buffered under a lock until the canvas reports init,
 * then replayed in order; each API method posts a task that commits a CanvasCall to the backend,
 * whose callback replies through the JS channel. dispose unbinds touch events, disposes the
 * backend and detaches the thread, and most later work is skipped.
 */
package com.alipay.mobile.tinycanvas.bridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.EngineStack;
import com.alibaba.ariver.engine.api.RVEngine;
import com.alibaba.ariver.kernel.api.node.Node;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.CanvasSimpleEventListener;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.antgraphic.misc.CanvasOptions;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrap;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrapManager;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.TinyCanvasElement;
import com.alipay.mobile.tinycanvas.backend.BaseCanvasBackend;
import com.alipay.mobile.tinycanvas.backend.CanvasBackendParams;
import com.alipay.mobile.tinycanvas.backend.CanvasCall;
import com.alipay.mobile.tinycanvas.config.TinyCanvasFeature;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolate;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.BaseJsChannel;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.trace.CanvasTraceUtils;
import com.alipay.mobile.tinycanvas.trace.error.InitFailedEvent;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.trace.perform.PerformanceEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.view.TinyCanvasTextureView;
import com.alipay.mobile.tinycanvas.view.WebEventProducer;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidget;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidgetParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds per-widget render state that is read from the UI thread, the canvas thread and the canvas
 * element's callbacks, hence the volatile flags and the separate lock around the draw-call buffer.
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasWidgetBridge {
    /**
     * When this is non-null and PatchProxy reports a call as supported, each method that checks it
     * returns at once (with the proxy's result where it returns a value) and skips its body; the
     * bodies described below run only otherwise.
     */
    public static ChangeQuickRedirect instantRunRedirect;
    /**
     * Set by setTinyAppJsChannel and nulled by dispose; while null, sendResultToJs and
     * notifyGestureEvent drop their output without error.
     */
    private BaseJsChannel jsChannel;
    /**
     * Supplies the app id, page path, session id, page id and event client; set outright by
     * setTinyAppEnv, or filled by createView only while still null.
     */
    private TinyAppEnv tinyAppEnv;
    private Context context;
    /**
     * Created once by initCanvasBackendIfNot on the first successful render and never nulled here;
     * commitCanvasApi skips calls and traces an error while it is null.
     */
    volatile TinyCanvasBackendBridge canvasBackend;
    /**
     * Attached by createBridgeCanvasThreadIfNot under this bridge's token and set back to null by
     * detachCanvasThread; postToBridgeCanvasThread drops work while it is null.
     */
    volatile JavaCanvasThreadWrap javaCanvasThreadWrap;
    /**
     * Starts as a default instance from onCreate and is replaced by each accepted updateCanvas;
     * updateCanvas compares by reference, so passing the same object again changes nothing.
     */
    private TinyCanvasWidgetParams tinyCanvasWidgetParams;
    /**
     * Host-facing container: parent of the texture view, target of touch binding, and the view
     * whose background tracks the params.
     */
    private FrameLayout canvasWrapView;
    /**
     * Passed to the thread manager on both attach and detach, so it must stay fixed for the
     * bridge's life.
     */
    private String canvasRenderThreadToken;
    /**
     * Flipped to true only inside flushBufferedDrawCallListOnCanvasInit, under lock; from then on
     * handleCanvasDrawCall runs work directly instead of queueing it.
     */
    private volatile boolean hasCanvasGetContext;
    /**
     * Guarded by lock; holds CanvasMessageTask and ChangeCanvasDimensionTask instances in arrival
     * order until the canvas reports init.
     */
    private List<Runnable> bufferedDrawCallList;
    /**
     * Drained and cleared on the UI thread by flushBufferedSurfaceRunnableList.
     */
    private List<Runnable> bufferedSurfaceRunnableList;
    /**
     * Becomes true on the first canvas message, or on the first render for Cube apps, and guards
     * the one-time onReceivedFirstDrawCall; onSurfaceCreated also reads it to decide whether to
     * init the context.
     */
    private volatile boolean isReceivedDrawCall = false;
    /**
     * False until the first onCanvasAttributesChanged; that first render skips the size comparison
     * because the backend is built from the same dimensions.
     */
    private volatile boolean isReceivedRender = false;
    /**
     * Tracks the surface callbacks; tryInitCanvasForBridge acts only while it is true, so context
     * init happens at whichever of first message and surface creation comes second.
     */
    private volatile boolean isCanvasSurfaceCreated = false;
    /**
     * Set once by dispose; makes dispose idempotent and makes isActive and isDisposed report the
     * bridge as finished.
     */
    private volatile boolean hasDisposed;
    /**
     * Separate from the `this` monitor used by tryInitCanvasForBridge; it orders buffer appends
     * against the flush.
     */
    private final Object lock = new Object();
    /**
     * Created lazily by tryBindViewEvent and discarded by unbindEvent, so each rebind gets a fresh
     * producer.
     */
    private WebEventProducer eventProducer;
    /**
     * Holds the result of the last bind attempt; while true, further binds are skipped until
     * unbindEvent clears it, and a failed bind leaves it false so the next call retries.
     */
    private volatile boolean eventBound;
    /**
     * Upper bound on queued pre-init work; the 4097th queued call and later ones are logged and
     * dropped.
     */
    private final int DRAW_CALL_BUF_SIZE = 4096;
    /**
     * The on-screen texture view from createOnScreenCanvasView; stays null for offscreen canvases,
     * so the first-screen notice in performDrawCall is skipped for them.
     */
    private View cachedTextureView;
    /**
     * Becomes true right after the first draw whose texture view gets onCanvasFirstScreenUpdated,
     * so that notice fires at most once per bridge.
     */
    private volatile boolean mIsFirstDrawCall;

    /**
     * Replaces the env unconditionally, unlike initTinyAppEnvIfNot, so an env set here wins over
     * the one later passed to createView.
     */
    public void setTinyAppEnv(TinyAppEnv tinyAppEnv) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(tinyAppEnv, this, instantRunRedirect, "64", TinyAppEnv.class, Void.TYPE).isSupported) {
            return;
        } else {
            this.tinyAppEnv = tinyAppEnv;
            return;
        }
    }

    /**
     * Zero from the constructor; onCanvasFirstScreen reports a first-draw cost only when it is
     * non-zero.
     */
    private long mNBRenderInitTime;
    /**
     * logForDraw logs only the first logDrawCallMax draws that carry actions, counted by
     * logDrawCallCount, which resetRenderState sets back to zero.
     */
    private int logDrawCallMax;
    private int logDrawCallCount;
    /**
     * Size recorded by createView.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Sets counters and the trace index before onCreate builds the params, buffers and thread
     * token; innerLog can run before context is assigned because it does not touch context.
     */
    public TinyCanvasWidgetBridge(Context context) {
        this.mNBRenderInitTime = 0L;
        this.logDrawCallMax = 2;
        this.logDrawCallCount = 0;
        this.traceDrawStartTimestamp = 0L;
        this.mIsFirstDrawCall = false;
        this.widgetIdx = new AtomicInteger(0);
        this.innerLog("onCreate");
        this.context = context;
        this.onCreate();
    }

    /**
     * Puts the bridge into its pre-view state: not disposed, default params, empty buffers and a
     * fresh thread token.
     */
    private void onCreate() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "55", Void.TYPE).isSupported) {
            return;
        } else {
            this.hasDisposed = false;
            this.tinyCanvasWidgetParams = new TinyCanvasWidgetParams();
            this.bufferedSurfaceRunnableList = new ArrayList();
            this.bufferedDrawCallList = new ArrayList();
            // Token identifying this bridge to the shared thread manager: the identity hash code,
            // an underscore, then wall-clock millis. For example, 12345 at 1000 ms gives
            // "12345_1000".
            this.canvasRenderThreadToken = System.identityHashCode(this) + "_" + System.currentTimeMillis();
            return;
        }
    }

    /**
     * Only prepares the container: the canvas element and texture view are not created until the
     * first updateCanvas. Because createCanvasWrapView reuses an existing FrameLayout, repeat
     * calls return the same view while the render counters are reset.
     */
    public View createView(int width, int height, TinyAppEnv tinyAppEnv) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[] { width, height, tinyAppEnv, int.class, int.class,
                    TinyAppEnv.class, View.class }, this, instantRunRedirect, "24");
            if (proxyResult.isSupported) {
                return (View) proxyResult.result;
            }
        }
        this.initTinyAppEnvIfNot(tinyAppEnv);
        this.resetRenderState();
        this.viewWidth = width;
        this.viewHeight = height;
        this.canvasWrapView = this.createCanvasWrapView(this.context);
        return this.canvasWrapView;
    }

    /**
     * Entry point for JS canvas messages. The first message attaches the canvas thread and starts
     * context init; non-Cube apps also try a touch bind, which does nothing once bound. The
     * dispatch task either runs at once on the calling thread or waits in the buffer until canvas
     * init, and each API it reaches then posts its own work to the canvas thread. Exceptions are
     * logged and traced, not rethrown.
     */
    public void handleCanvasMessage(final String actionType, final JSONObject data, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { actionType, data, jsChannelProxy, String.class, JSONObject.class, Object.class,
                        Void.TYPE }, this, instantRunRedirect, "41").isSupported) {
            return;
        } else {
            try {
                // Must precede building the task, so the thread is attached and context init
                // requested before anything is queued.
                if (!this.isReceivedDrawCall) {
                    this.isReceivedDrawCall = true;
                    this.onReceivedFirstDrawCall();
                }

                // Cube apps never bind from this path; their binding is left to the
                // tryBindViewEvent Cube branch when reached through tryBindViewEventIfNeed.
                if (!this.isCubeTinyApp) {
                    this.tryBindViewEventIfNeed();
                }

                class CanvasMessageTask implements Runnable {
                    @Override
                    public void run() {

                        // Draw payload comes from "actions", falling back to "args" only when
                        // "actions" is absent; for example {"args":[...]} draws the args list.
                        if (TextUtils.equals("draw", actionType)) {
                            Object actions = data.get("actions");
                            if (actions == null) {
                                actions = data.get("args");
                            }
                            TinyCanvasWidgetBridge.this.draw(actions, data, jsChannelProxy);
                        } else if (TextUtils.equals("getImageData", actionType)) {
                            TinyCanvasWidgetBridge.this.getImageData(data, jsChannelProxy);
                        } else if (TextUtils.equals("putImageData", actionType)) {
                            TinyCanvasWidgetBridge.this.putImageData(data, jsChannelProxy);
                        } else if (TextUtils.equals("measureText", actionType)) {
                            TinyCanvasWidgetBridge.this.measureTextAsync(data, jsChannelProxy);
                        } else if (TextUtils.equals("loadImage", actionType)) {
                            TinyCanvasWidgetBridge.this.loadImage(data, jsChannelProxy);
                        } else if (TextUtils.equals("toTempFilePath", actionType)) {
                            TinyCanvasWidgetBridge.this.toTempFilePath(data, jsChannelProxy);
                        } else if (TextUtils.equals("toDataURL", actionType)) {
                            TinyCanvasWidgetBridge.this.toDataURL(data, jsChannelProxy);
                        } else {
                            // Unknown action types get no reply, so a JS callback waiting on one
                            // is never answered.
                            TinyCanvasWidgetBridge.this.innerLog("invalid canvas message");
                        }
                    }
                }
                CanvasMessageTask runnable = new CanvasMessageTask();
                this.handleCanvasDrawCall(runnable);
            } catch (Exception e) {
                TinyLogUtils.e("AntCanvas:Tiny", e);
                RenderErrorEvent.traceErrorEvent(this.getAppId(), RenderErrorEvent.CANVAS_BRIDGE_RENDER_ERROR, "handleCanvasMessage error");
            }

            return;
        }
    }

    /**
     * Rejects null, the same params instance and an inactive bridge; the isActive check can itself
     * create the wrap view as a side effect.
     */
    public void updateCanvas(final TinyCanvasWidgetParams canvasAttrs) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(canvasAttrs, this, instantRunRedirect, "72", TinyCanvasWidgetParams.class, Void.TYPE).isSupported) {
            return;
        } else {
            if (canvasAttrs == null) {
                TinyLogUtils.e("updateCanvas failed canvasAttrs is null");
            } else if (canvasAttrs == this.tinyCanvasWidgetParams) {
                this.innerLog("no need update canvas");
            } else if (!this.isActive()) {
                TinyLogUtils.e("update canvas failed is not active");
            } else {
                this.onCanvasAttributesChanged(canvasAttrs);
            }

            return;
        }
    }

    /**
     * Stamps the time used by onCanvasAttributesChanged to spot late resizes, and writes
     * receiveTimestamp_canvas into the caller's map before the draw is posted. It does not buffer
     * itself; pre-init buffering happens only when it is reached through handleCanvasMessage.
     */
    public void draw(final Object actions, final Map<String, Object> data, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { actions, data, jsChannelProxy, Object.class, Map.class, Object.class, Void.TYPE },
                        this, instantRunRedirect, "28").isSupported) {
            return;
        } else {
            this.logForDraw(actions, data);
            this.traceDrawStartTimestamp = System.currentTimeMillis();
            if (data != null) {
                data.put("receiveTimestamp_canvas", System.currentTimeMillis());
            }

            class DrawTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.performDrawCall(actions, data, jsChannelProxy);
                }
            }
            Runnable runnable = new DrawTask();

            this.postToBridgeCanvasThread(runnable);

            return;
        }
    }

    /**
     * Reply shape: {"error":...} for a null map, a non-empty string error or missing data;
     * otherwise {"data","width","height"}, with width and height copied as given.
     */
    public void getImageData(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "36").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object result) {
                    Map dataMap = (Map) result;
                    JSONObject resultData = new JSONObject();
                    if (dataMap == null) {
                        resultData.put("error", "unknown error");
                    } else {
                        Object error = dataMap.get("error");
                        // Only a non-empty String counts as an error; an error of another type or
                        // an empty string falls through to the data path.
                        if (error instanceof String && !TextUtils.isEmpty((String) error)) {
                            resultData.put("error", error);
                        } else {
                            Object data = dataMap.get("data");
                            if (data == null) {
                                resultData.put("error", "image data is empty");
                            } else {
                                // Cube apps get the pixels as a boxed list, for example int[]{255,
                                // 0} becomes [255, 0]; data that is not an int[] yields an empty
                                // list. Other apps get the backend's object unchanged.
                                if (TinyCanvasWidgetBridge.this.isCubeTinyApp) {
                                    List array = new ArrayList();
                                    if (data instanceof int[]) {
                                        int[] intArray = (int[]) data;

                                        for (int i = 0; i < intArray.length; ++i) {
                                            array.add(intArray[i]);
                                        }
                                    }

                                    resultData.put("data", array);
                                } else {
                                    resultData.put("data", data);
                                }

                                resultData.put("width", dataMap.get("width"));
                                resultData.put("height", dataMap.get("height"));
                            }
                        }
                    }

                    TinyCanvasWidgetBridge.this.sendResultToJs(resultData, jsChannelProxy);
                }
            };

            class GetImageDataTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("getImageData", jsonObject, null, callback);
                }
            }
            Runnable runnable = new GetImageDataTask();

            this.postToBridgeCanvasThread(runnable);
            return;
        }
    }

    /**
     * The reply is always an empty JSON object, whatever result the backend delivers.
     */
    public void putImageData(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "60").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object result) {
                    JSONObject returnJson = new JSONObject();
                    TinyCanvasWidgetBridge.this.sendResultToJs(returnJson, jsChannelProxy);
                }
            };

            class PutImageDataTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("putImageData", jsonObject, null, callback);
                }
            }

            Runnable runnable = new PutImageDataTask();

            postToBridgeCanvasThread(runnable);
            return;
        }
    }

    /**
     * Blocks the caller until the canvas thread has run the measurement. javaCanvasThreadWrap must
     * already be attached; the first canvas message (for Cube, the first render) does that.
     * "width" holds whatever the callback delivered, and is absent if the call was skipped.
     */
    public JSONObject measureTextSync(final Object jsonObject) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(jsonObject, this, instantRunRedirect, "52", Object.class, JSONObject.class);
            if (proxyResult.isSupported) {
                return (JSONObject) proxyResult.result;
            }
        }

        // Filled on the canvas thread by the callback; returning it is only meaningful because
        // runBlocked waits for the task.
        JSONObject result = new JSONObject();
        BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
            @Override
            public void onResult(Object object) {
                result.put("width", object);
            }
        };

        class MeasureTextSyncTask implements Runnable {
            @Override
            public void run() {
                TinyCanvasWidgetBridge.this.commitCanvasApi("measureText", jsonObject, null, callback);
            }
        }

        Runnable runnable = new MeasureTextSyncTask();
        this.javaCanvasThreadWrap.runBlocked(runnable);

        return result;
    }

    /**
     * Same measurement as measureTextSync, but posted without waiting; the reply is {"width":
     * value} with the value passed through as the backend gave it.
     */
    public void measureTextAsync(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "51").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object object) {
                    JSONObject returnJson = new JSONObject();
                    returnJson.put("width", object);
                    TinyCanvasWidgetBridge.this.sendResultToJs(returnJson, jsChannelProxy);
                }
            };

            class MeasureTextAsyncTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("measureText", jsonObject, null, callback);
                }
            }

            Runnable runnable = new MeasureTextAsyncTask();

            this.postToBridgeCanvasThread(runnable);
            return;
        }
    }


    /**
     * The backend's image data is handed to performSaveImageDataToTempFileAndReturn, which moves
     * the save onto the UI thread; the request object itself is not passed to the save task.
     */
    public void toTempFilePath(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "67").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object object) {
                    TinyCanvasWidgetBridge.this.performSaveImageDataToTempFileAndReturn(object, jsonObject, jsChannelProxy);
                }
            };


            class ToTempFilePathTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("toTempFilePath", jsonObject, null, callback);
                }
            }
            Runnable runnable = new ToTempFilePathTask();

            this.postToBridgeCanvasThread(runnable);
            return;
        }
    }

    /**
     * A null result and an empty or missing base64 both produce the same error reply; otherwise
     * base64 and the backend's format are returned together.
     */
    public void toDataURL(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "66").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object object) {
                    JSONObject returnJson = new JSONObject();
                    if (object == null) {
                        returnJson.put("error", "toDataURL result empty");
                        TinyCanvasWidgetBridge.this.sendResultToJs(returnJson, jsChannelProxy);
                    } else {
                        Map dataPack = (Map) object;
                        String base64 = (String) dataPack.get("base64");
                        if (TextUtils.isEmpty(base64)) {
                            returnJson.put("error", "toDataURL result empty");
                        } else {
                            returnJson.put("base64", base64);
                            returnJson.put("format", dataPack.get("format"));
                        }

                        TinyCanvasWidgetBridge.this.sendResultToJs(returnJson, jsChannelProxy);
                    }
                }
            };

            class ToDataUrlTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("toDataURL", jsonObject, null, callback);
                }
            }
            Runnable runnable = new ToDataUrlTask();

            this.postToBridgeCanvasThread(runnable);
            return;
        }
    }

    /**
     * The reply wraps the backend result under "data", including when that result is null.
     */
    public void loadImage(final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { jsonObject, jsChannelProxy, Object.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "49").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object object) {
                    JSONObject returnJson = new JSONObject();
                    returnJson.put("data", object);
                    TinyCanvasWidgetBridge.this.sendResultToJs(returnJson, jsChannelProxy);
                }
            };

            class LoadImageTask implements Runnable {
                @Override
                public void run() {
                    TinyCanvasWidgetBridge.this.commitCanvasApi("loadImage", jsonObject, null, callback);
                }
            }
            Runnable runnable = new LoadImageTask();

            this.postToBridgeCanvasThread(runnable);
            return;
        }
    }

    /**
     * Offscreen canvases get no touch binding; this never forces a rebind, so it does nothing
     * while events are already bound.
     */
    public void tryBindViewEventIfNeed() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "69", Void.TYPE).isSupported) {
            return;
        } else {
            if (!this.tinyCanvasWidgetParams.isOffscreen()) {
                this.tryBindViewEvent(this.tinyCanvasWidgetParams.isDisableScroll(), false, this.tinyCanvasWidgetParams.getBindEvents());
            }

            return;
        }
    }

    /**
     * Runs its body only once. After it, javaCanvasThreadWrap is null, so posts are dropped, and
     * isActive is false, so commits are skipped; canvasBackend itself stays referenced.
     */
    @UiThread
    public void dispose() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "27", Void.TYPE).isSupported) {
            return;
        } else {
            TinyLogUtils.logLifeCycle(String.format("TinyCanvasWidget(%s) Dispose, hasDesPosed: %b", new Object[] { this.hashCode(), this.hasDisposed }));
            if (!this.hasDisposed) {
                // Unbinding first stops the producer from dispatching further gestures during the
                // rest of teardown.
                this.unbindEvent();
                if (this.canvasBackend != null) {
                    this.canvasBackend.dispose();
                }

                this.detachCanvasThread();
                this.resetRenderState();
                this.jsChannel = null;
                this.hasDisposed = true;
            }
            return;
        }
    }

    /**
     * Fills the env only when unset, so an env from setTinyAppEnv or an earlier createView is
     * kept.
     */
    private void initTinyAppEnvIfNot(TinyAppEnv tinyAppEnv) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(tinyAppEnv, this, instantRunRedirect, "45", TinyAppEnv.class, Void.TYPE).isSupported) {
            return;
        } else {
            if (this.tinyAppEnv == null) {
                this.tinyAppEnv = tinyAppEnv;
            }

            return;
        }
    }

    /**
     * Reached once per bridge, from the first canvas message (for Cube, the first render). Context
     * init is attempted only if a thread could be attached.
     */
    private void onReceivedFirstDrawCall() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "56", Void.TYPE).isSupported) {
            return;
        } else {
            this.innerLog("onReceivedFirstDrawCall");
            // Records the page view and the first-draw timestamp before thread setup, so they are
            // traced even if the attach fails.
            CanvasTraceUtils.tracePVEvent(this.getAppId(), this.getCanvasDomId(), "createCanvasContext", false);
            PerformanceEvent.stub(this.getAppId(), "Attr_FIRST_DRAW_CALL_BRIDGE", SystemClock.elapsedRealtime());
            // Attach fails when tinyAppEnv is still null; later posts are then dropped and traced
            // by postToBridgeCanvasThread.
            if (!this.createBridgeCanvasThreadIfNot()) {
                TinyLogUtils.e("onReceivedFirstDrawCall create thread failed");
            } else {
                this.tryInitCanvasForBridge();
            }

            return;
        }
    }

    /**
     * Synchronized because it is reached both from the first message and from onSurfaceCreated on
     * another thread. It needs an attached thread and a created surface; it gives the canvas
     * element the thread wrap and then posts a 2d getContext to that thread, whose completion is
     * what the init callback and buffer flush follow.
     */
    private void tryInitCanvasForBridge() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "70", Void.TYPE).isSupported) {
            return;
        } else {
            synchronized (this) {
                if (this.javaCanvasThreadWrap == null) {
                    TinyLogUtils.e("init canvas bridge failed tryInitCanvasForBridge");
                } else if (this.isCanvasSurfaceCreated) {
                    this.innerLog("tryInitCanvasForBridge");
                    this.getCanvas().setThreadWrap(this.javaCanvasThreadWrap);

                    class InitCanvasContextTask implements Runnable {
                        @Override
                        public void run() {
                            TinyCanvasWidgetBridge.this.innerLog("tryInitCanvasForBridge:getContext call");
                            CanvasElement element = TinyCanvasWidgetBridge.this.getCanvas();
                            if (element != null) {
                                element.getContext("2d", null);
                            }
                        }
                    }
                    Runnable runnable = new InitCanvasContextTask();

                    this.postToBridgeCanvasThread(runnable);
                }
            }

            return;
        }
    }

    /**
     * Session key is "CS_" plus the app session id, or "CS_Default" when context is null; for
     * example session "abc" gives "CS_abc". An already attached wrap is reused, and true means a
     * wrap is now held.
     */
    public boolean createBridgeCanvasThreadIfNot() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "20", Boolean.TYPE);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

        boolean ret = false;
        if (this.tinyAppEnv == null) {
            TinyLogUtils.e("createBridgeCanvasThread failed for tinyAppEnv is null");
        } else {
            String appSessionId = this.context != null ? "CS_" + this.tinyAppEnv.getAppSessionId() : "CS_Default";
            if (this.javaCanvasThreadWrap == null) {
                this.javaCanvasThreadWrap = JavaCanvasThreadWrapManager.getInstance().attachCanvasThread(appSessionId, this.canvasRenderThreadToken);
            }

            if (this.javaCanvasThreadWrap != null) {
                ret = true;
            }
        }
        return ret;
    }

    @SuppressLint({"DefaultLocale"})
    private void onCanvasAttributesChanged(TinyCanvasWidgetParams tinyCanvasWidgetParams) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(tinyCanvasWidgetParams, this, instantRunRedirect, "54", TinyCanvasWidgetParams.class, Void.TYPE).isSupported) {
            return;
        } else {
            try {
                // Read before setting the flag so only the very first call counts as the first
                // render.
                boolean isFirstRender = !this.isReceivedRender;
                this.isReceivedRender = true;
                int canvasWidth = tinyCanvasWidgetParams.getCanvasWidth();
                int canvasHeight = tinyCanvasWidgetParams.getCanvasHeight();
                boolean disableScroll = tinyCanvasWidgetParams.isDisableScroll();
                // Read from the old params before they are replaced, so a change of disableScroll
                // forces an unbind and rebind.
                boolean oldDisableScroll = this.tinyCanvasWidgetParams.isDisableScroll();
                this.tinyCanvasWidgetParams = tinyCanvasWidgetParams;
                if (!tinyCanvasWidgetParams.isOffscreen()) {
                    if (!this.isCubeTinyApp) {
                        this.tryBindViewEvent(disableScroll, oldDisableScroll != disableScroll, tinyCanvasWidgetParams.getBindEvents());
                    }

                    if (!this.isCubeTinyApp) {
                        this.canvasWrapView.setBackgroundColor(TinyCanvasUtil.convertColor(tinyCanvasWidgetParams.getBackgroundColor(), false));
                    }
                }

                // Built only on the first successful call; later params cannot change offscreen,
                // WebGL or other options baked into the element, only its size.
                this.initCanvasBackendIfNot(tinyCanvasWidgetParams);
                // A Cube canvas gets no canvas messages: its first render does the one-time setup.
                if (this.isCubeTinyApp && !this.isReceivedDrawCall) {
                    this.isReceivedDrawCall = true;
                    this.onReceivedFirstDrawCall();
                }
                boolean sizeChanged = false;
                if (!isFirstRender) {
                    // Compared against the backend's current size rather than the previous params,
                    // so only a real dimension change queues a resize.
                    int curWidth = this.canvasBackend.getCanvasWidth();
                    int curHeight = this.canvasBackend.getCanvasHeight();
                    if (curWidth != canvasWidth || curHeight != canvasHeight) {
                        this.innerLog(String.format("changeCanvasDimTo(px):(%d,%d)->(%d,%d)", new Object[] { Integer.valueOf(curWidth), Integer.valueOf(curHeight),
                                Integer.valueOf(canvasWidth), Integer.valueOf(canvasHeight) }));
                        this.changeCanvasDimension(canvasWidth, canvasHeight);
                        sizeChanged = true;
                    }
                }

                // Elapsed time runs from the last draw; for example a draw at 1000 ms and a resize
                // at 1250 ms gives 250, which is at least 200 and traces invalid_size_change. With
                // no draw yet the stamp is 0, elapsed stays 0 and nothing is traced.
                long currentTS = System.currentTimeMillis();
                long elapsed = 0L;
                if (this.traceDrawStartTimestamp > 0L) {
                    elapsed = currentTS - this.traceDrawStartTimestamp;
                }

                if (sizeChanged && elapsed >= INVALID_ATTR_CHANGE_TIMEOUT) {
                    RenderErrorEvent.traceErrorEvent(this.tinyAppEnv.getAppId(), "invalid_dimension", "invalid_size_change");
                }
            } catch (Exception e) {
                TinyLogUtils.e("AntCanvas:Tiny", e);
            }

            return;
        }
    }

    /**
     * Milliseconds between the last draw and a resize at or beyond which the resize is traced as
     * invalid.
     */
    private final int INVALID_ATTR_CHANGE_TIMEOUT = 200;
    /**
     * Set by draw and cleared to 0 by resetRenderState.
     */
    private long traceDrawStartTimestamp;

    /**
     * Builds CanvasOptions from the params and feature flags, creates the TinyCanvasElement with
     * the wrap view's context, registers the listener before any view is attached, then wraps
     * everything in a TinyCanvasBackendBridge. On an exception the init failure is traced and
     * canvasBackend stays null, so the next render tries again.
     */
    private void initCanvasBackendIfNot(final TinyCanvasWidgetParams tinyCanvasWidgetParams) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(tinyCanvasWidgetParams, this, instantRunRedirect, "43", TinyCanvasWidgetParams.class, Void.TYPE).isSupported) {
            return;
        } else {
            if (this.canvasBackend != null) {
                this.innerLog("canvas backend already init");
            } else {
                String appId = this.getAppId();
                String domId = tinyCanvasWidgetParams.getDomId();

                try {
                    CanvasBooter.initIfNot(appId);
                    String sessionId = tinyCanvasWidgetParams.getCanvasSessionId();
                    String canvasId = tinyCanvasWidgetParams.getCanvasId();
                    TinyCanvasFeature canvasFeature = new TinyCanvasFeature();
                    boolean isWebGL = tinyCanvasWidgetParams.isWebGL();
                    boolean enableMsaa = canvasFeature.isMsaaEnabled();
                    // Comma-joined ids with placeholders for empty parts; for example app "a1",
                    // path "pages/index", canvas "c1" gives "a1,pages/index,c1".
                    String canvasBizId = this.buildCanvasBizId(appId, this.getPagePath(), canvasId);
                    String extraInfo = this.createCanvasExtraInfo(canvasBizId, (float) tinyCanvasWidgetParams.getCanvasWidth(),
                            (float) tinyCanvasWidgetParams.getCanvasHeight());
                    CanvasOptions canvasOptions = new CanvasOptions();
                    String canvasBizType = "tinycanvas";
                    if (this.isCubeTinyApp) {
                        canvasBizType = "cube_tinycanvas";
                    }

                    canvasOptions.canvasBiz.canvasBizType = canvasBizType;
                    canvasOptions.canvasBiz.canvasBizId = canvasBizId;
                    // The isolate is set only when the manager has one for this canvas session id.
                    TinyCanvasIsolate canvasIsolate = TinyCanvasIsolateManager.getInstance().getCanvasIsolate(sessionId);
                    if (canvasIsolate != null) {
                        canvasOptions.canvasIsolate = canvasIsolate;
                    }

                    canvasOptions.canvasId = canvasId;
                    canvasOptions.extraInfo = extraInfo;
                    // Fixed choices for this bridge: synchronous render, no surface-update notices
                    // and no automatic isolate destruction.
                    canvasOptions.asyncRender = false;
                    canvasOptions.offscreen = tinyCanvasWidgetParams.isOffscreen();
                    canvasOptions.canvasWidth = tinyCanvasWidgetParams.getCanvasWidth();
                    canvasOptions.canvasHeight = tinyCanvasWidgetParams.getCanvasHeight();
                    canvasOptions.preserveBackBuffer = canvasFeature.isPreserveBackBuffer();
                    canvasOptions.enableMsaa = enableMsaa;
                    canvasOptions.canvasIdPrefix = this.tinyAppEnv.getPageId();
                    canvasOptions.notifySurfaceUpdate = false;
                    canvasOptions.devicePixelRatio = CanvasUtil.queryDeviceDensity(this.context);
                    canvasOptions.renderScene = this.isCubeTinyApp ? "cube" : "web";
                    canvasOptions.enableTextureViewCanvasUpdate = canvasFeature.enableTextureViewCanvasUpdate;
                    canvasOptions.postInvalidateAfterLayerUpdate = canvasFeature.postInvalidateAfterLayerUpdate;
                    canvasOptions.syncCanvasFrameVsync = canvasFeature.syncCanvasFrameVsync;
                    canvasOptions.gameMode = canvasFeature.gameMode;
                    canvasOptions.enableCanvasReuse = canvasFeature.getEnableDestroyWhenEmbedViewDestroy();
                    canvasOptions.autoDestroyIsolate = false;
                    canvasOptions.instructionReplay = canvasFeature.getEnableInstructionReplay();
                    // The counter belongs to this bridge, so canvas "c1" gets "c1-1" on the first
                    // attempt and "c1-2" if a failed attempt came before.
                    canvasOptions.traceId = canvasId + "-" + this.widgetIdx.addAndGet(1);
                    this.innerLog("Init CanvasElement");
                    TinyCanvasElement canvasElement = new TinyCanvasElement(this.canvasWrapView.getContext(), canvasOptions, false);
                    this.initCanvasListener(canvasElement);
                    View canvasTextureView = null;
                    // Offscreen canvases get no view, so hostView is null and no texture view is
                    // cached.
                    if (!tinyCanvasWidgetParams.isOffscreen()) {
                        canvasTextureView = this.createOnScreenCanvasView(this.canvasWrapView, canvasElement, appId, domId, canvasId);
                    }

                    CanvasBackendParams backendParams = new CanvasBackendParams();
                    backendParams.hostView = canvasTextureView;
                    backendParams.canvas = canvasElement;
                    backendParams.canvasIdPrefix = canvasOptions.canvasIdPrefix;
                    backendParams.appId = appId;
                    backendParams.domId = domId;
                    backendParams.isCubeTinyApp = this.isCubeTinyApp;
                    backendParams.isWebGL = isWebGL;
                    this.canvasBackend = new TinyCanvasBackendBridge(backendParams);
                } catch (Exception e) {
                    TinyLogUtils.e("AntCanvas:Tiny", e);
                    InitFailedEvent.traceInitFailedEvent(appId, "init_event_failed", "Cube CanvasBackend InitFailed");
                }
            }

            return;
        }
    }

    /**
     * Placeholders replace empty parts; for example ("", "pages/a", null) gives
     * "TinyAppId,pages/a,CanvasId".
     */
    private String buildCanvasBizId(String tinyAppId, String pagePath, String canvasId) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[] { tinyAppId, pagePath, canvasId, String.class,
                    String.class, String.class, String.class }, this, instantRunRedirect, "17");
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }

        return TextUtils.join(",",
                new String[]{TextUtils.isEmpty(tinyAppId) ? "TinyAppId" : tinyAppId, TextUtils.isEmpty(pagePath) ? "TinyPathPath" : pagePath, TextUtils.isEmpty(canvasId) ? "CanvasId" : canvasId});
    }

    /**
     * Replaces whatever the wrap view held with a full-size texture view bound to the element, and
     * caches it for the first-screen notice in performDrawCall.
     */
    private View createOnScreenCanvasView(ViewGroup wrapViewGroup, CanvasElement canvasElement, String tinyAppId, String domId, String canvasId) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[] { wrapViewGroup, canvasElement, tinyAppId, domId, canvasId,
                    ViewGroup.class, CanvasElement.class, String.class, String.class, String.class, View.class }, this, instantRunRedirect, "23");
            if (proxyResult.isSupported) {
                return (View) proxyResult.result;
            }
        }

        CanvasTextureView textureView = new TinyCanvasTextureView(this.context, tinyAppId, domId, canvasId);
        textureView.setCanvas(canvasElement);
        this.wrapChildView(wrapViewGroup, textureView);
        this.cachedTextureView = textureView;
        return textureView;
    }

    /**
     * Ties the element's lifecycle to the bridge. Surface creation triggers context init only if a
     * message has already arrived, otherwise the first message does it; canvas init drains the
     * buffer on the callback's own thread; canvas destruction drops the backend's command decoder
     * but keeps the backend.
     */
    private void initCanvasListener(CanvasElement canvasElement) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(canvasElement, this, instantRunRedirect, "44", CanvasElement.class, Void.TYPE).isSupported) {
            return;
        } else {
            canvasElement.addEventListener(new CanvasSimpleEventListener() {
                public void onSurfaceCreated(Surface surface, int width, int height) {
                    TinyCanvasWidgetBridge.this.innerLog("CanvasElement Callback on SurfaceCreated");
                    TinyCanvasWidgetBridge.this.isCanvasSurfaceCreated = true;
                    // Without this check, context init would wait for the first message even
                    // though the surface is ready; with it, whichever event comes second does the
                    // init.
                    if (TinyCanvasWidgetBridge.this.isReceivedDrawCall) {
                        TinyCanvasWidgetBridge.this.tryInitCanvasForBridge();
                    }

                }

                public void onSurfaceDestroyed(Surface surface) {
                    TinyCanvasWidgetBridge.this.innerLog("CanvasElement Callback on SurfaceDestroyed");
                    TinyCanvasWidgetBridge.this.isCanvasSurfaceCreated = false;
                }

                public void onCanvasInit(CanvasCommonResult canvasCommonResult) {
                    // The flush runs before the log line, so the buffered work is already replayed
                    // when the init is logged.
                    TinyCanvasWidgetBridge.this.flushBufferedDrawCallListOnCanvasInit();
                    TinyCanvasWidgetBridge.this.innerLog("CanvasElement Callback on CanvasInit");
                }

                public void onCanvasDestroyed(CanvasCommonResult result) {
                    if (TinyCanvasWidgetBridge.this.canvasBackend != null) {
                        TinyCanvasWidgetBridge.this.canvasBackend.destroyCommandDecoder();
                    }

                }

                public void onCanvasFirstScreen(CanvasCommonResult result) {
                    TinyCanvasWidgetBridge.this.innerLog("onCanvasFirstScreen");
                    // Each lookup may come back null, and any null level simply skips the stub.
                    RVEngine engine = EngineStack.getInstance().getByInstanceId("WEB", TinyCanvasWidgetBridge.this.getAppId());
                    if (engine != null) {
                        Node rootNode = engine.getNode();
                        if (rootNode != null) {
                            @SuppressWarnings("unchecked")
                            Node node = rootNode.bubbleFindNode(App.class);
                            App app = node != null ? (App) node : null;
                            if (app != null) {
                                int alivePageCount = app.getAlivePageCount();
                                // The binding timestamp is recorded only when the app has exactly
                                // one live page.
                                if (alivePageCount == 1) {
                                    PerformanceEvent.stub(TinyCanvasWidgetBridge.this.getAppId(), "Attr_FIRST_DRAW_CALL_BINDING", SystemClock.elapsedRealtime());
                                }
                            }
                        }
                    }

                    // Reported only when mNBRenderInitTime was set to a non-zero start; the same
                    // cost is passed for both cost arguments.
                    if (TinyCanvasWidgetBridge.this.mNBRenderInitTime != 0L) {
                        long cost = SystemClock.elapsedRealtime() - TinyCanvasWidgetBridge.this.mNBRenderInitTime;
                        PerformanceEvent.traceFirstDrawCallCost(TinyCanvasWidgetBridge.this.getAppId(), TinyCanvasWidgetBridge.this.getCanvasDomId(), 2, cost, cost, true);
                    }

                }
            });
            return;
        }
    }

    /**
     * The save runs on the UI thread, not the canvas thread; the image processor writes the bytes
     * and the result goes back to JS through SaveImageDataCallback.
     */
    private void performSaveImageDataToTempFileAndReturn(final Object imageData, final Object jsonObject, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { imageData, jsonObject, jsChannelProxy, Object.class, Object.class, Object.class,
                        Void.TYPE }, this, instantRunRedirect, "58").isSupported) {
            return;
        } else {
            // Only the image data and channel proxy reach the task; the request object is not
            // used.
            Runnable runnable = new SaveImageDataTask(this, imageData, jsChannelProxy);
            TinyCanvasUtil.runOnUiThread(runnable);
            return;
        }
    }

    /**
     * Runs on the canvas thread: commits the actions as data with the stamped map as extra data.
     * The callback replies with an empty JSON object on whatever thread the backend calls it,
     * since the reply task is run directly, not posted.
     */
    private void performDrawCall(final Object actions, final Map<String, Object> data, final Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { actions, data, jsChannelProxy, Object.class, Map.class, Object.class, Void.TYPE },
                        this, instantRunRedirect, "57").isSupported) {
            return;
        } else {
            BaseCanvasBackend.Callback callback = new BaseCanvasBackend.Callback() {
                @Override
                public void onResult(Object result) {
                    class DrawResultTask implements Runnable {
                        public void run() {
                            JSONObject resultData = new JSONObject();
                            TinyCanvasWidgetBridge.this.sendResultToJs(resultData, jsChannelProxy);
                        }
                    }
                    Runnable runnable = new DrawResultTask();

                    runnable.run();
                }
            };

            this.commitCanvasApi("draw", actions, data, callback);
            // Placed after the commit so the texture view hears of the first screen only after the
            // first draw was handed to the backend.
            if (!this.mIsFirstDrawCall && this.cachedTextureView instanceof TinyCanvasTextureView) {
                this.mIsFirstDrawCall = true;
                ((TinyCanvasTextureView) this.cachedTextureView).onCanvasFirstScreenUpdated();
            }
            return;
        }
    }

    /**
     * Resizing goes through the same buffer as draw calls, so a resize issued before canvas init
     * is replayed in order with them. The task sets the backend's dimension off the main thread,
     * or posts it to the canvas thread.
     */
    private void changeCanvasDimension(int canvasWidth, int canvasHeight) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { canvasWidth, canvasHeight, Integer.TYPE, Integer.TYPE, Void.TYPE }, this,
                        instantRunRedirect, "18").isSupported) {
            return;
        } else {
            Runnable runnable = new ChangeCanvasDimensionTask(this, canvasWidth, canvasHeight);

            this.handleCanvasDrawCall(runnable);
            return;
        }
    }

    /**
     * Drops the task when no thread is attached (also traced as a render error) or after dispose;
     * otherwise it is queued on the shared canvas thread.
     */
    public void postToBridgeCanvasThread(final Runnable runnable) {
        if (instantRunRedirect != null && PatchProxy.proxy(runnable, this, instantRunRedirect, "59", Runnable.class, Void.TYPE).isSupported) {
            return;
        } else {
            if (this.javaCanvasThreadWrap == null) {
                this.innerLog("postToCanvasThread:skipped,canvasThread not create!");
                RenderErrorEvent.traceErrorEvent(this.getAppId(), RenderErrorEvent.CANVAS_BRIDGE_RENDER_ERROR, "postCanvasThread is null");
            } else if (this.isDisposed()) {
                TinyLogUtils.e("postToCanvasThread:skipped,isDisposed!");
            } else {
                this.javaCanvasThreadWrap.run(runnable);
            }

            return;
        }
    }

    /**
     * Until flushBufferedDrawCallListOnCanvasInit sets hasCanvasGetContext, work is queued, not
     * run. It is replayed in arrival order once the canvas reports init. The queue holds at most
     * 4096 entries; later calls are logged and dropped for good. A call that read the flag unset
     * reads it again under the flush's lock, so one racing the flush runs instead of being queued
     * after the drain.
     */
    private void handleCanvasDrawCall(Runnable runnable) {
        if (instantRunRedirect != null && PatchProxy.proxy(runnable, this, instantRunRedirect, "40", Runnable.class, Void.TYPE).isSupported) {
            return;
        } else {
            // Lock-free fast path once the flag is set; the flag is never cleared, so no later
            // call needs the lock.
            if (this.hasCanvasGetContext) {
                runnable.run();
            } else {
                // Buffered until the canvas context is ready, then flushed on canvas init
                TinyLogUtils.i("handleCanvasDrawCall:context type not set, enqueue draw call");
                synchronized (this.lock) {
                    if (this.hasCanvasGetContext) {
                        runnable.run();
                    } else if (this.bufferedDrawCallList.size() < DRAW_CALL_BUF_SIZE) {
                        this.bufferedDrawCallList.add(runnable);
                    } else {
                        TinyLogUtils.e("handleCanvasDrawCall exceed max call buffer size");
                    }
                }
            }

            return;
        }
    }

    /**
     * Skipped calls never invoke their callback, so the JS side gets no reply when the name is
     * empty, the backend is missing or the bridge is inactive. Only a missing backend is traced as
     * an error.
     */
    private void commitCanvasApi(String apiName, Object attributes, Object extraData, BaseCanvasBackend.Callback callback) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { apiName, attributes, extraData, callback, String.class, Object.class, Object.class,
                        BaseCanvasBackend.Callback.class, Void.TYPE }, this, instantRunRedirect, "19").isSupported) {
            return;
        } else {
            if (TextUtils.isEmpty(apiName)) {
                this.innerLog("dispatchCanvasCall fail: action is not allowed empty");
            } else if (this.canvasBackend == null) {
                this.innerLog("canvasApi skipped: canvasBackend is null");
                RenderErrorEvent.traceErrorEvent(this.getAppId(), RenderErrorEvent.CANVAS_BRIDGE_RENDER_ERROR, "commitAPIFailed backend is null");
            } else if (!this.isActive()) {
                this.innerLog("commitCanvasApi fail, not active");
            } else {
                CanvasCall call = new CanvasCall();
                call.name = apiName;
                call.data = attributes;
                call.extData = extraData;
                call.callback = callback;
                this.canvasBackend.commitCanvasCall(call);
            }

            return;
        }
    }

    /**
     * forceRebind unbinds first, which clears eventBound and lets the bind below go ahead. Web
     * canvases always bind; Cube canvases bind only for a non-empty event list, for example [] or
     * null leaves them unbound.
     */
    private void tryBindViewEvent(boolean disableScroll, boolean forceRebind, List<String> onEvents) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { disableScroll, forceRebind, onEvents, Boolean.TYPE, Boolean.TYPE, List.class,
                        Void.TYPE }, this, instantRunRedirect, "68").isSupported) {
            return;
        } else {
            View targetView = this.getEventTargetView();
            if (targetView == null) {
                TinyLogUtils.e("tryBindViewEvent target view is null");
            } else {
                if (forceRebind) {
                    this.unbindEvent();
                }

                if (!this.eventBound && (!this.isCubeTinyApp || onEvents != null && !onEvents.isEmpty())) {
                    if (this.eventProducer == null) {
                        this.eventProducer = this.createWebEventProducer();
                    }

                    boolean bindResult;
                    if (this.isCubeTinyApp) {
                        this.eventProducer.setBindEvents(onEvents);
                        bindResult = this.eventProducer.bindTouchEventForCube(targetView, disableScroll);
                        this.innerLog("bindTouchEvent(cube): result=" + bindResult);
                    } else {
                        bindResult = this.eventProducer.bindTouchEvent(targetView, disableScroll);
                        this.innerLog("bindTouchEvent(web): mixRender=" + TinyCanvasUtil.isEmbedMixRender(targetView) + ",bindResult=" + bindResult);
                    }

                    // A failed bind leaves eventBound false so the next call retries it.
                    this.eventBound = bindResult;
                }
            }

            return;
        }
    }

    /**
     * Does nothing when there is no wrap view, and then eventBound keeps its value; otherwise the
     * producer is detached and dropped so the next bind builds a new one.
     */
    private void unbindEvent() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "71", Void.TYPE).isSupported) {
            return;
        } else {
            View targetView = this.getEventTargetView();
            if (targetView != null) {
                if (this.eventProducer != null) {
                    this.eventProducer.unbindTouchEvent(targetView);
                    this.eventProducer = null;
                }

                this.eventBound = false;
            }

            return;
        }
    }

    /**
     * The wrap view, which is null only before createView or isActive has created it.
     */
    private View getEventTargetView() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "35", View.class);
            if (proxyResult.isSupported) {
                return (View) proxyResult.result;
            }
        }

        return this.canvasWrapView;
    }

    /**
     * Gestures reach JS through notifyGestureEvent; the MotionEvent itself is not forwarded. The
     * client is read from tinyAppEnv when the producer is built.
     */
    public WebEventProducer createWebEventProducer() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "25", WebEventProducer.class);
            if (proxyResult.isSupported) {
                return (WebEventProducer) proxyResult.result;
            }
        }

        WebEventProducer eventProducer = new WebEventProducer(this.context, new WebEventProducer.WebEventHandler() {
            @Override
            public void dispatchWebEvent(String eventName, MotionEvent motionEvent, JSONObject data) {
                TinyCanvasWidgetBridge.this.notifyGestureEvent(eventName, data);
            }
        });
        eventProducer.setClient(this.tinyAppEnv.getClient());
        return eventProducer;
    }

    /**
     * Reaches JS only while a channel is set, so replies after dispose are dropped.
     */
    final void sendResultToJs(JSONObject output, Object jsChannelProxy) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { output, jsChannelProxy, JSONObject.class, Object.class, Void.TYPE }, this,
                        instantRunRedirect, "62").isSupported) {
            return;
        } else {
            if (this.jsChannel != null) {
                this.jsChannel.sendResultToJs(jsChannelProxy, output);
            }

            return;
        }
    }

    /**
     * Adds the current dom id as "element" to the caller's map when the id is non-empty, then
     * emits the event through the channel.
     */
    private void notifyGestureEvent(String eventName, JSONObject data) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { eventName, data, String.class, JSONObject.class, Void.TYPE }, this,
                        instantRunRedirect, "53").isSupported) {
            return;
        } else {
            if (this.jsChannel != null) {
                if (!TextUtils.isEmpty(this.getCanvasDomId())) {
                    data.put("element", this.getCanvasDomId());
                }

                this.jsChannel.sendEventToJs(eventName, data);
            }


            return;
        }
    }

    /**
     * Clears only the draw trace timestamp and the draw log counter; the received, surface and
     * context flags are left as they are.
     */
    private void resetRenderState() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "61", Void.TYPE).isSupported) {
            return;
        } else {
            TinyLogUtils.i("resetRenderState;");
            this.traceDrawStartTimestamp = 0L;
            this.logDrawCallCount = 0;
            return;
        }
    }

    private void detachCanvasThread() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "26", Void.TYPE).isSupported) {
            return;
        } else {
            if (this.javaCanvasThreadWrap != null) {
                this.innerLog("detachCanvasThread:" + this.javaCanvasThreadWrap);
                // Detaches with the wrap's own session id rather than recomputing it, so the key
                // matches the one used at attach even if the env changed.
                JavaCanvasThreadWrapManager.getInstance().detachCanvasThread(this.javaCanvasThreadWrap.getSessionId(), this.canvasRenderThreadToken);
                this.javaCanvasThreadWrap = null;
            }

            return;
        }
    }

    /**
     * Serializes app, page and canvas details to a JSON string; width and height become float
     * strings, for example 300 gives "300.0". Returns "" if building the string throws.
     */
    private String createCanvasExtraInfo(String bizId, float width, float height) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[] { bizId, width, height, String.class, Float.TYPE, Float.TYPE,
                    String.class }, this, instantRunRedirect, "21");
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }

        String result = "";

        try {
            HashMap extendInfo = new HashMap();
            extendInfo.put("appId", this.getAppId());
            extendInfo.put("canvasBizType", "tinycanvas");
            extendInfo.put("canvasBizId", bizId);
            extendInfo.put("width", String.valueOf(width));
            extendInfo.put("height", String.valueOf(height));
            extendInfo.put("pagePath", this.getPagePath());
            extendInfo.put("canvasDomId", this.getCanvasDomId());
            result = JSONObject.toJSONString(extendInfo);
        } catch (Exception e) {
            TinyLogUtils.w("AntCanvas:Tiny", e);
        }

        return result;
    }

    /**
     * Creates the wrap view if it is missing; with the base createCanvasWrapView it is never null
     * afterwards, so the result comes down to not having been disposed.
     */
    public boolean isActive() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "47", Boolean.TYPE);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

        if (this.canvasWrapView == null) {
            this.canvasWrapView = this.createCanvasWrapView(this.context);
        }

        return this.canvasWrapView != null && !this.hasDisposed;
    }

    public boolean isDisposed() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "48", Boolean.TYPE);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

        return this.hasDisposed;
    }

    public TinyAppEnv getTinyAppEnv() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "38", TinyAppEnv.class);
            if (proxyResult.isSupported) {
                return (TinyAppEnv) proxyResult.result;
            }
        }

        return this.tinyAppEnv;
    }

    public void setTinyAppJsChannel(BaseJsChannel jsChannel) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(jsChannel, this, instantRunRedirect, "65", BaseJsChannel.class, Void.TYPE).isSupported) {
            return;
        } else {
            this.jsChannel = jsChannel;

            return;
        }
    }

    /**
     * Returns "[AppIdStub]" when no env has been set yet.
     */
    public String getAppId() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "32", String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return this.tinyAppEnv != null ? this.tinyAppEnv.getAppId() : "[AppIdStub]";
    }

    /**
     * Read from the current params, so the value changes when updateCanvas installs new params;
     * equals and hashCode follow it.
     */
    public String getCanvasDomId() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "34", String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return this.tinyCanvasWidgetParams.getDomId();
    }

    private String getPagePath() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "37", String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }

        // Returns "[PagePathStub]" when no env has been set yet.
        return this.tinyAppEnv != null ? this.tinyAppEnv.getPagePath() : "[PagePathStub]";
    }

    public TinyCanvasWidgetParams getTinyCanvasWidgetParams() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "39", TinyCanvasWidgetParams.class);
            if (proxyResult.isSupported) {
                return (TinyCanvasWidgetParams) proxyResult.result;
            }
        }

        return this.tinyCanvasWidgetParams;
    }

    public CanvasElement getCanvas() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "33", CanvasElement.class);
            if (proxyResult.isSupported) {
                return (CanvasElement) proxyResult.result;
            }
        }

        // Null until the backend has been built by the first successful render.
        return this.canvasBackend == null ? null : this.canvasBackend.getCanvas();
    }

    /**
     * Selects the Cube behaviour for touch binding, image data format, biz type, render scene and
     * first-draw trigger; the backend reads it once at creation, so it must be set before the
     * first updateCanvas.
     */
    private volatile boolean isCubeTinyApp;

    public void setIsCubeTinyApp(boolean isCubeTinyApp) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(Boolean.valueOf(isCubeTinyApp), this, instantRunRedirect, "63", Boolean.TYPE, Void.TYPE).isSupported) {
            return;
        } else {
            this.isCubeTinyApp = isCubeTinyApp;
            return;
        }
    }

    /**
     * Sets the flag before replaying, so a replayed task that calls handleCanvasDrawCall runs
     * directly instead of adding to the list being iterated. Holding lock for the whole drain
     * makes concurrent callers wait until the queued work has run, keeping arrival order.
     */
    private void flushBufferedDrawCallListOnCanvasInit() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "30", Void.TYPE).isSupported) {
            return;
        } else {
            synchronized (this.lock) {
                this.hasCanvasGetContext = true;
                this.innerLog("flushBufferedDrawCallList:" + this.bufferedDrawCallList.size());
                Iterator iterator = this.bufferedDrawCallList.iterator();
                while (iterator.hasNext()) {
                    Runnable runnable = (Runnable) iterator.next();
                    runnable.run();
                }

                this.bufferedDrawCallList.clear();
            }
            return;
        }
    }

    /**
     * Runs the queued surface tasks on the UI thread in insertion order, then clears the list.
     */
    private void flushBufferedSurfaceRunnableList() {
        if (instantRunRedirect != null && PatchProxy.proxy(this, instantRunRedirect, "31", Void.TYPE).isSupported) {
            return;
        }

        class FlushSurfaceRunnablesTask implements Runnable {
            @Override
            public void run() {
                Iterator iterator = TinyCanvasWidgetBridge.this.bufferedSurfaceRunnableList.iterator();
                while (iterator.hasNext()) {
                    Runnable runnable = (Runnable) iterator.next();
                    runnable.run();
                }

                TinyCanvasWidgetBridge.this.bufferedSurfaceRunnableList.clear();
            }
        }
        Runnable task = new FlushSurfaceRunnablesTask();

        TinyCanvasUtil.runOnUiThread(task);

    }

    /**
     * Creates the FrameLayout once and stores it in the field itself; later calls return it and
     * ignore the context argument.
     */
    protected FrameLayout createCanvasWrapView(Context context) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(context, this, instantRunRedirect, "22", Context.class, FrameLayout.class);
            if (proxyResult.isSupported) {
                return (FrameLayout) proxyResult.result;
            }
        }

        if (this.canvasWrapView == null) {
            this.canvasWrapView = new FrameLayout(context);
        }

        return this.canvasWrapView;
    }

    /**
     * Only draws with non-null actions are counted; with the default maximum of 2, the third such
     * draw and later ones are counted but not logged.
     */
    @SuppressLint({"DefaultLocale"})
    protected void logForDraw(Object actions, Map<String, Object> data) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { actions, data, Object.class, Map.class, Void.TYPE }, this, instantRunRedirect,
                        "50").isSupported) {
            return;
        } else {
            if (actions != null) {
                if (this.logDrawCallCount < this.logDrawCallMax) {
                    this.innerLog("draw called: extraData=" + data);
                }

                ++this.logDrawCallCount;
            }

            return;
        }
    }

    /**
     * The child fills the wrap view; any earlier child is removed first.
     */
    private void wrapChildView(ViewGroup parentView, View childView) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(new Object[] { parentView, childView, ViewGroup.class, View.class, Void.TYPE }, this,
                        instantRunRedirect, "73").isSupported) {
            return;
        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            parentView.removeAllViews();
            parentView.addView(childView, layoutParams);
            return;
        }
    }

    /**
     * Tags each line with the identity hash code, for example "TinyCanvasWidget(12345):onCreate";
     * this differs from hashCode, which is based on the dom id.
     */
    final void innerLog(String msg) {
        if (instantRunRedirect != null
                && PatchProxy.proxy(msg, this, instantRunRedirect, "46", String.class, Void.TYPE).isSupported) {
            return;
        } else {
            TinyLogUtils.i(String.format("TinyCanvasWidget(%s):%s", String.valueOf(System.identityHashCode(this)), msg));

            return;
        }
    }

    /**
     * Only a TinyCanvasWidgetBridge can compare equal; equality is by canvas dom id, and so is
     * hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(obj, this, instantRunRedirect, "29", Object.class, Boolean.TYPE);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

        if (!(obj instanceof TinyCanvasWidgetBridge)) {
            return false;
        } else {
            TinyCanvasWidgetBridge other = (TinyCanvasWidgetBridge) obj;
            String otherCanvasDomId = other.getCanvasDomId();
            String canvasDomId = this.getCanvasDomId();

            return TextUtils.equals(otherCanvasDomId, canvasDomId);
        }
    }

    /**
     * Consistent with equals: bridges with the same dom id hash alike, and a null id hashes to 0.
     */
    @Override
    public int hashCode() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, instantRunRedirect, "42", Integer.TYPE);
            if (proxyResult.isSupported) {
                return ((Integer) proxyResult.result).intValue();
            }
        }

        String canvasDomId = this.getCanvasDomId();
        return canvasDomId != null ? canvasDomId.hashCode() : 0;
    }

    /**
     * Per-bridge counter that gives each backend creation attempt a distinct traceId suffix.
     */
    private AtomicInteger widgetIdx;
}
