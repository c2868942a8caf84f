// Stand-in for the canvas engine's render-thread handle.
package com.alipay.antgraphic.thread;

public abstract class BaseCanvasThreadWrap {
    public abstract void post(Runnable runnable);
}
