// Stand-in for the canvas engine's media texture update result.
package com.alipay.antgraphic.isolate.media;

public class UpdateTextureResult {
    public int result;
    public int width;
    public int height;
    public float[] textureTransform;

    public UpdateTextureResult(int result, int width, int height) {
        this(result, width, height, null);
    }

    public UpdateTextureResult(int result, int width, int height, float[] textureTransform) {
        this.result = result;
        this.width = width;
        this.height = height;
        this.textureTransform = textureTransform;
    }
}
