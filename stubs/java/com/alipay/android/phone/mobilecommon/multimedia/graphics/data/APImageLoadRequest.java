// Stand-in for the multimedia service's image load request: image bytes or a path, and where the
// result goes.
package com.alipay.android.phone.mobilecommon.multimedia.graphics.data;

import com.alipay.android.phone.mobilecommon.multimedia.graphics.APDisplayer;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.APImageDownLoadCallback;

public class APImageLoadRequest {
    public byte[] data;
    public String path;
    public int loadType;
    public APDisplayer displayer;
    public APImageDownLoadCallback callback;
}
