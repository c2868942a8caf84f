// Stand-in for the app framework's activity helper interface (alert dialogs).
package com.alipay.mobile.framework.app.ui;

import android.content.DialogInterface;

public interface ActivityResponsable {
    void alert(String title, String msg, String positive, DialogInterface.OnClickListener positiveListener,
               String negative, DialogInterface.OnClickListener negativeListener);
}
