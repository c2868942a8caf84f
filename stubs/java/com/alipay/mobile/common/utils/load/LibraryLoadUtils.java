// Stand-in for the app framework's native library loader: really loads the library with
// System.loadLibrary and reports whether it worked.
package com.alipay.mobile.common.utils.load;

import android.util.Log;

public class LibraryLoadUtils {
    public static boolean loadLibraryHasResult(String libName, boolean ignored, ClassLoader classLoader) {
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable e) {
            Log.w("LibraryLoadUtils", "loadLibrary " + libName + " failed: " + e);
            return false;
        }
    }
}
