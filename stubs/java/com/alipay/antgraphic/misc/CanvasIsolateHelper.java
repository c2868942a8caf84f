// Stand-in for the canvas engine's isolate image helpers: put/get images in the isolate with the
// given id; an unknown isolate id stores nothing and finds nothing.
package com.alipay.antgraphic.misc;

import com.alipay.antgraphic.isolate.CanvasIsolate;

public class CanvasIsolateHelper {
    public static boolean putImage(String isolateId, CanvasImageResource image) {
        CanvasIsolate isolate = CanvasIsolate.findIsolate(isolateId);
        if (isolate == null || image == null || image.id == null) {
            return false;
        }
        isolate.getImages().put(image.id, image);
        return true;
    }

    public static CanvasImageResource getImage(String isolateId, String imageId, int flags) {
        CanvasIsolate isolate = CanvasIsolate.findIsolate(isolateId);
        return isolate == null || imageId == null ? null : isolate.getImages().get(imageId);
    }

    public static String getImageIdByUrl(String isolateId, String url) {
        CanvasIsolate isolate = CanvasIsolate.findIsolate(isolateId);
        if (isolate == null || url == null) {
            return null;
        }
        for (CanvasImageResource image : isolate.getImages().values()) {
            if (url.equals(image.path)) {
                return image.id;
            }
        }
        return null;
    }
}
