/*
 * Runs the inherited CSCanvasTextureViewControlTest cases against CSCanvasTextureViewControlImpl,
 * which it supplies through the overridden newControl factory. It also checks the events the Impl
 * records when its surface is replaced after creation.
 */
package com.alipay.mobile.canvas.cardimpl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

import com.alipay.mobile.antcardsdk.api.CSWidgetControl;
import com.alipay.mobile.canvas.card.CSCanvasTextureViewControlTest;

import org.junit.Test;

/** The same card SDK calls on the Impl, which also sends on-ready. */
public class CSCanvasTextureViewControlImplTest extends CSCanvasTextureViewControlTest {
    @Override
    protected CSWidgetControl<FrameLayout> newControl(Context context) {
        return new CSCanvasTextureViewControlImpl(context);
    }

    /**
     * The control is created at 300x200, its surface is destroyed and a new 600x400 one becomes
     * available; the recorded events must still hold exactly one on-ready with an empty payload.
     */
    @Test
    public void onReadyIsSentOnceOnTheFirstSurface() {
        create(map("width", "300", "height", "200"));
        view.onSurfaceTextureDestroyed(null);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 600, 400);
        assertEquals("[on-ready{}]", events.toString());
    }
}
