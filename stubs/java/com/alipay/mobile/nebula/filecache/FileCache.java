// Stand-in for the web container's per-app file cache: temp files live under
// <files dir>/temp/<appId>/<id>.<ext>.
package com.alipay.mobile.nebula.filecache;

import android.content.Context;

import java.io.File;

public class FileCache {
    private final String appId;

    public FileCache(Context context, String appId) {
        this.appId = appId;
    }

    public String getTempPath(Context context, String id, String extName) {
        File dir = new File(new File(context.getFilesDir(), "temp"), appId);
        return new File(dir, id + "." + extName).getAbsolutePath();
    }
}
