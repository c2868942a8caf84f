// Stand-in for the app container's running app (a node of the container's tree).
package com.alibaba.ariver.app.api;

import android.os.Bundle;

import com.alibaba.ariver.kernel.api.node.Node;

public interface App extends Node {
    String getAppId();

    Bundle getStartParams();

    int getAlivePageCount();
}
