// Stand-in for the app container's IO helper; reads for real.
package com.alibaba.ariver.kernel.common.utils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    // All bytes of the stream, or null when there is no stream or reading fails.
    public static byte[] readToByte(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
