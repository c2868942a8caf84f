// Stand-in for the app container's running mini-program: keeps the app id, session id, start
// params and alive page count the host sets.
package com.alipay.mobile.nebulax.integration.mpaas.app;

import android.os.Bundle;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.kernel.api.node.Node;

public class NebulaApp implements App {
    private final String appId;
    private final String id;
    private final Bundle startParams;
    private int alivePageCount;

    public NebulaApp(String appId, String id, Bundle startParams) {
        this.appId = appId;
        this.id = id;
        this.startParams = startParams;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public Bundle getStartParams() {
        return startParams;
    }

    public void setAlivePageCount(int count) {
        alivePageCount = count;
    }

    @Override
    public int getAlivePageCount() {
        return alivePageCount;
    }

    // The app is the root node, so it finds only itself.
    @Override
    public <T extends Node> T bubbleFindNode(Class<T> clazz) {
        return clazz.isInstance(this) ? clazz.cast(this) : null;
    }
}
