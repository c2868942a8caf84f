// Stand-in for the video component's player view wrapper: keeps the video size, play state and output surface the host sets.
package com.alipay.mobile.beehive.video.h5;

import android.view.Surface;
import android.view.View;

public class BeeVideoPlayerViewWrapper {
    // Read by name through reflection by the library; null once the player is released.
    private View mPlayerView;
    private volatile int videoWidth;
    private volatile int videoHeight;
    private volatile boolean playing;
    private volatile Surface surface;

    public BeeVideoPlayerViewWrapper(View playerView) {
        mPlayerView = playerView;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    public void release() {
        playing = false;
        surface = null;
        mPlayerView = null;
    }
}
