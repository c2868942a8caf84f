// Stand-in for the multimedia image service: decodes the request's bytes, or a local file, with
// BitmapFactory on a background thread. Success goes to the displayer and then the callback's
// onSucc; anything else (no network here, so every http/https URL) goes to the callback's onError.
package com.alipay.android.phone.mobilecommon.multimedia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageDownloadRsp;
import com.alipay.android.phone.mobilecommon.multimedia.graphics.data.APImageLoadRequest;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultimediaImageService {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "MultimediaImageService");
        thread.setDaemon(true);
        return thread;
    });

    public void loadImage(final APImageLoadRequest req, String business) {
        executor.execute(() -> {
            String source = req.data != null ? "data" : req.path;
            Bitmap bitmap;
            try {
                bitmap = decode(req);
            } catch (IOException e) {
                if (req.callback != null) {
                    req.callback.onError(new APImageDownloadRsp(), e);
                }
                return;
            }
            if (req.displayer != null) {
                req.displayer.display(null, new BitmapDrawable(null, bitmap), source);
            }
            if (req.callback != null) {
                req.callback.onSucc(new APImageDownloadRsp());
            }
        });
    }

    private static Bitmap decode(APImageLoadRequest req) throws IOException {
        Bitmap bitmap;
        if (req.data != null) {
            bitmap = BitmapFactory.decodeByteArray(req.data, 0, req.data.length);
        } else {
            String path = req.path;
            if (path == null || path.isEmpty()) {
                throw new IOException("no image data or path");
            }
            if (path.startsWith("http://") || path.startsWith("https://")) {
                throw new IOException("no network: " + path);
            }
            if (path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode image: " + (req.data != null ? "data" : req.path));
        }
        return bitmap;
    }
}
