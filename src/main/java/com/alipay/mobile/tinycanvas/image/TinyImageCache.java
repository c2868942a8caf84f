/*
 * Keeps a process-wide index of images stored per session in CanvasIsolateHelper, handing out
 * numeric image ids and looking images up by id or by URL. Lookups by path go through
 * getImageIdByUrl to an id and then to getById, which rebuilds a TinyImageCacheData from the
 * stored resource's size on each call. put registers a loaded bitmap under a newly generated id
 * and writes that id back into the result. Every method locks on the single instance.
 */
package com.alipay.mobile.tinycanvas.image;

import android.text.TextUtils;

import com.alipay.antgraphic.misc.CanvasImageResource;
import com.alipay.antgraphic.misc.CanvasIsolateHelper;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

/**
 * @apiNote 小程序图片缓存
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyImageCache {
    /**
     * Ids start after 10000, so the first generateId call returns 10001.
     */
    private int currentId = 10000;
    private static TinyImageCache instance;

    public static TinyImageCache getInstance() {
        synchronized (TinyImageCache.class) {
            if (instance == null) {
                instance = new TinyImageCache();
            }
            return instance;
        }
    }

    private TinyImageCache() {

    }

    /**
     * Integers are used as ids directly; a string that TinyCanvasUtil.isDigit accepts, such as
     * "10001", is also read as an id, and other strings are treated as URLs.
     */
    public TinyImageCacheData get(String sessionId, Object idOrPath) {
        synchronized (this) {
            if (idOrPath == null) {
                return null;
            }

            if (idOrPath instanceof Integer) {
                return getById(sessionId, (int) idOrPath);
            }

            String key = TinyCanvasUtil.toStr(idOrPath);
            if (TinyCanvasUtil.isDigit(key)) {
                int intId = Integer.valueOf(key);
                return getById(sessionId, intId);

            } else {
                return getByKey(sessionId, key);
            }
        }
    }

    public TinyImageCacheData getByKey(String sessionId, String path) {
        synchronized (this) {
            if (!TextUtils.isEmpty(sessionId) && !TextUtils.isEmpty(path)) {
                String rawId = CanvasIsolateHelper.getImageIdByUrl(sessionId, path);
                if (!TextUtils.isEmpty(rawId)) {
                    // A numeric string too large for an int throws here and is logged, giving
                    // null.
                    try {
                        if (TinyCanvasUtil.isDigit(rawId)) {
                            int id = Integer.valueOf(rawId).intValue();
                            return getById(sessionId, id);
                        }
                    } catch (Exception e) {
                        TinyLogUtils.w(e);
                    }
                }
                return null;
            } else {
                return null;
            }
        }
    }

    public TinyImageCacheData getById(String sessionId, int id) {
        synchronized (this) {
            // Negative ids, such as the -1 a failed store leaves behind, find nothing.
            if (!TextUtils.isEmpty(sessionId) && id >= 0) {
                CanvasImageResource resource = CanvasIsolateHelper.getImage(sessionId, String.valueOf(id), 0);
                return resource != null ? new TinyImageCacheData(id, resource.getWidth(), resource.getHeight()) : null;
            } else {
                return null;
            }
        }
    }

    public void put(String sessionId, TinyImageLoadResult result) {
        synchronized (this) {
            // Only results holding a bitmap and no positive id are stored; a fresh load's id is
            // -1, so it qualifies, while a result already given an id is not stored twice.
            if (result != null && result.bitmap != null && result.id <= 0) {
                int imageId = generateId();
                boolean putSuc = CanvasIsolateHelper.putImage(sessionId, new CanvasImageResource(String.valueOf(imageId), result.path, result.bitmap));
                TinyLogUtils.i("AntCanvas:Tiny", "putTo ImageResource:" + sessionId + ", image_id: " + imageId + ",result: " + putSuc);
                if (putSuc) {
                    result.id = imageId;
                } else {
                    // The result keeps a negative id, which getById never looks up.
                    result.id = -1;
                    TinyLogUtils.e("AntCanvas:Tiny", "putTo ImageResource failed:" + sessionId + ", image_id: " + imageId);
                }
            }
        }
    }

    public int generateId() {
        synchronized (this) {
            ++this.currentId;
            return this.currentId;
        }
    }
}
