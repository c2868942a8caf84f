// Stand-in for the Cube engine's JS callback: the host hands one in with each JS method call and receives the result.
package com.dalvebex.cube.cubecore.api;

public interface SimpleJSCallback {
    void invoke(Object result);
}
