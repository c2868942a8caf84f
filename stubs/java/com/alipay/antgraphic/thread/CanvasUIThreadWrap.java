// Stand-in for the canvas engine's UI-thread handle: work is posted to the main looper.
package com.alipay.antgraphic.thread;

import android.os.Handler;
import android.os.Looper;

public class CanvasUIThreadWrap extends BaseCanvasThreadWrap {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }
}
