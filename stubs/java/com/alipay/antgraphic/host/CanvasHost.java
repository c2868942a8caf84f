// Stand-in for the canvas engine's host registry; keeps the feature-config manager set into it.
package com.alipay.antgraphic.host;

public class CanvasHost {
    private static final CanvasHost INSTANCE = new CanvasHost();

    private volatile BaseCanvasFeatureConfigMgr canvasFeatureConfigMgr;

    public static CanvasHost getInstance() {
        return INSTANCE;
    }

    public void setCanvasFeatureConfigMgr(BaseCanvasFeatureConfigMgr mgr) {
        this.canvasFeatureConfigMgr = mgr;
    }

    public BaseCanvasFeatureConfigMgr getCanvasFeatureConfigMgr() {
        return canvasFeatureConfigMgr;
    }
}
