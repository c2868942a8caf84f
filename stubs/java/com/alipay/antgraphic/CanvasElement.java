// Stand-in for the canvas engine's canvas element. It renders nothing: it keeps its options, size,
// listeners, thread and the commands submitted to it, and calls the listeners when the surface is
// created or destroyed, when the context is initialised (first getContext call or first surface),
// when commands are submitted (first screen, then a frame update each time) and on destroy.
// Options without an isolate put the element in the engine's default isolate.
package com.alipay.antgraphic;

import android.content.Context;
import android.view.Surface;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.context2d.Canvas2DContext;
import com.alipay.antgraphic.isolate.CanvasIsolate;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.antgraphic.misc.CanvasOptions;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.antgraphic.thread.BaseCanvasThreadWrap;
import com.alipay.antgraphic.thread.JavaCanvasThreadWrapManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CanvasElement {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static CanvasIsolate defaultIsolate;

    private final CanvasOptions options;
    private final List<CanvasLifeCycleListener> listeners = new CopyOnWriteArrayList<>();
    private final List<String> drawCommands = Collections.synchronizedList(new ArrayList<String>());
    private long nativeHandle;
    private int width;
    private int height;
    private boolean inited;
    private boolean firstScreen;
    private BaseCanvasThreadWrap threadWrap;
    private boolean ownsThread;
    private Canvas2DContext context2d;
    private boolean[] lastDrawFlags;

    public CanvasElement(Context context, CanvasOptions options) {
        this.options = options;
        if (options.canvasIsolate == null) {
            options.canvasIsolate = defaultIsolate();
        }
        this.width = options.canvasWidth;
        this.height = options.canvasHeight;
        this.nativeHandle = NEXT_HANDLE.getAndIncrement();
    }

    private static synchronized CanvasIsolate defaultIsolate() {
        if (defaultIsolate == null) {
            defaultIsolate = new CanvasIsolate("default", "gcanvas");
        }
        return defaultIsolate;
    }

    /** Map form of the options; keeps the ids, isolate, size and scene. */
    public CanvasElement(Context context, Map<String, Object> options) {
        this(context, optionsFromMap(options));
    }

    private static CanvasOptions optionsFromMap(Map<String, Object> map) {
        CanvasOptions opt = new CanvasOptions();
        if (map.get("canvas_isolate") instanceof CanvasIsolate) {
            opt.canvasIsolate = (CanvasIsolate) map.get("canvas_isolate");
        }
        opt.canvasBiz.canvasBizType = CanvasUtil.toStr(map.get("canvasBizType"));
        opt.canvasBiz.canvasBizId = CanvasUtil.toStr(map.get("canvasBizId"));
        opt.canvasId = CanvasUtil.toStr(map.get("canvasId"));
        opt.extraInfo = CanvasUtil.toStr(map.get("extraInfo"));
        opt.canvasIdPrefix = CanvasUtil.toStr(map.get("canvasIdPrefix"));
        opt.renderScene = CanvasUtil.toStr(map.get("renderScene"));
        opt.offscreen = CanvasUtil.toBool(map.get("isOffscreen"), false);
        opt.canvasWidth = CanvasUtil.toInteger(map.get("canvasWidth"));
        opt.canvasHeight = CanvasUtil.toInteger(map.get("canvasHeight"));
        opt.devicePixelRatio = CanvasUtil.toFloat(map.get("devicePixelRatio"), 1f);
        return opt;
    }

    public CanvasOptions getOptions() {
        return options;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public CanvasIsolate getCanvasIsolate() {
        return options.canvasIsolate;
    }

    public String getCanvasSessionId() {
        return options.canvasIsolate != null ? options.canvasIsolate.getId() : null;
    }

    public synchronized boolean isValid() {
        return nativeHandle != 0;
    }

    public synchronized int getWidth() {
        return width;
    }

    public synchronized int getHeight() {
        return height;
    }

    public synchronized void setDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void addLifeCycleListener(CanvasLifeCycleListener listener) {
        listeners.add(listener);
    }

    public void addEventListener(CanvasLifeCycleListener listener) {
        listeners.add(listener);
    }

    public synchronized void setThreadWrap(BaseCanvasThreadWrap threadWrap) {
        this.threadWrap = threadWrap;
    }

    /** With none set, the element takes a Java render thread keyed by its isolate id. */
    public synchronized BaseCanvasThreadWrap getThreadWrap() {
        if (threadWrap == null && nativeHandle != 0) {
            threadWrap = JavaCanvasThreadWrapManager.getInstance()
                    .attachCanvasThread(String.valueOf(getCanvasSessionId()), threadToken());
            ownsThread = true;
        }
        return threadWrap;
    }

    private String threadToken() {
        return "CanvasElement@" + System.identityHashCode(this);
    }

    public String dumpCanvasInfo() {
        JSONObject info = new JSONObject();
        CanvasIsolate isolate = options.canvasIsolate;
        info.put("usedBackendType", isolate != null ? isolate.getConfig().backend : "");
        return info.toJSONString();
    }

    /** Keeps the commands; the first batch counts as first screen, every batch as a frame. */
    public void drawCommands(String commands, boolean clear, boolean swap) {
        boolean first;
        synchronized (this) {
            if (nativeHandle == 0) {
                return;
            }
            drawCommands.add(commands);
            lastDrawFlags = new boolean[]{clear, swap};
            first = !firstScreen;
            firstScreen = true;
        }
        if (first) {
            for (CanvasLifeCycleListener l : listeners) {
                l.onCanvasFirstScreen(new CanvasCommonResult());
            }
        }
        for (CanvasLifeCycleListener l : listeners) {
            l.onCanvasFrameUpdate(new CanvasCommonResult());
        }
    }

    public List<String> getDrawCommands() {
        synchronized (drawCommands) {
            return new ArrayList<>(drawCommands);
        }
    }

    /** The clear and swap flags of the last batch, or null before any. */
    public synchronized boolean[] getLastDrawFlags() {
        return lastDrawFlags;
    }

    public Object getContext(String type, Map<String, Object> attributes) {
        fireInitIfNot();
        return "2d".equals(type) ? getCanvas2DContext() : null;
    }

    public synchronized Canvas2DContext getCanvas2DContext() {
        if (context2d == null) {
            context2d = new Canvas2DContext(this);
        }
        return context2d;
    }

    public void onSurfaceCreated(Surface surface, int width, int height) {
        for (CanvasLifeCycleListener l : listeners) {
            l.onSurfaceCreated(surface, width, height);
        }
        fireInitIfNot();
    }

    public void onSurfaceSizeChanged(Surface surface, int width, int height) {
        // The surface size is the renderer's business; the canvas size stays as set.
    }

    public void onSurfaceDestroyed(Surface surface) {
        for (CanvasLifeCycleListener l : listeners) {
            l.onSurfaceDestroyed(surface);
        }
    }

    private void fireInitIfNot() {
        synchronized (this) {
            if (inited || nativeHandle == 0) {
                return;
            }
            inited = true;
        }
        for (CanvasLifeCycleListener l : listeners) {
            l.onCanvasInit(new CanvasCommonResult());
        }
    }

    public void destroy() {
        long handle;
        synchronized (this) {
            handle = nativeHandle;
            if (handle == 0) {
                return;
            }
            nativeHandle = 0;
            if (ownsThread) {
                JavaCanvasThreadWrapManager.getInstance()
                        .detachCanvasThread(String.valueOf(getCanvasSessionId()), threadToken());
                threadWrap = null;
                ownsThread = false;
            }
        }
        destroyNativeHandle(handle);
        for (CanvasLifeCycleListener l : listeners) {
            l.onCanvasDestroyed(new CanvasCommonResult());
        }
        listeners.clear();
    }

    protected void destroyNativeHandle(long nativeHandle) {
    }
}
