// Stand-in for the video component's player registry: players the host added, looked up by view id.
package com.alipay.mobile.beehive.video.h5;

import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BeePlayerManager {
    private static final BeePlayerManager INSTANCE = new BeePlayerManager();

    private final Map<String, BeeVideoPlayerViewWrapper> players = new ConcurrentHashMap<>();

    public static BeePlayerManager getInstance() {
        return INSTANCE;
    }

    public void addPlayer(String viewId, BeeVideoPlayerViewWrapper player) {
        players.put(viewId, player);
    }

    public void removePlayer(String viewId) {
        players.remove(viewId);
    }

    // Routes the player's output to the surface; null when no player has that id.
    public BeeVideoPlayerViewWrapper setPlayerSurface(String viewId, Surface surface) {
        BeeVideoPlayerViewWrapper player = viewId != null ? players.get(viewId) : null;
        if (player != null) {
            player.setSurface(surface);
        }
        return player;
    }
}
