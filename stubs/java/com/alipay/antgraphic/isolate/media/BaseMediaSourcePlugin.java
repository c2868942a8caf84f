// Stand-in for the canvas engine's media-source plugin interface (video, camera as textures).
package com.alipay.antgraphic.isolate.media;

public interface BaseMediaSourcePlugin {
    String getType();

    int init(String canvasId, boolean isWebGL);

    UpdateTextureResult updateMediaTexture(int id, int textureId);

    UpdateTextureResult drawMediaToFBO(int id);

    int destroy(int id);
}
