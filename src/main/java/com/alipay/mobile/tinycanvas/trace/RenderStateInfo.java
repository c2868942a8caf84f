/*
 * Keeps one mutable render-state record per canvas, looked up by app id and then dom id in a
 * two-level static pool. The pool creates entries on first lookup, and onAppDestroy drops a whole
 * app at once. Updates arrive through updateRenderInfo under the class lock, while view lifecycle
 * callbacks on the record move its view state. Once both the first-screen flag and the
 * render-command flag are true, whichever event arrives second asks the weakly held watchdog
 * monitor, if it is still present, to start delayed detection with 25. getInfoString and
 * getSimpleInfo turn the flags and states into text.
 */
package com.alipay.mobile.tinycanvas.trace;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

@MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
public class RenderStateInfo
{
  /**
   * These are the type codes updateRenderInfo understands; any other type is ignored.
   */
  private static final int TYPE_CANVAS_STATE = 2;
  private static final int TYPE_RENDER_COMMAND_CALLED = 1;
  // hot-patch redirect hook
  public static ChangeQuickRedirect 支;
  // per-app pools, keyed by app id
  private static Map<String, RenderStateAppPool> sPoolMap = new HashMap<>();
  private CanvasState mCanvasState;
  private final String mDomId;
  private boolean mFirstScreen = false;
  /**
   * Starts as an empty reference rather than null, so get() can be called before any monitor is
   * registered; the monitor is held weakly and may vanish, so each use checks get() again.
   */
  private WeakReference<RenderWatchDogMonitor> mWatchDogMonitor = new WeakReference<>(null);
  private boolean mRenderCommandCalled = false;
  /**
   * Disposed is final: the attach and detach callbacks leave the state unchanged once it is set.
   */
  private ViewState mViewState;

  /**
   * Records are only made by RenderStateAppPool.getInfo, which keeps one per dom id within an
   * app's pool.
   */
  private RenderStateInfo(String domId)
  {
    this.mDomId = domId;
    this.mViewState = ViewState.Created;
    this.mCanvasState = CanvasState.Null;
  }

  /**
   * Replaces any earlier monitor. Registering alone starts nothing: detection begins only on a
   * later onFirstScreen or render-command update that leaves both flags true.
   */
  public void registerWatchDogMonitor(RenderWatchDogMonitor monitor)
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(monitor, this, redirect, "13", RenderWatchDogMonitor.class, void.class).isSupported))
      return;
    this.mWatchDogMonitor = new WeakReference<>(monitor);
  }

  public boolean hasRenderCommand()
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      PatchProxyResult result = PatchProxy.proxy(this, redirect, "6", boolean.class);
      if (result.isSupported)
        return (Boolean)result.result;
    }
    // True only after onFirstScreen has run and the latest render-command update had value 1.
    return (this.mFirstScreen) && (this.mRenderCommandCalled);
  }

  public boolean isViewAttachToWindow()
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      PatchProxyResult result = PatchProxy.proxy(this, redirect, "7", boolean.class);
      if (result.isSupported)
        return (Boolean)result.result;
    }
    return this.mViewState == ViewState.AttachedToWindow;
  }

  public String getInfoString()
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      PatchProxyResult result = PatchProxy.proxy(this, redirect, "3", String.class);
      if (result.isSupported)
        return (String)result.result;
    }
    // Produces, for example,
    // "{firstScreen:true,renderCommand:false,view:AttachedToWindow,canvas:GotCanvas,canvasId:c1}"
    // for dom id c1.
    String firstScreenInfo = "firstScreen:" + this.mFirstScreen + ",";
    String renderCommandInfo = "renderCommand:" + this.mRenderCommandCalled + ",";
    String viewInfo = "view:" + this.mViewState.value() + ",";
    String canvasInfo = "canvas:" + this.mCanvasState.value() + ",";
    String canvasIdInfo = "canvasId:" + this.mDomId + "}";
    return "{" + firstScreenInfo + renderCommandInfo + viewInfo + canvasInfo + canvasIdInfo;
  }

  public String getSimpleInfo()
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      PatchProxyResult result = PatchProxy.proxy(this, redirect, "5", String.class);
      if (result.isSupported)
        return (String)result.result;
    }
    // Packs the same state into digits. With first screen set, no render command, view
    // AttachedToWindow (2) and canvas GotCanvas (3), the result is "[1023]". The empty append adds
    // nothing, and every state code is one digit, so each position always holds the same field.
    return new StringBuilder().append("[").append(this.mFirstScreen ? "1" : "0").append(this.mRenderCommandCalled ? "1" : "0")
        .append(this.mViewState.intValue()).append("").append(this.mCanvasState.intValue()).append("]").toString();
  }

  public void onFirstScreen()
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(this, redirect, "12", void.class).isSupported))
      return;
    // Setting the flag before the check lets this call start detection when the render command was
    // already seen; each further call with both flags true calls startDetectionDelayed again.
    this.mFirstScreen = true;
    if ((hasRenderCommand()) && (this.mWatchDogMonitor.get() != null))
      this.mWatchDogMonitor.get().startDetectionDelayed(25);
  }

  public void onEmbedViewDisposed()
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(this, redirect, "11", void.class).isSupported))
      return;
    this.mViewState = ViewState.Disposed;
  }

  public void onAttachedToWindow()
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(this, redirect, "9", void.class).isSupported))
      return;
    // Attach or detach events after dispose are ignored, so a disposed view is never reported as
    // attached.
    if (this.mViewState != ViewState.Disposed)
      this.mViewState = ViewState.AttachedToWindow;
  }

  public void onDetachedFromWindow()
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(this, redirect, "10", void.class).isSupported))
      return;
    if (this.mViewState != ViewState.Disposed)
      this.mViewState = ViewState.DetachedFromWindow;
  }

  /**
   * Looks up or creates the record, so an update for an unseen app or dom id starts from the
   * default states. For type 1, a value of 1 sets the render-command flag and any other value
   * clears it; type 2 sets the canvas state.
   */
  public static void updateRenderInfo(String appId, String domId, int type, int value)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, domId, type, value, String.class, String.class, int.class, int.class, void.class };
      if (PatchProxy.proxy(params, null, redirect, "14").isSupported)
        return;
    }
    // Uses the same class lock as getRenderStateInfo and onAppDestroy; the nested
    // getRenderStateInfo call re-enters it, which Java monitors allow.
    synchronized (RenderStateInfo.class)
    {
      RenderStateInfo renderStateInfo = getRenderStateInfo(appId, domId);
      switch (type)
      {
      case TYPE_RENDER_COMMAND_CALLED:
        renderStateInfo.mRenderCommandCalled = value == 1;
        if ((renderStateInfo.hasRenderCommand()) && (renderStateInfo.mWatchDogMonitor.get() != null))
          renderStateInfo.mWatchDogMonitor.get().startDetectionDelayed(25);
        break;
      // For example, from Created (2) a value of 4 moves to GotCanvasContext, and a later value of
      // 3 is ignored because it is not greater.
      case TYPE_CANVAS_STATE:
        // canvas state only moves forward
        if (value > renderStateInfo.mCanvasState.intValue())
          renderStateInfo.mCanvasState = CanvasState.fromIntValue(value);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Drops the app's pool and every record in it. A later lookup with the same app id gets a fresh
   * pool and new records at the default states, while records that callers still hold are no
   * longer reachable from the pool.
   */
  public static void onAppDestroy(String appId)
  {
    ChangeQuickRedirect redirect = 支;
    if ((redirect != null) && (PatchProxy.proxy(appId, null, redirect, "8", String.class, void.class).isSupported))
      return;
    synchronized (RenderStateInfo.class)
    {
      sPoolMap.remove(appId);
    }
  }

  /**
   * On the unpatched path this never returns null: a missing pool or record is created and stored,
   * so the first call for a pair fixes the instance that later calls share.
   */
  public static RenderStateInfo getRenderStateInfo(String appId, String domId)
  {
    ChangeQuickRedirect redirect = 支;
    if (redirect != null)
    {
      Object[] params = new Object[] { appId, domId, String.class, String.class, RenderStateInfo.class };
      PatchProxyResult result = PatchProxy.proxy(params, null, redirect, "4");
      if (result.isSupported)
        return (RenderStateInfo)result.result;
    }
    RenderStateInfo info;
    synchronized (RenderStateInfo.class)
    {
      RenderStateAppPool pool;
      if (sPoolMap.containsKey(appId))
      {
        pool = sPoolMap.get(appId);
      }
      else
      {
        pool = new RenderStateAppPool();
        sPoolMap.put(appId, pool);
      }
      info = pool.getInfo(domId);
    }
    return info;
  }

  /**
   * Maps each dom id to its single record within one app.
   */
  @MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
  private static class RenderStateAppPool
  {
    public static ChangeQuickRedirect 支;
    private Map<String, RenderStateInfo> mInfoMap = new HashMap<>();

    public RenderStateInfo getInfo(String domId)
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(domId, this, redirect, "2", String.class, RenderStateInfo.class);
        if (result.isSupported)
          return (RenderStateInfo)result.result;
      }
      RenderStateInfo info;
      // Locks the pool itself as well, so getInfo stays consistent even for a caller that does not
      // hold the class lock.
      synchronized (this)
      {
        if (this.mInfoMap.containsKey(domId))
        {
          info = this.mInfoMap.get(domId);
        }
        else
        {
          info = new RenderStateInfo(domId);
          this.mInfoMap.put(domId, info);
        }
      }
      return info;
    }
  }

  /**
   * Canvas progress stages: intValue ranks them for the forward-only rule in updateRenderInfo, and
   * value() is the label shown in getInfoString.
   */
  @MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
  private static enum CanvasState
  {
    Null("Null", 1),
    Created("Created", 2),
    GotCanvas("GotCanvas", 3),
    GotCanvasContext("GotCanvasContext", 4);

    public static ChangeQuickRedirect 支;
    private String mInfo;
    private int mIntValue;

    CanvasState(String info, int intValue)
    {
      this.mInfo = info;
      this.mIntValue = intValue;
    }

    String value()
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(this, redirect, "4", String.class);
        if (result.isSupported)
          return (String)result.result;
      }
      return this.mInfo;
    }

    int intValue()
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(this, redirect, "3", int.class);
        if (result.isSupported)
          return (Integer)result.result;
      }
      return this.mIntValue;
    }

    /**
     * Maps 2 to Created, 3 to GotCanvas and 4 to GotCanvasContext; any other value, including 1,
     * yields Null.
     */
    static CanvasState fromIntValue(int value)
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(Integer.valueOf(value), null, redirect, "2", int.class, CanvasState.class);
        if (result.isSupported)
          return (CanvasState)result.result;
      }
      switch (value)
      {
      case 2:
        return Created;
      case 3:
        return GotCanvas;
      case 4:
        return GotCanvasContext;
      default:
        return Null;
      }
    }
  }

  /**
   * View lifecycle stages: intValue is the digit in getSimpleInfo and value() is the label in
   * getInfoString. Transitions are set by the callbacks, not by comparing these values.
   */
  @MpaasClassInfo(BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product", ExportJarName="unknown")
  private static enum ViewState
  {
    Created("Created", 1),
    AttachedToWindow("AttachedToWindow", 2),
    DetachedFromWindow("DetachedFromWindow", 3),
    Disposed("Disposed", 4);

    public static ChangeQuickRedirect 支;
    private String mInfo;
    private int mIntValue;

    ViewState(String info, int intValue)
    {
      this.mInfo = info;
      this.mIntValue = intValue;
    }

    String value()
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(this, redirect, "3", String.class);
        if (result.isSupported)
          return (String)result.result;
      }
      return this.mInfo;
    }

    int intValue()
    {
      ChangeQuickRedirect redirect = 支;
      if (redirect != null)
      {
        PatchProxyResult result = PatchProxy.proxy(this, redirect, "2", int.class);
        if (result.isSupported)
          return (Integer)result.result;
      }
      return this.mIntValue;
    }
  }
}
