// Stand-in for the canvas engine's event listener adapter; same callbacks as the lifecycle adapter.
package com.alipay.antgraphic;

public class CanvasSimpleEventListener extends CanvasSimpleLifeCycleListener {
}
