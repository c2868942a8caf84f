// Stand-in for the multimedia service's download response; nothing in it is read.
package com.alipay.android.phone.mobilecommon.multimedia.graphics.data;

public class APImageDownloadRsp {
}
