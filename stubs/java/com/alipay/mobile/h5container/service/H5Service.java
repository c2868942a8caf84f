// Stand-in for the web container's service (found through the app framework); the host implements it.
package com.alipay.mobile.h5container.service;

import com.alipay.mobile.h5container.api.H5Session;

public interface H5Service {
    H5Session getSessionByAppId(String appId);
}
