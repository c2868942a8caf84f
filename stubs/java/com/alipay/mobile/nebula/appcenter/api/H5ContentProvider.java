// Stand-in for the web container's package content provider of a session; the host implements it.
package com.alipay.mobile.nebula.appcenter.api;

import android.webkit.WebResourceResponse;

public interface H5ContentProvider {
    void getContentOnUi(String url, ResponseListen listen);

    interface ResponseListen {
        void onGetResponse(WebResourceResponse response);
    }
}
