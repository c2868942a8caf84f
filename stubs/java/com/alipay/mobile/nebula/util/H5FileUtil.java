// Stand-in for the web container's file helpers; does real file IO.
package com.alipay.mobile.nebula.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class H5FileUtil {
    // Creates an empty file (and its folders); force replaces a file already there.
    public static boolean create(String path, boolean force) {
        File file = new File(path);
        if (file.exists()) {
            if (!force) {
                return file.isFile();
            }
            if (!file.delete()) {
                return false;
            }
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean copyToFile(InputStream in, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
