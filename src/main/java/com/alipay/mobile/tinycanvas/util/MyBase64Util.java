package com.alipay.mobile.tinycanvas.util;

import android.util.Base64;

import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * Decodes the payload of a base64 data URI ("data:image/png;base64,xxxx").
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class MyBase64Util {

    /**
     * Returns the decoded bytes after the first comma; null for a null or undecodable input.
     */
    public static byte[] decodeToBytes(String dataUri) {
        if (dataUri == null) {
            return null;
        }
        try {
            // indexOf gives -1 when there is no comma, so the +1 makes it decode the whole string
            // from index 0.
            return Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            TinyLogUtils.e("decodeToBytes error: " + e);
            return null;
        }
    }
}
