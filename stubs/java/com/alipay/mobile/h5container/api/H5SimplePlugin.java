// Stand-in for the web container's base plugin class.
package com.alipay.mobile.h5container.api;

public class H5SimplePlugin {
    public void onRelease() {
    }
}
