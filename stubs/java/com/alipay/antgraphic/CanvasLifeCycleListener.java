// Stand-in for the canvas engine's lifecycle listener: the moments a canvas element reports.
package com.alipay.antgraphic;

import android.view.Surface;

import com.alipay.antgraphic.misc.CanvasCommonResult;

public interface CanvasLifeCycleListener {
    void onCanvasInit(CanvasCommonResult result);

    void onCanvasFirstScreen(CanvasCommonResult result);

    void onCanvasFrameUpdate(CanvasCommonResult result);

    void onCanvasDestroyed(CanvasCommonResult result);

    void onSurfaceCreated(Surface surface, int width, int height);

    void onSurfaceDestroyed(Surface surface);
}
