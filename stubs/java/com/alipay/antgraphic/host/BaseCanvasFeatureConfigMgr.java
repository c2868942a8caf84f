// Stand-in for the canvas engine's host hook through which the engine asks for feature config.
package com.alipay.antgraphic.host;

public abstract class BaseCanvasFeatureConfigMgr {
    public abstract String getCanvasFeatureConfig(String featureId, String param);
}
