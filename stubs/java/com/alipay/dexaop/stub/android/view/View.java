// Stand-in for the AOP tool's View.OnTouchListener hook interface: the wrapped onTouch body.
package com.alipay.dexaop.stub.android.view;

import android.view.MotionEvent;

public class View {
    public interface OnTouchListener_onTouch_androidviewView {
        interface androidviewMotionEvent_stub {
            boolean __onTouch_stub(android.view.View view, MotionEvent event);
        }
    }
}
