// Stand-in for the web container's session (one running mini-program); the host implements it.
package com.alipay.mobile.h5container.api;

import com.alipay.mobile.nebula.appcenter.api.H5ContentProvider;

public interface H5Session {
    String getId();

    H5ContentProvider getWebProvider();
}
