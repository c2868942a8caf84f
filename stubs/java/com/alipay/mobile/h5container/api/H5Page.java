// Stand-in for the web container's page; the host (or a test) implements it.
package com.alipay.mobile.h5container.api;

import android.os.Bundle;

public interface H5Page {
    Bundle getParams();

    H5Session getSession();

    int getWebViewId();

    H5Bridge getBridge();

    H5Context getContext();
}
