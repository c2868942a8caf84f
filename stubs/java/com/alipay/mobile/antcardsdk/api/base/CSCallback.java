// Stand-in for the card SDK's result callback.
package com.alipay.mobile.antcardsdk.api.base;

import java.util.Map;

public interface CSCallback {
    void callback(Map<String, Object> data);

    void callbackKeepAlive(Map<String, Object> data, boolean keepAlive);
}
