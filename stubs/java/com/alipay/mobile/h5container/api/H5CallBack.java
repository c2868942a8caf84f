// Stand-in for the web container's bridge callback type; the library only passes it along (as null).
package com.alipay.mobile.h5container.api;

public interface H5CallBack {
}
