/*
 * Maps canvas image ids and paths to image dimensions by looking them up in a per-session image
 * store, and registers newly loaded bitmaps there under ids it allocates itself. get accepts an
 * Integer id, a digit string read as an id, or any other value read as a path. A path is resolved
 * to an id first and then to the stored resource. Every method synchronizes on the single
 * instance.
 */
package com.alipay.mobile.tinycanvas.misc;

import android.text.TextUtils;

import com.alipay.antgraphic.misc.CanvasImageResource;
import com.alipay.antgraphic.misc.CanvasIsolateHelper;
import com.alipay.mobile.tinycanvas.plugin.TinyImageLoadResult;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.List;

public class TinyImageCache {
    private static TinyImageCache instance;
    /**
     * generateId pre-increments, so the first id handed out is 10001.
     */
    private int currentId = 10000;

    private TinyImageCache() {
    }

    public static synchronized TinyImageCache getInstance() {
        if (instance == null) {
            instance = new TinyImageCache();
        }
        return instance;
    }

    public synchronized TinyImageCacheData get(String sessionId, Object cacheId) {
        if (cacheId == null) {
            return null;
        } else if (cacheId instanceof Integer) {
            return getById(sessionId, (int) cacheId);
        } else {
            String imgCacheId = TinyCanvasUtil.toStr(cacheId);
            // For example "42" is looked up as id 42, while "img/a.png" is looked up as a path.
            if (TinyCanvasUtil.isDigit(imgCacheId)) {
                int id = Integer.valueOf(imgCacheId);
                return getById(sessionId, id);
            } else {
                return getByKey(sessionId, imgCacheId);
            }
        }
    }

    public synchronized TinyImageCacheData getByKey(String sessionId, String path) {
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(path)) {
            return null;
        }

        String imageId = CanvasIsolateHelper.getImageIdByUrl(sessionId, path);
        if (!TextUtils.isEmpty(imageId)) {
            try {
                // Only numeric ids are resolved; a non-numeric id from the store falls through to
                // null.
                if (TinyCanvasUtil.isDigit(imageId)) {
                    int id = Integer.parseInt(imageId);
                    return getById(sessionId, id);
                }
            } catch (Exception ex) {
                TinyLogUtils.w(ex);
            }
        }

        return null;
    }

    public synchronized TinyImageCacheData getById(String sessionId, int id) {
        // Negative ids, such as the -1 that marks a failed put, never match.
        if (TextUtils.isEmpty(sessionId) || id < 0) {
            return null;
        }

        String imgResId = String.valueOf(id);
        CanvasImageResource imageResource = CanvasIsolateHelper.getImage(sessionId, imgResId, 0);
        if (imageResource != null) {
            return new TinyImageCacheData(
                    id, imageResource.getWidth(), imageResource.getHeight()
            );
        }

        return null;
    }

    public synchronized void put(String sessionId, List<TinyImageLoadResult> datas) {
        for (int i = 0; i < datas.size(); i++) {
            TinyImageLoadResult data = datas.get(i);
            // Entries without a bitmap, and entries that already carry a positive id, are skipped,
            // so they are not stored again.
            if (data.bitmap == null || data.id > 0) {
                continue;
            }

            int id = generateId();
            CanvasImageResource imageResource = new CanvasImageResource(
                    String.valueOf(id),
                    data.path,
                    data.bitmap);
            //保存到图片缓冲区
            boolean putSuccess = CanvasIsolateHelper.putImage(sessionId, imageResource);

            TinyLogUtils.i("Canvas:Tiny", "putTo ImageResource:" + sessionId + "," + id + "," + putSuccess);

            // On failure the id becomes -1, so callers can tell the bitmap was not stored.
            if (putSuccess) {
                data.id = id;
            } else {
                data.id = -1;
            }
        }
    }

    public synchronized int generateId() {
        return ++currentId;
    }
}
