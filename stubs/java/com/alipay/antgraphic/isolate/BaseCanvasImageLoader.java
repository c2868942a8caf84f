// Stand-in for the canvas engine's image loader base. Subclasses load; onImageLoad keeps each
// result delivered to the engine in loadResults.
package com.alipay.antgraphic.isolate;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BaseCanvasImageLoader {
    public final List<ImageLoadResult> loadResults = Collections.synchronizedList(new ArrayList<ImageLoadResult>());

    public abstract int loadImage(String sessionId, String url, Map<String, Object> passPayload);

    protected void onImageLoad(ImageLoadResult result) {
        loadResults.add(result);
    }

    public static class ImageLoadResult {
        public final boolean success;
        public final String errorMessage;
        public final int token;
        public final Bitmap bitmap;
        public final String sessionId;
        public final String url;
        public final Map<String, Object> passPayload;

        public ImageLoadResult(boolean success, String errorMessage, int token, Bitmap bitmap,
                               String sessionId, String url, Map<String, Object> passPayload) {
            this.success = success;
            this.errorMessage = errorMessage;
            this.token = token;
            this.bitmap = bitmap;
            this.sessionId = sessionId;
            this.url = url;
            this.passPayload = passPayload;
        }
    }
}
