// Stand-in for the canvas engine's lifecycle listener adapter: every callback does nothing.
package com.alipay.antgraphic;

import android.view.Surface;

import com.alipay.antgraphic.misc.CanvasCommonResult;

public class CanvasSimpleLifeCycleListener implements CanvasLifeCycleListener {
    @Override
    public void onCanvasInit(CanvasCommonResult result) {
    }

    @Override
    public void onCanvasFirstScreen(CanvasCommonResult result) {
    }

    @Override
    public void onCanvasFrameUpdate(CanvasCommonResult result) {
    }

    @Override
    public void onCanvasDestroyed(CanvasCommonResult result) {
    }

    @Override
    public void onSurfaceCreated(Surface surface, int width, int height) {
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
    }
}
