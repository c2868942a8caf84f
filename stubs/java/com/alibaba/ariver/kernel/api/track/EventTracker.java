// Stand-in for the app container's event tracker; the host registers one with RVProxy.set.
package com.alibaba.ariver.kernel.api.track;

import com.alibaba.ariver.kernel.api.node.Node;

public interface EventTracker {
    void event(Node node, Event event);
}
