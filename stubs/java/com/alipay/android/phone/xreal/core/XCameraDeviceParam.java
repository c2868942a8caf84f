// Stand-in for the AR engine's camera description: the preview size the session's camera runs at.
package com.alipay.android.phone.xreal.core;

public class XCameraDeviceParam {
    public int cameraPreviewSizeWidth;
    public int cameraPreviewSizeHeight;
}
