// Stand-in for an app container render engine; the host implements it.
package com.alibaba.ariver.engine.api;

import com.alibaba.ariver.kernel.api.node.Node;

public interface RVEngine {
    Node getNode();
}
