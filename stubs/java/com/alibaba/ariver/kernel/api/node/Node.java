// Stand-in for a node of the app container's tree (app, page, ...).
package com.alibaba.ariver.kernel.api.node;

public interface Node {
    // The nearest node of the given type, from this node up to the root, or null.
    <T extends Node> T bubbleFindNode(Class<T> clazz);
}
