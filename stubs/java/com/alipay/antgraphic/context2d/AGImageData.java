// Stand-in for the canvas engine's image data: RGBA bytes, 4 per pixel, row by row.
package com.alipay.antgraphic.context2d;

public class AGImageData {
    public int width;
    public int height;
    public byte[] pixels;
}
