// Stand-in for the web container's image helpers; decodes with Android's BitmapFactory.
package com.alipay.mobile.nebula.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class H5ImageUtil {
    // Takes "data:image/...;base64,xxxx" (or bare base64) and decodes the image.
    public static Bitmap base64ToBitmap(String data) {
        if (data == null) {
            return null;
        }
        byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
