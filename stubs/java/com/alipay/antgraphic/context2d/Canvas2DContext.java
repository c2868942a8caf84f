// Stand-in for the canvas engine's 2d context. It keeps an RGBA pixel buffer the size of its
// canvas (cleared when the canvas size changes): putImageData writes into it and getImageData
// reads it back. measureText measures with Android's Paint at the font size in the font string.
package com.alipay.antgraphic.context2d;

import android.graphics.Paint;

import com.alipay.antgraphic.CanvasElement;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Canvas2DContext {
    private static final Pattern FONT_SIZE = Pattern.compile("(\\d+(?:\\.\\d+)?)px");

    private final CanvasElement canvas;
    private final Deque<String> savedFonts = new ArrayDeque<>();
    private String font = "10px sans-serif";
    private byte[] pixels = new byte[0];
    private int bufWidth;
    private int bufHeight;

    public Canvas2DContext(CanvasElement canvas) {
        this.canvas = canvas;
    }

    public synchronized void save() {
        savedFonts.push(font);
    }

    public synchronized void restore() {
        if (!savedFonts.isEmpty()) {
            font = savedFonts.pop();
        }
    }

    public synchronized void setFont(String font) {
        if (font != null && !font.isEmpty()) {
            this.font = font;
        }
    }

    public synchronized float measureText(String text) {
        if (text == null) {
            return 0f;
        }
        Matcher m = FONT_SIZE.matcher(font);
        Paint paint = new Paint();
        paint.setTextSize(m.find() ? Float.parseFloat(m.group(1)) : 10f);
        return paint.measureText(text);
    }

    public synchronized AGImageData getImageData(int sx, int sy, int sw, int sh) {
        ensureBuffer();
        AGImageData data = new AGImageData();
        data.width = Math.max(sw, 0);
        data.height = Math.max(sh, 0);
        data.pixels = new byte[data.width * data.height * 4];
        for (int row = 0; row < data.height; row++) {
            for (int col = 0; col < data.width; col++) {
                int x = sx + col;
                int y = sy + row;
                if (x >= 0 && y >= 0 && x < bufWidth && y < bufHeight) {
                    System.arraycopy(pixels, (y * bufWidth + x) * 4, data.pixels, (row * data.width + col) * 4, 4);
                }
            }
        }
        return data;
    }

    /** Copies the dirty rect of data (in data's own coordinates) to (dx + dirtyX, dy + dirtyY). */
    public synchronized void putImageData(AGImageData data, int dx, int dy, int dirtyX, int dirtyY,
                                          int dirtyWidth, int dirtyHeight) {
        ensureBuffer();
        for (int row = Math.max(dirtyY, 0); row < Math.min(dirtyY + dirtyHeight, data.height); row++) {
            for (int col = Math.max(dirtyX, 0); col < Math.min(dirtyX + dirtyWidth, data.width); col++) {
                int x = dx + col;
                int y = dy + row;
                int src = (row * data.width + col) * 4;
                if (x >= 0 && y >= 0 && x < bufWidth && y < bufHeight && src + 4 <= data.pixels.length) {
                    System.arraycopy(data.pixels, src, pixels, (y * bufWidth + x) * 4, 4);
                }
            }
        }
    }

    private void ensureBuffer() {
        int w = Math.max(canvas.getWidth(), 0);
        int h = Math.max(canvas.getHeight(), 0);
        if (w != bufWidth || h != bufHeight) {
            pixels = new byte[w * h * 4];
            bufWidth = w;
            bufHeight = h;
        }
    }
}
