// Stand-in for the app container's user path mapping: "https://usr/<name>" of an app is the file
// <files dir>/usr/<appId>/<name>.
package com.alibaba.ariver.commonability.file.fs;

import android.content.Context;

import java.io.File;

public class ConversionPathTool {
    private static final String USR_PREFIX = "https://usr/";

    // The local path, or null when the path is not a user path.
    public static String usrPathToLocalPath(String appId, Context context, String usrPath) {
        if (usrPath == null || !usrPath.startsWith(USR_PREFIX)) {
            return null;
        }
        File dir = new File(new File(context.getFilesDir(), "usr"), appId);
        return new File(dir, usrPath.substring(USR_PREFIX.length())).getAbsolutePath();
    }
}
