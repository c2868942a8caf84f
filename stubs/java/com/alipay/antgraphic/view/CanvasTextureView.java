// Stand-in for the canvas engine's TextureView. It is a real TextureView that listens to its own
// surface texture and tells its canvas element when the surface is created, resized or destroyed;
// frame updates of the element reach onCanvasFrameUpdatedFromNative.
package com.alipay.antgraphic.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.CanvasLifeCycleListener;
import com.alipay.antgraphic.CanvasSimpleLifeCycleListener;
import com.alipay.antgraphic.misc.CanvasCommonResult;

import java.lang.ref.WeakReference;

public class CanvasTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private CanvasElement canvas;
    private Surface surface;

    public CanvasTextureView(Context context) {
        this(context, null);
    }

    public CanvasTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setCanvas(CanvasElement canvas) {
        this.canvas = canvas;
        canvas.addLifeCycleListener(getCanvasEventListener());
    }

    public CanvasElement getCanvas() {
        return canvas;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        if (canvas != null) {
            canvas.onSurfaceCreated(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        if (canvas != null && surface != null) {
            canvas.onSurfaceSizeChanged(surface, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (surface != null) {
            if (canvas != null) {
                canvas.onSurfaceDestroyed(surface);
            }
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    protected void onCanvasFrameUpdatedFromNative(CanvasCommonResult result) {
    }

    protected CanvasLifeCycleListener getCanvasEventListener() {
        return new InnerLifeCycleListener(this);
    }

    public static class InnerLifeCycleListener extends CanvasSimpleLifeCycleListener {
        private final WeakReference<CanvasTextureView> view;

        public InnerLifeCycleListener(CanvasTextureView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void onCanvasFrameUpdate(CanvasCommonResult result) {
            CanvasTextureView v = view.get();
            if (v != null) {
                v.onCanvasFrameUpdatedFromNative(result);
            }
        }
    }
}
