/*
 * A canvas TextureView that ties render watchdog monitoring and per-app render state to its
 * surface and window lifecycle. Each native frame while the view is shown starts render-update
 * detection, each surface texture update stops it, and destroying the surface stops all
 * detections. Attach, detach, first-screen and dispose events go to the RenderStateInfo. Callbacks
 * that touch the monitor or the state synchronize on the view itself.
 */
package com.alipay.mobile.tinycanvas.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;

import com.alipay.antgraphic.CanvasLifeCycleListener;
import com.alipay.antgraphic.misc.CanvasCommonResult;
import com.alipay.antgraphic.view.CanvasTextureView;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.trace.RenderStateInfo;
import com.alipay.mobile.tinycanvas.trace.RenderWatchDogMonitor;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasTextureView extends CanvasTextureView {

    /**
     * This constructor sets neither render state nor watchdog, which is why every use of them
     * checks for null.
     */
    public TinyCanvasTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RenderStateInfo mRenderStateInfo;
    private RenderWatchDogMonitor mWatchDogMonitor;
    /**
     * Field initializers run under both constructors, so this listener always exists;
     * setEventProducer hands it to a producer.
     */
    private HackedScrollTouchListener mHackedScrollTouchListener = new HackedScrollTouchListener();

    public TinyCanvasTextureView(Context context, String appId, String domId, String canvasId) {
        super(context);
        // Render state is looked up by app id and dom id, while the monitor is keyed by app id and
        // canvas id.
        this.mRenderStateInfo = RenderStateInfo.getRenderStateInfo(appId, domId);
        mWatchDogMonitor = new RenderWatchDogMonitor(appId, canvasId, this, mRenderStateInfo);
        TinyLogUtils.logLifeCycle(String.format("CanvasTextureView[%s] create, RenderwatchDogMonitor is (%s)", hashCode(), mWatchDogMonitor.hashCode()));
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        super.onSurfaceTextureUpdated(surface);
        // Pairs with the start in onCanvasFrameUpdatedFromNative: a texture update arriving after
        // a native frame ends the detection that the frame started.
        synchronized (this) {
            if (mWatchDogMonitor != null) {
                mWatchDogMonitor.stopRenderUpdateDetection();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        TinyLogUtils.logLifeCycle(String.format("CanvasTextureView[%s] onSurfaceTextureAvailable", hashCode()));
    }

    /**
     * Heuristic check whether the view is shown, has window focus and,
     * where supported, is attached to a window.
     */
    public boolean isViewShown() {
        boolean viewShown = isShown() && hasWindowFocus();
        // isAttachedToWindow exists only from API 19, so older devices rely on isShown and window
        // focus alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            viewShown = viewShown && isAttachedToWindow();
        }
        return viewShown;
    }

    @Override
    protected void onCanvasFrameUpdatedFromNative(CanvasCommonResult result) {
        super.onCanvasFrameUpdatedFromNative(result);
        // Detection is started only for a visible, focused view, so hidden canvases are not
        // watched.
        if (isViewShown()) {
            synchronized (this) {
                if (mWatchDogMonitor != null) {
                    mWatchDogMonitor.startRenderUpdateDetection();
                }
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        synchronized (this) {
            TinyLogUtils.logLifeCycle(String.format("CanvasTextureView[%s] onSurfaceDestroyed", hashCode()));
            if (mWatchDogMonitor != null) {
                // Detections stop before super handles the destroyed surface, and super's result
                // is returned unchanged.
                mWatchDogMonitor.stopAllDetections();
            }
        }
        return super.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mRenderStateInfo != null) {
            mRenderStateInfo.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRenderStateInfo != null) {
            mRenderStateInfo.onDetachedFromWindow();
        }
    }

    /**
     * Supplies the inner listener so that first-screen callbacks also reach the render state.
     */
    protected CanvasLifeCycleListener getCanvasEventListener() {
        return new TinyCanvasInnerLifeCycleListener(this);
    }

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    private class TinyCanvasInnerLifeCycleListener extends InnerLifeCycleListener {
        public TinyCanvasInnerLifeCycleListener(CanvasTextureView v) {
            super(v);
        }

        @Override
        public void onCanvasFirstScreen(CanvasCommonResult result) {
            super.onCanvasFirstScreen(result);
            onCanvasFirstScreenUpdated();
        }
    }

    /**
     * Public as well as called from the inner listener; a view built from XML attributes has no
     * render state, so this then does nothing.
     */
    public void onCanvasFirstScreenUpdated() {
        synchronized (this) {
            if (mRenderStateInfo != null) mRenderStateInfo.onFirstScreen();
        }
    }

    public void onEmbedViewDisposed() {
        synchronized (this) {
            if (mRenderStateInfo != null) mRenderStateInfo.onEmbedViewDisposed();
        }
    }

    public void setEventProducer(WebEventProducer eventProducer) {
        // Only hands the listener over; it stays inactive until its update() receives a container
        // and a producer.
        eventProducer.setHackedScrollTouchListener(mHackedScrollTouchListener);
    }
}
