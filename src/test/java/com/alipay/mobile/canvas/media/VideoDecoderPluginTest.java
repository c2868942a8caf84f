/*
 * Tests the video decoder media source plugin of a canvas isolate against BeePlayerManager players
 * registered by view id. init binds the player for that id to a surface, updateMediaTexture and
 * drawMediaToFBO report a result and the player's video size, and destroy releases the id. Frames
 * arrive through CameraSourcePluginTest.frame on the texture behind the player's surface, and
 * FailingMakeCurrent is reused to make EGL context switches fail.
 */
package com.alipay.mobile.canvas.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.alipay.antgraphic.isolate.media.BaseMediaSourcePlugin;
import com.alipay.antgraphic.isolate.media.UpdateTextureResult;
import com.alipay.mobile.beehive.video.h5.BeePlayerManager;
import com.alipay.mobile.beehive.video.h5.BeeVideoPlayerViewWrapper;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.tinycanvas.isolate.TinyCanvasIsolateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderPluginTest {
    private BaseMediaSourcePlugin video;

    @Before
    public void setUp() {
        TestHost.setUp();
        // A random isolate id keeps plugins from earlier tests out of this one.
        video = TinyCanvasIsolateManager.getInstance().setupCanvasIsolate("app1", "video_app1_" + Math.random())
                .getMediaSourcePlugins().get("VideoDecoderPlugin");
    }

    /**
     * Registers a 640x360 player under viewId, the id that init uses to look the player up.
     */
    private static BeeVideoPlayerViewWrapper player(String viewId) {
        BeeVideoPlayerViewWrapper player = new BeeVideoPlayerViewWrapper(new View(RuntimeEnvironment.getApplication()));
        player.setVideoSize(640, 360);
        BeePlayerManager.getInstance().addPlayer(viewId, player);
        return player;
    }

    @Test
    public void videoFrameIsDrawnToTheFboAtThePlayersSize() {
        BeeVideoPlayerViewWrapper player = player("video_1");
        int id = video.init("video_1", true);
        // init hands the player a surface; without a frame the update fails but still reports
        // 640x360.
        assertNotNull(player.getSurface());
        UpdateTextureResult r = video.updateMediaTexture(id, 4);
        assertEquals("-1 640x360", r.result + " " + r.width + "x" + r.height);
        // A frame on the texture behind that surface lets the FBO draw succeed. After destroy,
        // updates fail, and init fails for a view id with no player.
        CameraSourcePluginTest.frame(Shadows.shadowOf(player.getSurface()).getSurfaceTexture());
        r = video.drawMediaToFBO(id);
        assertEquals("1 640x360", r.result + " " + r.width + "x" + r.height);
        assertEquals(1, video.destroy(id));
        assertEquals(-1, video.updateMediaTexture(id, 4).result);
        assertEquals(-1, video.init("no_player", false));
    }

    @Test
    @Config(shadows = CameraSourcePluginTest.FailingMakeCurrent.class)
    public void fboDrawsWorkAgainAfterAFailedContextSwitchOrRestore() {
        BeeVideoPlayerViewWrapper player = player("video_3");
        int id = video.init("video_3", true);
        // With failIn 0, the context switch of this draw fails.
        CameraSourcePluginTest.FailingMakeCurrent.failIn = 0;
        CameraSourcePluginTest.frame(Shadows.shadowOf(player.getSurface()).getSurfaceTexture());
        assertEquals(-1, video.drawMediaToFBO(id).result);
        // the switch of the next draw works, the restore after it fails
        CameraSourcePluginTest.FailingMakeCurrent.failIn = 1;
        // Even with the failed restore the draw returns 1, and the draw after it works with no
        // failures left.
        CameraSourcePluginTest.frame(Shadows.shadowOf(player.getSurface()).getSurfaceTexture());
        assertEquals(1, video.drawMediaToFBO(id).result);
        CameraSourcePluginTest.frame(Shadows.shadowOf(player.getSurface()).getSurfaceTexture());
        assertEquals(1, video.drawMediaToFBO(id).result);
    }

    /**
     * The first player is released and a second one is registered under the same id. Nine updates
     * leave the second player without a surface, and the tenth gives it one.
     */
    @Test
    public void surfaceIsSetAgainOnTheTenthUpdateWhenThePlayersViewIsGone() {
        BeeVideoPlayerViewWrapper first = player("video_2");
        int id = video.init("video_2", false);
        first.release();
        BeeVideoPlayerViewWrapper second = player("video_2");
        for (int i = 1; i < 10; i++) {
            video.updateMediaTexture(id, 4);
        }
        assertNull(second.getSurface());
        video.updateMediaTexture(id, 4);
        assertNotNull(second.getSurface());
    }
}
