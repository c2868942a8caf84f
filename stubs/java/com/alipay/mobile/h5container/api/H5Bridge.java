// Stand-in for the web container's JS bridge of a page; the host implements it.
package com.alipay.mobile.h5container.api;

public interface H5Bridge {
    void sendToNative(H5Event event, H5BridgeContext bridgeContext);

    void sendToWorker(H5Event event, H5CallBack callBack);
}
