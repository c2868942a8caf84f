// Stand-in for the Cube engine's native component type; the component's own methods are what the engine calls.
package com.dalvebex.cube.platform.component;

public interface ICKComponentProtocol {
}
