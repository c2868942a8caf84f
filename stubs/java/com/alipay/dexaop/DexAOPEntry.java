// Stand-in for the AOP tool's entry points. No aspect is installed: each proxy calls straight
// through to the wrapped method, so the real body runs.
package com.alipay.dexaop;

import android.view.MotionEvent;

import com.alipay.dexaop.stub.android.view.View.OnTouchListener_onTouch_androidviewView.androidviewMotionEvent_stub;
import com.alipay.dexaop.stub.java.lang.Runnable_run__stub;

public class DexAOPEntry {
    public static void bg_java_lang_Runnable_run_proxy(Class<?> clazz, Runnable_run__stub target) {
        target.__run_stub();
    }

    public static boolean android_view_View_OnTouchListener_onTouch_proxy(Class<?> clazz, androidviewMotionEvent_stub target,
                                                                          android.view.View view, MotionEvent event) {
        return target.__onTouch_stub(view, event);
    }

    public static void java_lang_Runnable_newInstance_Created(Runnable runnable) {
    }
}
