// Stand-in for the canvas engine's logger; writes to Android's log.
package com.alipay.antgraphic.log;

import android.util.Log;

public class ALog {
    public static void i(String msg) {
        Log.i("CanvasEngine", msg);
    }
}
