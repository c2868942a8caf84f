/*
 * Watches a canvas texture view for white screens and stalled rendering, posting its checks to a
 * main-thread handler. A delayed detection pass samples the view's pixels and keeps a three-state
 * suspicion in maybeWhiteScreen. A blank sample becomes a confirmed white screen only on a second
 * blank pass while render commands exist; that pass then either asks native code to check the
 * image data or traces the error. A separate runnable traces a render-not-update error unless
 * stopRenderUpdateDetection marks an update before its delay ends. The monitor registers itself
 * with the RenderStateInfo on construction and unregisters in stopAllDetections.
 */
package com.alipay.mobile.tinycanvas.trace;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.alipay.mobile.canvas.util.CanvasDowngrade;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.monitor.api.DevicePerformanceToolset;
import com.alipay.mobile.monitor.api.MonitorFactory;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.view.TinyCanvasTextureView;

import java.lang.ref.WeakReference;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class RenderWatchDogMonitor {

  private static final String TAG = "AntCanvas:RenderWatchDog";

  /**
   * Weak, so the monitor does not keep the view alive; a detection pass treats a cleared reference
   * as an invalid canvas.
   */
  private WeakReference<TinyCanvasTextureView> textureViewWeakReference;
  private RenderStateInfo mRenderStateInfo;

  private RenderDetectRunnable mRenderDetectRunnable;
  private Runnable mRenderNotUpdateRunnable;

  private String canvasId;
  private String appId;

  //null 还未知
  private volatile Boolean maybeWhiteScreen = null;
  /**
   * The defaults equal the HIGH-level values and stay in force if the performance lookup throws or
   * returns another level.
   */
  private long detectDelay = 6000, renderUpdateDetectDelay = 800;

  /**
   * True from posting a detection pass until a pass runs with render commands; stopAllDetections
   * reports a leftover suspicion only when this is false.
   */
  private volatile boolean mHasFirstScreenRunnable = false;
  /**
   * Only ever set to true here, so after the first marked update the not-updated runnable can no
   * longer trace, and confirmed white screens are labelled firstScreen.
   */
  private volatile boolean mHasRenderUpdate = false;

  private Handler mMainHandler;


  public RenderWatchDogMonitor(String appId, String canvasId, TinyCanvasTextureView view, RenderStateInfo renderStateInfo) {
    // Runs on the main thread after renderUpdateDetectDelay and traces only if no update was
    // marked in the meantime.
    mRenderNotUpdateRunnable = new Runnable() {
      @Override
      public void run() {
        if (!mHasRenderUpdate) {
          CanvasTraceUtils.traceRenderError(
                  RenderWatchDogMonitor.this.appId,
                  CanvasTraceId.ERROR_RENDER_NOT_UPDATE.value(),
                  RenderWatchDogMonitor.this.canvasId);
          TinyLogUtils.i(TAG, "error RenderNotUpdate..." + canvasId);
        }
      }
    };

    mRenderDetectRunnable = new RenderDetectRunnable();
    textureViewWeakReference = new WeakReference<>(view);
    this.canvasId = canvasId;
    this.appId = appId;
    this.mRenderStateInfo = renderStateInfo;
    this.mRenderStateInfo.registerWatchDogMonitor(this);
    mMainHandler = new Handler(Looper.getMainLooper());
    try {
      DevicePerformanceToolset toolset = MonitorFactory.getMonitorContext().getDevicePerformanceToolset();
      DevicePerformanceToolset.LEVEL performanceLevel = toolset.getPerformanceLevel(H5Utils.getContext());
      // Slower devices get longer delays: LOW 12000/1800 ms, MIDDLE 9000/1300 ms, HIGH 6000/800
      // ms.
      if (performanceLevel == DevicePerformanceToolset.LEVEL.LOW) {
        detectDelay = 12000;
        renderUpdateDetectDelay = 1800;
      } else if (performanceLevel == DevicePerformanceToolset.LEVEL.MIDDLE) {
        detectDelay = 9000;
        renderUpdateDetectDelay = 1300;
      } else if (performanceLevel == DevicePerformanceToolset.LEVEL.HIGH) {
        detectDelay = 6000;
        renderUpdateDetectDelay = 800;
      }
    } catch (Throwable e) {
      TinyLogUtils.e(TAG, "RenderWatchDogMonitor...e:" + e);
    }
  }

  /**
   * Removing first keeps at most one pass pending. The delay is integer-divided by fastN, e.g.
   * 6000 / 6 = 1000 ms on a HIGH device; a fastN of zero throws ArithmeticException.
   */
  public void startDetectionDelayed(int fastN) {
    mHasFirstScreenRunnable = true;
    mMainHandler.removeCallbacks(mRenderDetectRunnable);
    mMainHandler.postDelayed(mRenderDetectRunnable, detectDelay / fastN);
  }

  private void stopWhiteScreenDetection() {
    mHasFirstScreenRunnable = false;
    mMainHandler.removeCallbacks(mRenderDetectRunnable);
  }

  /**
   * Each call restarts the timer, so the error is traced only when renderUpdateDetectDelay passes
   * with no newer call and no marked update.
   */
  public void startRenderUpdateDetection() {
    mMainHandler.removeCallbacks(mRenderNotUpdateRunnable);
    mMainHandler.postDelayed(mRenderNotUpdateRunnable, renderUpdateDetectDelay);
  }

  public void stopRenderUpdateDetection() {
    // Marking the update stops the not-updated runnable from tracing; a white-screen suspicion
    // left by a detection pass stays for stopAllDetections to report.
    mHasRenderUpdate = true;
    mMainHandler.removeCallbacks(mRenderNotUpdateRunnable);
  }

  public void stopAllDetections() {
    // The suspicion is traced as unconfirmed (reason stopAll) only when no pass is still pending,
    // because a pending pass could still decide it.
    if (maybeWhiteScreen != null && maybeWhiteScreen && !mHasFirstScreenRunnable) {
      traceWhiteScreen(false);
    }
    maybeWhiteScreen = null;
    stopWhiteScreenDetection();
    stopRenderUpdateDetection();
    mRenderStateInfo.registerWatchDogMonitor(null);
  }

  private class RenderDetectRunnable implements Runnable {

    @Override
    public void run() {
      // Read before the try so that the finally block can use it.
      boolean canvasRendering = mRenderStateInfo.hasRenderCommand();
      try {
        TinyCanvasTextureView view = textureViewWeakReference.get();
        boolean isWhiteScreen = true;
        if (view != null && view.isViewShown()) {
          // Samples at most 128x128, e.g. a 1080x300 view gives 128x128, while a 100x50 view stays
          // 100x50.
          int width = view.getWidth() > 128 ? 128 : view.getWidth();
          int height = view.getHeight() > 128 ? 128 : view.getHeight();
          Bitmap bitmap = view.getBitmap(width, height);
          if (bitmap != null) {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            boolean solidBlack = false, solidTransparent = false;
            // The sample counts as blank only when every pixel is transparent or every pixel is
            // opaque black. A mix of the two, or any other colour, ends the scan as not blank, and
            // a zero-size sample stays blank.
            for (int pixel : pixels) {
              if (pixel == Color.TRANSPARENT) {
                solidTransparent = true;
                if (solidBlack) {
                  isWhiteScreen = false;
                  TinyLogUtils.i(TAG, "detect white_screen: not pure black");
                  break;
                }
              } else if (pixel == Color.BLACK) {
                solidBlack = true;
                if (solidTransparent) {
                  isWhiteScreen = false;
                  TinyLogUtils.i(TAG, "detect white_screen: not pure transparent");
                  break;
                }
              } else {
                isWhiteScreen = false;
                break;
              }
            }
            bitmap.recycle();
          }

          //正在渲染或上次已疑似白屏时才判定
          if (canvasRendering || (maybeWhiteScreen != null && maybeWhiteScreen)) {
            TinyLogUtils.i(TAG, "likely white_screen:" + isWhiteScreen + ", " + canvasId + ", " + canvasRendering);
            if (isWhiteScreen) {
              // Confirms only on a second blank pass while render commands exist; a blank pass
              // that follows a suspicion but has no render commands just keeps suspecting.
              if (canvasRendering && maybeWhiteScreen != null && maybeWhiteScreen) {
                String simpleInfo = mRenderStateInfo.getSimpleInfo();
                TinyLogUtils.i(TAG, "confirm white_screen:" + isWhiteScreen + ", " + canvasId + ", " + simpleInfo);
                if (CanvasConfigService.checkCanvasAfterWhiteScreen(appId)) {
                  checkCanvasWhiteScreen();
                } else {
                  traceWhiteScreen(true);
                }
                maybeWhiteScreen = null;
              } else {
                //可能是白屏
                maybeWhiteScreen = true;
                if (canvasRendering) {
                  // Rechecks sooner, after detectDelay / 6, e.g. 2000 ms on a LOW device.
                  startDetectionDelayed(6);
                }
              }
            } else {//不是白屏
              maybeWhiteScreen = false;
            }
          } else {//仅记录本次检测结果
            TinyLogUtils.i(TAG, "just maybe white_screen:" + isWhiteScreen + ", " + canvasId + ","+ canvasRendering);
            // With no render commands and no prior suspicion, the result is only stored so that a
            // later pass can confirm it.
            maybeWhiteScreen = isWhiteScreen;
          }
        } else {//无效画布
          String targetState = canvasId + "," + (view == null ? "null" : view);
          TinyLogUtils.e(TAG, "error state white_screen:" + targetState);
          maybeWhiteScreen = null;
        }
      } catch (Throwable exception) {
        TinyLogUtils.i("render detect error:" + exception);
      } finally {
        // The pending flag is cleared only when render commands existed; otherwise
        // stopAllDetections still sees a pass as pending and skips reporting.
        if (canvasRendering) {
          mHasFirstScreenRunnable = false;
        }
      }
    }
  }

  private void checkCanvasWhiteScreen() {
    try {
      // Hands the isolate id, the canvas id and this monitor to native code; a cleared view
      // reference throws here and is only logged.
      TinyCanvasUtil.nCheckCanvasImageData(textureViewWeakReference.get().getCanvas().getCanvasIsolate().getId(), canvasId, this);
    } catch (Exception e) {
      TinyLogUtils.e("checkCanvasWhiteScreen..e: " + e.getMessage());
    }

  }

  private void traceWhiteScreen(boolean whiteScreen) {
    traceWhiteScreen(whiteScreen, "");
  }

  @Keep
  private void traceWhiteScreen(boolean whiteScreen, String pointAt) {
    String reason = "stopAll";
    if (whiteScreen) {
      // Confirmed white screens are labelled firstScreen once an update was marked, otherwise
      // renderNotUpdate.
      reason = mHasRenderUpdate ? "firstScreen" : "renderNotUpdate";
    }
    reason += mRenderStateInfo.getSimpleInfo() + pointAt;
    String traceId = CanvasTraceId.ERROR_MAYBE_WHITE_SCREEN.value();
    // The firmer white-screen id is used only while the view is attached to a window.
    if (mRenderStateInfo.isViewAttachToWindow()) {
      traceId = CanvasTraceId.ERROR_WHITE_SCREEN.value();
    }
    CanvasTraceUtils.traceRenderError(appId, traceId, mRenderStateInfo.getInfoString(), reason);
    CanvasDowngrade.saveAbnormalInfo(appId);
    TinyLogUtils.i(TAG, "white_screen " + reason + canvasId);
  }
}
