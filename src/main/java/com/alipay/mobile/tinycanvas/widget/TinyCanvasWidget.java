/*
 * Hosts one canvas element inside a FrameLayout container for a mini-app page and forwards the
 * container's touch events to a JS channel. createView builds the container, and each updateCanvas
 * call goes through onCanvasAttributesChanged, which binds events, sets the background, builds the
 * CanvasElement and its view on first use, and on later updates resizes the element. Surface
 * callbacks are buffered until the element exists, and resize calls are buffered under a lock
 * until the element reports onCanvasInit. dispose unbinds events, destroys the element, releases
 * the cached view and the render thread, and marks the widget inactive.
 */
package com.alipay.mobile.tinycanvas.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.engine.api.EngineStack;
import com.alibaba.ariver.engine.api.RVEngine;
import com.alibaba.ariver.kernel.api.node.Node;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.CanvasSimpleLifeCycleListener;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.antgraphic.misc.CanvasOptions;
import com.alipay.antgraphic.thread.BaseCanvasThreadWrap;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrap;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrapManager;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.TinyCanvasElement;
import com.alipay.mobile.tinycanvas.TinyCanvasElementManager;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.debug.CanvasDebugView;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;
import com.alipay.mobile.tinycanvas.misc.BaseJsChannel;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.trace.error.InitFailedEvent;
import com.alipay.mobile.tinycanvas.trace.perform.PerformanceEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.view.EmbedCanvas;
import com.alipay.mobile.tinycanvas.view.ExternalSurfaceCanvasView;
import com.alipay.mobile.tinycanvas.view.TinyCanvasTextureView;
import com.alipay.mobile.tinycanvas.view.WebEventProducer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasWidget {
    /**
     * Null until initCanvasBackendIfNot succeeds, and null again after dispose.
     */
    CanvasElement canvasElement;
    private FrameLayout canvasWrapView;
    /**
     * False until the first attribute update arrives; the first update skips the resize check, and
     * resetState sets this back to false.
     */
    private volatile boolean isReceivedRender = false;
    /**
     * Set once the backend and its view are built; it decides whether handleSurfaceRunnable runs a
     * callback now or buffers it, and dispose clears it.
     */
    private volatile boolean isCanvasCreated = false;
    /**
     * Written by the lifecycle listener's surface and destroy callbacks and read through
     * surfaceAvailable.
     */
    private volatile boolean isCanvasSurfaceCreated = false;

    /**
     * Guards bufferedDrawCallList and the moment hasCanvasGetContext turns true, so a queued call
     * cannot be missed by the flush.
     */
    private final Object lock = new Object();
    /**
     * Upper bound on queued draw calls before onCanvasInit.
     */
    private final int DRAW_CALL_BUF_SIZE = 4096;
    private Context context;
    private TinyAppEnv tinyAppEnv;
    private View canvasView;
    /**
     * Construction time in wall-clock milliseconds, handed to CanvasDebugView.
     */
    private long mStartMillSecond;
    /**
     * Elapsed-realtime stamp from setFirstNBRenderInit; 0 means never set, and the first-draw cost
     * trace is then skipped.
     */
    private long mNBRenderInitTime = 0;
    /**
     * Passed as the validity flag of the first-draw cost trace.
     */
    private boolean mNBRenderInitTimeValid = true;
    /**
     * Elapsed-realtime stamp of the first onSurfaceCreated only; later surface creations keep the
     * first value.
     */
    private long mSurfaceReadyTime = 0;
    /**
     * Self-draw surface callbacks that arrived before the backend existed, replayed on the UI
     * thread by flushBufferedSurfaceRunnableList.
     */
    private List<Runnable> bufferedSurfaceRunnableList;
    /**
     * Draw calls received before onCanvasInit, held in arrival order under lock.
     */
    private List<Runnable> bufferedDrawCallList;
    /**
     * Turns true in flushBufferedDrawCallListOnCanvasInit; after that, handleCanvasDrawCall runs
     * calls directly without the lock.
     */
    private volatile boolean hasCanvasGetContext;
    /**
     * Created on demand by tryBindViewEvent and set to null by unbindEvent, so each rebind gets a
     * new producer.
     */
    private WebEventProducer eventProducer;
    /**
     * True only after bindTouchEvent reports success, which stops tryBindViewEvent from binding
     * again.
     */
    private volatile boolean eventBound;
    private BaseJsChannel jsChannel;
    /**
     * 记录当前的viewId
     */
    private String viewId;
    /**
     * Identifies this widget when the render thread is released in detachCanvasThread.
     */
    private String canvasRenderThreadToken;
    /**
     * 缓存的canvas view
     */
    private View cachedTextureView;
    /**
     * 画布相关属性
     */
    private TinyCanvasWidgetParams tinyCanvasWidgetParams;
    /**
     * Weak, so the widget does not keep its owner alive; used to flush the owner's render
     * callbacks when a surface is created.
     */
    private WeakReference<EmbedCanvas> mEmbedCanvas;

    private volatile boolean hasDisposed; //当前Widget的是否已经被销毁过
    private CanvasDebugView mCanvasDebugView;
    /**
     * Render thread cached by changeCanvasDimension the first time it posts through the element's
     * thread wrap, then reused until detachCanvasThread clears it.
     */
    volatile JavaCanvasThreadWrap javaCanvasThreadWrap;

    /**
     * Example of the token: an identity hash of 12345 and a creation time of 1000 give
     * "12345_1000".
     */
    public TinyCanvasWidget(Context context) {
        innerLog("onCreate");
        mStartMillSecond = System.currentTimeMillis();
        this.context = context;
        hasDisposed = false;
        tinyCanvasWidgetParams = new TinyCanvasWidgetParams();
        bufferedSurfaceRunnableList = new ArrayList<>();
        bufferedDrawCallList = new ArrayList<>();
        canvasRenderThreadToken = System.identityHashCode(this) + "_" + System.currentTimeMillis();
    }

    public void setTinyAppEnv(TinyAppEnv tinyAppEnv) {
        this.tinyAppEnv = tinyAppEnv;
    }

    /**
     * 创建并返回画布外部的容器View，该容器View内的布局由Canvas内部管理
     *
     * @param tinyAppEnv canvas所在的基本环境信息
     * @return 用于容纳canvas内部布局的容器View
     */
    public View createView(TinyAppEnv tinyAppEnv) {
        // Only the first environment is kept; one set earlier through setTinyAppEnv is not
        // replaced.
        initTinyAppEnvIfNot(tinyAppEnv);
        canvasWrapView = createCanvasWrapView(context);
        return canvasWrapView;
    }

    /**
     * 记录NBRender初始化的时间点
     */
    public void setFirstNBRenderInit() {
        mNBRenderInitTime = SystemClock.elapsedRealtime();
    }

    public void setFirstNBRenderInvalid() {
        mNBRenderInitTimeValid = false;
    }


    /**
     * 更新画布各个属性
     *
     * @param canvasAttrs 当前画布的所有属性
     */
    public void updateCanvas(TinyCanvasWidgetParams canvasAttrs) {
        // Passing the same params object the widget already holds is a no-op even if its fields
        // changed; isActive may create the container as a side effect.
        if (canvasAttrs == null) {
            TinyLogUtils.e("updateCanvas failed canvasAttrs is null");
        } else if (canvasAttrs == tinyCanvasWidgetParams) {
            innerLog("no need update canvas");
        } else if (!isActive()) {
            TinyLogUtils.e("update canvas failed is not active");
        } else {
            onCanvasAttributesChanged(canvasAttrs);
        }
    }


    /**
     * canvas的真实surface是否已经创建
     *
     * @return canvas的真实surface是否已经创建
     */
    public boolean surfaceAvailable() {
        synchronized (this) {
            return isCanvasSurfaceCreated;
        }
    }

    /**
     * 根据当前的eventBindParam绑定事件
     */
    public void tryBindViewEventIfNeed() {
        // Passes reBind as false, so an existing binding stays as it is and only a missing one is
        // attempted.
        if (!tinyCanvasWidgetParams.isOffscreen()) {
            tryBindViewEvent(tinyCanvasWidgetParams.isDisableScroll(), false, tinyCanvasWidgetParams.getBindEvents());
        }
    }

    @UiThread
    public void dispose() {
        // Guarded by hasDisposed, so a second call does nothing; events are unbound first, then
        // the element is destroyed and the cached view is told it was disposed.
        if (!hasDisposed) {
            unbindEvent();
            if (canvasElement != null) {
                TinyLogUtils.logLifeCycle(String.format("CanvasElement Destroy %s", canvasElement.hashCode()));
                canvasElement.destroy();
                canvasElement = null;
            }
            if (cachedTextureView != null && cachedTextureView instanceof TinyCanvasTextureView) {
                ((TinyCanvasTextureView) cachedTextureView).onEmbedViewDisposed();
                cachedTextureView = null;
            }

            /**
             * Widget 被 dispose 后，回收持有的渲染线程资源
             */
            detachCanvasThread();

            jsChannel = null;
            isCanvasCreated = false;
            // From here isActive returns false, so updateCanvas refuses any further updates.
            hasDisposed = true;
        }
    }

    @UiThread
    public void onRecycled() {
        // Relies on the element having been built by TinyCanvasElementManager as a
        // TinyCanvasElement; without an element nothing happens.
        if (canvasElement != null) {
            ((TinyCanvasElement) canvasElement).onRecycled();
        }
    }

    private void initTinyAppEnvIfNot(TinyAppEnv tinyAppEnv) {
        if (this.tinyAppEnv == null) {
            this.tinyAppEnv = tinyAppEnv;
        }
    }


    /**
     * 画布属性（宽高、背景色、事件绑定）变化时更新画布
     */
    @SuppressLint("DefaultLocale")
    private void onCanvasAttributesChanged(TinyCanvasWidgetParams tinyCanvasWidgetParams) {
        try {
            // Read before the flag is set, so only the very first update counts as the first
            // render.
            boolean isFirstRender = !isReceivedRender;
            isReceivedRender = true;
            int curWidth = tinyCanvasWidgetParams.getCanvasWidth();
            int curHeight = tinyCanvasWidgetParams.getCanvasHeight();
            // The new and old scroll settings are read before the params are swapped; a change
            // forces a rebind, for example old false and new true gives reBind true, so events are
            // unbound and bound again with scrolling disabled.
            boolean cacheDisableScroll = tinyCanvasWidgetParams.isDisableScroll();
            boolean formerDisableScroll = this.tinyCanvasWidgetParams.isDisableScroll();
            this.tinyCanvasWidgetParams = tinyCanvasWidgetParams;
            if (!tinyCanvasWidgetParams.isOffscreen()) {
                tryBindViewEvent(cacheDisableScroll, formerDisableScroll != cacheDisableScroll, tinyCanvasWidgetParams.getBindEvents());
                if (!isSelfDraw()) {
                    // In self-draw mode the container background is left alone.
                    canvasWrapView.setBackgroundColor(TinyCanvasUtil.convertColor(tinyCanvasWidgetParams.getBackgroundColor(), false));
                }
            }
            // Builds the backend on the first update; if building failed earlier, each later
            // update tries again.
            initCanvasBackendIfNot(tinyCanvasWidgetParams);
            // On the first render the element has just been built from these params, so no resize
            // is attempted.
            if (!isFirstRender) {
                // Example: the element is 300x150 and the params ask for 600x300, so
                // changeCanvasDimension(600, 300) is queued; equal sizes skip it.
                int curCanvasWidth = canvasElement.getWidth();
                int curCanvasHeight = canvasElement.getHeight();
                if ((curCanvasWidth != curWidth) || (curCanvasHeight != curHeight)) {
                    innerLog(String.format("changeCanvasDimTo(px):(%d,%d)->(%d,%d)",
                            curCanvasWidth, curCanvasHeight, curWidth, curHeight));
                    changeCanvasDimension(curWidth, curHeight);
                }
            }
        } catch (Exception ex) {
            // Any failure is only logged, and the new params have already replaced the old ones by
            // then.
            TinyLogUtils.e("AntCanvas:Tiny", ex);
        }
    }

    /**
     * 初始化Canvas Backend
     */
    private void initCanvasBackendIfNot(TinyCanvasWidgetParams widgetParams) {
        if (canvasElement != null) {
            innerLog("canvas backend already init");
        } else {
            // Read outside the try so the failure trace below can still report it.
            String appId = getAppId();
            String canvasDomId = widgetParams.getDomId();
            try {
                String canvasSessionId = widgetParams.getCanvasSessionId();
                String canvasId = widgetParams.getCanvasId();
                boolean useExternalTexture = isSelfDraw();
                // Options combine the isolate for this session, the canvas id, the self-draw flag,
                // the page path, the DOM id, the page id and the widget params.
                CanvasOptions option = TinyCanvasElementManager.buildCanvasOpt(
                        TinyCanvasIsolateManager.getInstance().getCanvasIsolate(canvasSessionId), canvasId, false,
                        useExternalTexture, getPagePath(), getCanvasDomId(), tinyAppEnv.getPageId(), widgetParams);
                TinyLogUtils.logLifeCycle(String.format("CanvasWidget[%s] create canvasElement", hashCode()));
                CanvasElement curCanvas = TinyCanvasElementManager.createCanvasElement(canvasSessionId, canvasId, option);
                initCanvasListener(curCanvas);
                // Self-draw gets an external-surface view, an offscreen canvas gets no view, and
                // any other case gets a texture view.
                View retView;
                //自渲染模式
                if (useExternalTexture) {
                    retView = createOnScreenSelfDrawCanvasView(canvasWrapView, curCanvas);
                } else {
                    //离屏画布无需创建canvasview
                    if (widgetParams.isOffscreen()) {
                        retView = null;
                    } else {
                        retView = createOnScreenCanvasView(canvasWrapView, curCanvas, appId, canvasDomId, canvasId);
                    }
                }
                canvasView = retView;
                // Assigned only after the view and the listener are set up, so an exception
                // earlier leaves the element null and the next update retries.
                canvasElement = curCanvas;
                /**
                 * 画布初始化之后处理缓存的surface函数列表
                 */
                if (useExternalTexture) {
                    // Replays surface callbacks that came in before the element existed; the
                    // replay is posted to the UI thread.
                    flushBufferedSurfaceRunnableList();
                }
                isCanvasCreated = true;
            } catch (Exception ex) {
                TinyLogUtils.e("AntCanvas:Tiny", ex);
                // Records the failure with the app id so it can be traced.
                InitFailedEvent.traceInitFailedEvent(appId, "init_event_failed", "CanvasBackend InitFailed");
            }
        }
    }

    /**
     * 根据指定容器和指定的Canvas内容创建适当的CanvasView
     *
     * @param wrapView 容器View
     * @param currentCanvas Canvas
     * @param appId 应用ID
     * @param canvasDomId DomID
     * @param canvasId 画布ID
     * @return 创建的CanvasView
     */
    private View createOnScreenCanvasView(ViewGroup wrapView, CanvasElement currentCanvas,
                                          String appId, String canvasDomId, String canvasId) {
        // The texture view is given the canvas, placed as the container's only child and cached
        // for later rewrapping or disposal.
        CanvasTextureView textureView = new TinyCanvasTextureView(context, appId, canvasDomId, canvasId);
        textureView.setCanvas(currentCanvas);
        wrapChildView(wrapView, textureView);
        cachedTextureView = textureView;
        /**
         * 已存在的 eventProducer 赋值给新建的 view
         */
        if (eventProducer != null) {
            ((TinyCanvasTextureView) cachedTextureView).setEventProducer(eventProducer);
        }
        return textureView;
    }

    /**
     * 自渲染Canvas，内部含外部Surface相关参数通知接口。
     *
     * @param surface  Surface对象,外部初始化用于内部渲染
     * @param width    Surface的宽
     * @param height   Surface的高
     * @param callback onFrame回调
     */
    public void onSurfaceAvailable(final Surface surface, final int width, final int height, final ValueCallback<Integer> callback) {
        // Ignored outside self-draw mode; the runnable looks up the external-surface view only
        // when it runs, so a buffered call finds a view created afterwards.
        if (isSelfDraw()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ExternalSurfaceCanvasView curCanvasView = getUCEmbedCanvasView();
                    if (curCanvasView != null) {
                        curCanvasView.onSurfaceAvailable(surface, width, height, callback);
                    }
                }
            };
            handleSurfaceRunnable(runnable);
        }
    }

    /**
     * Same buffering as onSurfaceAvailable: ignored outside self-draw, and the view is looked up
     * at run time.
     */
    public void onSurfaceSizeChanged(final Surface surface, final int width, final int height) {
        if (isSelfDraw()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ExternalSurfaceCanvasView curCanvasView = getUCEmbedCanvasView();
                    if (curCanvasView != null) {
                        curCanvasView.onSurfaceSizeChanged(surface, width, height);
                    }
                }
            };
            handleSurfaceRunnable(runnable);
        }
    }

    /**
     * Same buffering as onSurfaceAvailable, so a destroy that arrives before creation is replayed
     * in order after the earlier buffered calls.
     */
    public void onSurfaceDestroyed(final Surface surface) {
        if (isSelfDraw()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ExternalSurfaceCanvasView curCanvasView = getUCEmbedCanvasView();
                    if (curCanvasView != null) {
                        curCanvasView.onSurfaceDestroyed(surface);
                    }
                }
            };
            handleSurfaceRunnable(runnable);
        }
    }

    /**
     * 创建外部Surface模式的CanvasView
     *
     * @param wrapView 容器View
     * @param currentCanvas Canvas
     * @return 创建的CanvasView
     */
    private View createOnScreenSelfDrawCanvasView(ViewGroup wrapView, CanvasElement currentCanvas) {
        // The container keeps this view as its only child, which is where getUCEmbedCanvasView
        // looks for it.
        ExternalSurfaceCanvasView canvasTextureView = new ExternalSurfaceCanvasView(context);
        canvasTextureView.setCanvasObject(currentCanvas); //资源句柄传入
        wrapChildView(wrapView, canvasTextureView);
        cachedTextureView = canvasTextureView;
        return canvasTextureView;
    }

    /**
     * 添加生命周期监听
     *
     * @param canvasBackend Canvas
     */
    private void initCanvasListener(final CanvasElement canvasBackend) {
        // Each callback updates widget state: surface flags, timing stamps, queued draw calls and
        // the debug view.
        CanvasSimpleLifeCycleListener listener = new CanvasSimpleLifeCycleListener() {
            @Override
            public void onSurfaceCreated(Surface surface, int width, int height) {
                innerLog("CanvasElement Callback on onSurfaceCreated");
                if (mSurfaceReadyTime == 0) {
                    mSurfaceReadyTime = SystemClock.elapsedRealtime();
                }

                // From here surfaceAvailable returns true; the owner, if it is still reachable,
                // flushes its pending render callbacks.
                isCanvasSurfaceCreated = true;
                if (mEmbedCanvas != null && mEmbedCanvas.get() != null) {
                    mEmbedCanvas.get().flushRenderCallback();
                }
            }

            @Override
            public void onSurfaceDestroyed(Surface surface) {
                innerLog("CanvasElement Callback on onSurfaceDestroyed");
                isCanvasSurfaceCreated = false;
            }

            @Override
            public void onCanvasInit(CanvasCommonResult result) {
                // Queued draw calls are drained first, so resizes requested before init run before
                // any debug work.
                flushBufferedDrawCallListOnCanvasInit();
                innerLog("CanvasElement Callback on CanvasInit");
                if (canvasWrapView != null && mCanvasDebugView != null) {
                    // The dump is read on the callback's thread, and only the view changes are
                    // posted to the container's UI thread.
                    final String dumpInfo = canvasBackend.dumpCanvasInfo();
                    canvasWrapView.post(new Runnable() {
                        @Override
                        public void run() {
                            mCanvasDebugView.setCanvasDumpInfo(dumpInfo);
                            mCanvasDebugView.addDebugView(canvasWrapView, getAppId());
                        }
                    });
                }
            }

            @Override
            public void onCanvasDestroyed(CanvasCommonResult result) {
                isCanvasSurfaceCreated = false;
            }

            @Override
            public void onCanvasFirstScreen(CanvasCommonResult result) {
                innerLog("onCanvasFirstScreen");
                // Looks up the web engine for this app id to find how many pages are alive.
                RVEngine engine = EngineStack.getInstance().getByInstanceId("WEB", getAppId());
                if (null != engine) {
                    Node node = engine.getNode();
                    if (null != node) {
                        App app = node.bubbleFindNode(App.class);
                        /**
                         * 只在仅有一个存活页面时记录 first draw call binding
                         */
                        if (null != app && app.getAlivePageCount() == 1) {
                            PerformanceEvent.stub(getAppId(), "Attr_FIRST_DRAW_CALL_BINDING", SystemClock.elapsedRealtime());
                        }
                    }
                }
                /**
                 * 记录NBRenderInit到首屏的耗时和NBRenderInit到surfaceReady的耗时，用于性能监控
                 */
                if (mNBRenderInitTime != 0) {
                    // Example: init at 1000 ms, first screen at 1800 ms and surface ready at 1200
                    // ms give a draw-call cost of 800 and a surface cost of 200; if no surface was
                    // recorded, the surface cost stays 0.
                    long drawCallCostTime = SystemClock.elapsedRealtime() - mNBRenderInitTime;
                    long nbRenderToSurfaceCost = 0;
                    if (mSurfaceReadyTime > 0) {
                        nbRenderToSurfaceCost = mSurfaceReadyTime - mNBRenderInitTime;
                    }
                    PerformanceEvent.traceFirstDrawCallCost(getAppId(), getCanvasDomId(), 1, drawCallCostTime, nbRenderToSurfaceCost, mNBRenderInitTimeValid);
                }
            }


            @Override
            public void onCanvasFrameUpdate(final CanvasCommonResult result) {
                if (mCanvasDebugView != null) {
                    mCanvasDebugView.updateFpsInfo();
                }
            }
        };
        canvasBackend.addLifeCycleListener(listener);
    }

    /**
     * Wrapped in handleCanvasDrawCall, so a resize requested before onCanvasInit waits in the
     * queue; the inner runnable checks the element again because it may run after dispose.
     */
    private void changeCanvasDimension(final int width, final int height) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                innerLog("changeCanvasDimension exec:" + width + "," + height);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (canvasElement != null) {
                            canvasElement.setDimension(width, height);
                        }
                        innerLog("canvasBackend setCanvasDimension :" + width + "," + height);
                    }
                };
                // Off the main thread the resize runs inline; on the main thread it is posted to a
                // render thread instead.
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    // 当前不在主线程，直接执行
                    r.run();
                    return;
                }
                // Copies the volatile field once, so the null check and the post use the same
                // value.
                JavaCanvasThreadWrap threadWrapCache = javaCanvasThreadWrap;
                if (threadWrapCache != null) {
                    // 绑定到了渲染线程，则 post 到渲染线程执行
                    threadWrapCache.post(r);
                } else if (Looper.getMainLooper() != Looper.myLooper()) {
                    r.run();
                } else {
                    // Uses the element's own thread wrap and caches it when it is a
                    // JavaCanvasThreadWrap, so later resizes and detachCanvasThread can use it.
                    BaseCanvasThreadWrap threadWrap = getCanvas().getThreadWrap();
                    if (threadWrap != null) {
                        threadWrap.post(r);
                        // 缓存渲染线程
                        if (threadWrap instanceof JavaCanvasThreadWrap) {
                            javaCanvasThreadWrap = (JavaCanvasThreadWrap) threadWrap;
                        }
                    }
                }
            }
        };
        handleCanvasDrawCall(runnable);
    }

    private void handleCanvasDrawCall(Runnable runnable) {
        // Fast path without the lock once the context flag is set.
        if (hasCanvasGetContext) {
            runnable.run();
        } else {
            TinyLogUtils.i("handleCanvasDrawCall:context type not set, enqueue draw call");
            synchronized (lock) {
                // The queue holds at most 4096 calls; the 4097th and any later ones are dropped
                // and logged, not run. A flush that set the flag meanwhile has drained the queue,
                // so the call runs now.
                if (hasCanvasGetContext) {
                    runnable.run();
                } else if (bufferedDrawCallList.size() < DRAW_CALL_BUF_SIZE) {
                    bufferedDrawCallList.add(runnable);
                } else {
                    TinyLogUtils.e("handleCanvasDrawCall exceed max call buffer size");
                }
            }
        }
    }

    private void tryBindViewEvent(boolean disableScroll, boolean reBind, List<String> bindEvents) {
        // Events bind to the container; with no container, nothing is bound or unbound.
        View eventTargetView = getEventTargetView();
        if (eventTargetView == null) {
            TinyLogUtils.e("tryBindViewEvent target view is null");
        } else {
            if (reBind) {
                // Unbinding also discards the producer, so a fresh one is created below.
                unbindEvent();
            }
            if (!eventBound) {
                boolean bindRes;
                if (eventProducer == null) {
                    eventProducer = createWebEventProducer();
                    // In self-draw mode cachedTextureView holds an ExternalSurfaceCanvasView,
                    // which takes no event producer.
                    if (cachedTextureView instanceof TinyCanvasTextureView) {
                        ((TinyCanvasTextureView) cachedTextureView).setEventProducer(eventProducer);
                    }
                }

                bindRes = eventProducer.bindTouchEvent(eventTargetView, disableScroll);
                innerLog(String.format("bindTouchEvent(web): mixRender=%s,bindResult=%s",
                        TinyCanvasUtil.isEmbedMixRender(eventTargetView), bindRes));
                // A failed bind leaves this false, so the next call tries again.
                eventBound = bindRes;
            }
        }
    }

    /**
     * Unbinds from the current container, drops the producer and clears the bound flag; with no
     * container it does nothing.
     */
    private void unbindEvent() {
        View eventTarget = getEventTargetView();
        if (eventTarget != null) {
            if (eventProducer != null) {
                eventProducer.unbindTouchEvent(eventTarget);
                eventProducer = null;
            }
            eventBound = false;
        }
    }

    private View getEventTargetView() {
        return canvasWrapView;
    }

    public WebEventProducer createWebEventProducer() {
        // Each web event is forwarded to notifyGestureEvent; the MotionEvent itself is not passed
        // on.
        WebEventProducer ret = new WebEventProducer(context, new WebEventProducer.WebEventHandler() {
            @Override
            public void dispatchWebEvent(String eventName, MotionEvent event,
                                         JSONObject touchDetail) {
                notifyGestureEvent(eventName, touchDetail);
            }
        });
        // Needs tinyAppEnv to be set before any binding happens.
        ret.setClient(tinyAppEnv.getClient());
        return ret;
    }

    /**
     * Events are dropped while no JS channel is set; otherwise the DOM id, when not empty, is
     * written into the detail object itself as "element".
     */
    private void notifyGestureEvent(String eventName, JSONObject detail) {
        if (jsChannel != null) {
            if (!TextUtils.isEmpty(getCanvasDomId())) {
                detail.put("element", getCanvasDomId());
            }
            jsChannel.sendEventToJs(eventName, detail);
        }
    }

    private void detachCanvasThread() {
        if (null != javaCanvasThreadWrap) {
            innerLog("detachCanvasThread:" + javaCanvasThreadWrap);
            // The thread is released by its session id together with this widget's token, which is
            // unique per instance because it combines the identity hash code and creation time.
            JavaCanvasThreadWrapManager.getInstance().detachCanvasThread(javaCanvasThreadWrap.getSessionId(),
                    canvasRenderThreadToken);
            javaCanvasThreadWrap = null;
        }
    }

    /**
     * Creates the container on demand as a side effect, and returns false once the widget has been
     * disposed.
     */
    public boolean isActive() {
        if (canvasWrapView == null) {
            canvasWrapView = createCanvasWrapView(context);
        }
        return canvasWrapView != null && !hasDisposed;
    }

    public boolean isSelfDraw() {
        return tinyAppEnv != null && tinyAppEnv.isSelfDraw();
    }

    public boolean isDisposed() {
        return hasDisposed;
    }

    public TinyAppEnv getTinyAppEnv() {
        return tinyAppEnv;
    }

    public void setTinyAppJsChannel(BaseJsChannel jsChannel) {
        this.jsChannel = jsChannel;
    }

    public String getAppId() {
        // Falls back to a fixed placeholder when no environment is set.
        return tinyAppEnv != null ? tinyAppEnv.getAppId() : "[AppIdStub]";
    }

    public String getCanvasDomId() {
        // Prefers the DOM id held in the current params, and uses viewId only when there are no
        // params.
        return tinyCanvasWidgetParams != null ? tinyCanvasWidgetParams.getDomId() : viewId;
    }

    public void setViewId(String viewId) {
        // The id is written into the current params object, so params passed to a later
        // updateCanvas carry their own DOM id instead.
        if (tinyCanvasWidgetParams != null) {
            tinyCanvasWidgetParams.setDomId(viewId);
        } else {
            this.viewId = viewId;
        }
    }

    private String getPagePath() {
        return tinyAppEnv != null ? tinyAppEnv.getPagePath() : "[PagePathStub]";
    }

    public CanvasElement getCanvas() {
        return canvasElement;
    }

    public Bitmap getSnapshot() {
        // Null when the view is not a TextureView, including offscreen canvases, where no view is
        // created.
        return canvasView instanceof TextureView ? ((TextureView) canvasView).getBitmap() : null;
    }

    private void handleSurfaceRunnable(Runnable runnable) {
        // Before the backend exists, callbacks are buffered in arrival order for
        // flushBufferedSurfaceRunnableList.
        if (isCanvasCreated) {
            runnable.run();
        } else {
            bufferedSurfaceRunnableList.add(runnable);
        }
    }

    /**
     * 在canvas初始化时刷新缓存的drawcall
     */
    private void flushBufferedDrawCallListOnCanvasInit() {
        // The flag is set and the queue drained under the same lock, so a concurrent
        // handleCanvasDrawCall either queues before the drain or runs directly after it.
        synchronized (lock) {
            hasCanvasGetContext = true;
            innerLog("flushBufferedDrawCallList:" + bufferedDrawCallList.size());
            for (Runnable runnable : bufferedDrawCallList) {
                runnable.run();
            }
            bufferedDrawCallList.clear();
        }
    }

    private void flushBufferedSurfaceRunnableList() {
        // Drained on the UI thread, in the order the callbacks arrived.
        Runnable flushRunnable = new Runnable() {
            @Override
            public void run() {
                for (Runnable runnable : bufferedSurfaceRunnableList) {
                    runnable.run();
                }
                bufferedSurfaceRunnableList.clear();
            }
        };
        TinyCanvasUtil.runOnUiThread(flushRunnable);
    }

    /**
     * Clears both queues and the first-render flag; hasCanvasGetContext and isCanvasCreated are
     * kept, so later calls still run directly.
     */
    public void resetState() {
        bufferedDrawCallList.clear();
        bufferedSurfaceRunnableList.clear();
        isReceivedRender = false;
    }

    private ExternalSurfaceCanvasView getUCEmbedCanvasView() {
        // Checks child 0 because wrapChildView leaves exactly one child in the container.
        return canvasWrapView != null && (canvasWrapView.getChildAt(0) instanceof ExternalSurfaceCanvasView)
                ? (ExternalSurfaceCanvasView) canvasWrapView.getChildAt(0)
                : null;
    }

    /**
     * 根据传递的context创建内部容纳layout的外部容器View
     *
     * @param context 上下文
     * @return 容器View
     */
    protected FrameLayout createCanvasWrapView(Context context) {
        // Creates the container once; the debug view is created only together with a new container
        // and only when debug tips are enabled.
        if (canvasWrapView == null) {
            canvasWrapView = new FrameLayout(context);
            if (shouldShowDebugTip()) {
                mCanvasDebugView = new CanvasDebugView(context, mStartMillSecond);
            }
        }
        return canvasWrapView;
    }

    /**
     * 返回一个全新的容器View，将内容视图设置到新容器内
     *
     * @param context 上下文
     * @return 新的容器View
     */
    public FrameLayout getNewCanvasWrapView(Context context) {
        // Dropping the container and the bound flag makes the next tryBindViewEvent bind to the
        // new container.
        canvasWrapView = null;
        eventBound = false;
        if (cachedTextureView != null) {
            ((ViewGroup) cachedTextureView.getParent()).removeAllViews();
            // The cached view is detached from its old parent and becomes the new container's only
            // child; the background is applied again outside self-draw.
            ViewGroup wrapView = createCanvasWrapView(context);
            wrapChildView(wrapView, cachedTextureView);
            if (tinyCanvasWidgetParams != null && !tinyCanvasWidgetParams.isOffscreen()) {
                if (!isSelfDraw()) {
                    canvasWrapView.setBackgroundColor(TinyCanvasUtil.convertColor(tinyCanvasWidgetParams.getBackgroundColor(), false));
                }
            }
        }
        // Returns the container built above, or a new empty one when there is no cached view.
        return createCanvasWrapView(context);
    }

    private void wrapChildView(ViewGroup wrapView, View child) {
        // Removing all views first keeps the container at a single child that fills it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        wrapView.removeAllViews();
        wrapView.addView(child, params);
    }

    final void innerLog(String msg) {
        TinyLogUtils.i(String.format("TinyCanvasWidget(%s):%s", String.valueOf(System.identityHashCode(this)), msg));
    }

    /**
     * H5 debug模式下 && (开发者模式下打开 || 通过接口设置显示debug视图) 需要显示debugView调试帮助视图
     */
    private boolean shouldShowDebugTip() {
        // Needs H5 debug mode together with either the developer preference set to "1" or the
        // config service enabling the debug view for this app.
        return H5Utils.isDebug() && ("1".equals(PreferenceManager.getDefaultSharedPreferences(H5Utils.getContext()).getString("native_canvas_dev_mode_setting", "0"))
                || CanvasConfigService.shouldShowDebugView(getAppId()));
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the DOM id, and so does hashCode.
        return !(obj instanceof TinyCanvasWidget) ? false : TextUtils.equals(((TinyCanvasWidget) obj).getCanvasDomId(), getCanvasDomId());
    }

    @Override
    public int hashCode() {
        // Uses the same DOM id as equals, and returns 0 when it is null.
        String canvasDomId = getCanvasDomId();
        return canvasDomId != null ? canvasDomId.hashCode() : 0;
    }

    public void setOwner(EmbedCanvas container) {
        // Held weakly, so getOwner returns null once the owner has been collected.
        mEmbedCanvas = new WeakReference<EmbedCanvas>(container);
    }

    public Object getOwner() {
        return mEmbedCanvas == null ? null : mEmbedCanvas.get();
    }

}
