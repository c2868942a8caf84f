/*
 * Draws a colored frame for the debug overlay: it fills the whole view with one color, then erases
 * an inner rectangle with DST_OUT so only a border and a taller top band stay visible. Both steps
 * draw into an offscreen layer saved in onDraw, so the erase clears only this view's own fill and
 * leaves whatever lies beneath it intact. The two draw helpers share one Paint and must run in
 * order, fill before erase.
 */
package com.alipay.mobile.tinycanvas.debug;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * 用于debug模式下展示Canvas状态
 *
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasLayoutDebugView extends View {
    public static ChangeQuickRedirect $Redirect;

    private Paint mPaint;

    public CanvasLayoutDebugView(@NonNull Context context) {
        super(context, null);
        init();
    }

    private void init() {
        if (null != $Redirect && PatchProxy.proxy(this, $Redirect, "3", Void.TYPE).isSupported) {
            return;
        }

        // One Paint serves both passes; each pass sets its own color and transfer mode before
        // drawing.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (null != $Redirect && PatchProxy.proxy(canvas, this, $Redirect, "4", Canvas.class, Void.TYPE).isSupported) {
            return;
        }

        super.onDraw(canvas);

        // 初始化画布：Save当前状态
        int saveState;
        // The flagless saveLayer overload is used from Lollipop on; older versions use the
        // overload that takes save flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            saveState = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null);
        } else {
            saveState = canvas.saveLayer(0, 0, this.getWidth(), this.getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }

        drawBackGround(canvas);

        drawHollowFields(canvas);

        // Restoring composites the layer, with its erased hole, back onto the view's canvas;
        // skipping it would leave the layer unbalanced.
        canvas.restoreToCount(saveState);
    }

    /**
     * The transfer mode is reset first because drawHollowFields leaves DST_OUT on the shared
     * paint, which would make this fill erase instead of paint.
     */
    private void drawBackGround(Canvas canvas) {
        if (null != $Redirect && PatchProxy.proxy(canvas, this, $Redirect, "1", Canvas.class, Void.TYPE).isSupported) {
            return;
        }

        // 绘制背景色
        mPaint.setXfermode(null);
        mPaint.setColor(0x44FF0000);
        //画背景
        canvas.drawRect(0, 0, this.getWidth(),this.getHeight(), mPaint);
    }

    private void drawHollowFields(Canvas canvas) {
        if (null != $Redirect && PatchProxy.proxy(canvas, this, $Redirect, "2", Canvas.class, Void.TYPE).isSupported) {
            return;
        }

        mPaint.setColor(Color.WHITE);
        // 利用PorterDuff实现绘制穿透,仅绘制透明区域
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // Example: in a 200×300 view the hole spans x 4–192 and y 70–292, leaving a 4 px left
        // edge, 8 px right and bottom edges and a 70 px top band.
        canvas.drawRect(4, 70, getWidth() - 8, getHeight() - 8, mPaint);
    }
}
