/*
 * Turns Android MotionEvents from a bound view into web-style touch and tap events, and hands each
 * one to a WebEventHandler as an event name, the native event and a fastjson detail object. A bind
 * call stores the target view and the scroll flag. It then attaches an inner touch listener
 * directly or through CanvasViewTouchManager, or uses a HackedScrollTouchListener in the embed-mix
 * case. The listeners work out the container offset and call dispatchEvent. dispatchEvent sends
 * touchStart, touchMove, touchEnd or touchCancel for the action, then feeds the same event to a
 * GestureDetector, whose callbacks send tap, click or longTap using the offsets last stored in
 * curOffsetX and curOffsetY. Each position has the offset subtracted and is converted with px2dip,
 * and the detail objects are reused fields that every event overwrites.
 */
package com.alipay.mobile.tinycanvas.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alipay.dexaop.DexAOPEntry;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Web Touch Event 生成分发器
 * 
 * 
 * 1、onTouchStart, onTouchMove, onTouchEnd, onTouchCancel 事件派发的Detail格式
 * 
 * { touches: [], changedTouches: [] }
 * 
 * touches表示当前视图中，已经存在的触点信息列表，包括id和坐标信息 changedTouches表示当前View接收到的触点信息列表，其中，和上次事件相比，状态发生变更的触点信息列表
 * 
 * 
 * 2、onLongTap, onTap 事件派发的Detail格式
 * 
 * { x: 0, y: 0 }
 * 
 * x,y为当前手势操作的坐标值
 * 
 * 
 * II、该类的核心功能有两个：
 * 
 * 1、绑定 OnTouchListener 解析生成 Web 对应的 Touch 事件对象供外部客户分发 2、绑定 GestureDetector 解析生成 Web 对应的
 * LongTap、Tap 事件对象供外部客户分发
 * 
 * III、该类中的坐标、尺寸均使用 dip 作为进一步计算相对坐标的基准
 * 
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class WebEventProducer {

	/**
	 * Called synchronously from the touch listeners and the GestureDetector callbacks, so it runs
	 * on the thread that delivers the view's touch events. The detail object passed in is reused
	 * and rewritten by the next event, so a handler that keeps it past the call has to copy it.
	 */
	@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
	public static interface WebEventHandler {

		/**
		 * 事件分发处理器
		 * 
		 * @param evtName    事件名
		 * @param evt        原生事件对象
		 * @param evtDetail  Web事件对象
		 */
		public void dispatchWebEvent(String evtName, MotionEvent evt, JSONObject evtDetail);

	}

	/*! 事件对象缓存 */

	@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
	private final class Touch {

		/**
		 * When a redirect is set, each method below first calls PatchProxy, and a supported result
		 * is returned in place of the method body. The same guard opens nearly every method in
		 * this file.
		 */
		public static ChangeQuickRedirect instantRunRedirect;

		/**
		 * fastjson writes these fields under the names x, y and identifier. x and y hold dip
		 * values after the container offset has been removed.
		 */
		@JSONField(name = "x")
		public float x;
		@JSONField(name = "y")
		public float y;
		@JSONField(name = "identifier")
		public int identifier;

		/**
		 * buildEventData uses this constructor and then fills the fields one by one.
		 */
		Touch() {

		}

		Touch(int identifier, float x, float y) {
			this.identifier = identifier;
			this.x = x;
			this.y = y;
		}

		/**
		 * Gives changedTouches its own instances, so later changes to entries in touches do not
		 * show up through it.
		 */
		@Override
		public Touch clone() {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(this, redirectTarget, "2", Touch.class);
		        if (proxyResult.isSupported) {
		            return (Touch) proxyResult.result;
		        }
		    }
			return new Touch(this.identifier, this.x, this.y);
		}

		/**
		 * Two touches match only when the identifier and both coordinates are exactly equal.
		 * ACTION_MOVE relies on this through lastTouchList.contains, so a pointer that did not
		 * move is left out of changedTouches. Example: last list {id 0 at (10,20), id 1 at
		 * (50,60)}, now {id 0 at (12,20), id 1 at (50,60)} gives changedTouches {id 0}.
		 */
		@Override
		public boolean equals(Object o) {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(o, this, redirectTarget, "4", Object.class, boolean.class);
		        if (proxyResult.isSupported) {
		            return ((Boolean) proxyResult.result).booleanValue();
		        }
		    }
			Touch obj = (Touch) o;
			return (identifier == obj.identifier) && (x == obj.x) && (y == obj.y);
		}

		@Override
		public int hashCode() {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(this, redirectTarget, "5", int.class);
		        if (proxyResult.isSupported) {
		            return ((Integer) proxyResult.result).intValue();
		        }
		    }
			return super.hashCode();
		}
	}

	/**
	 * Detail for tap, click and longTap. A single instance held in tapDetail is reused for every
	 * such event.
	 */
	@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
	private final class TapDetail {

		public static ChangeQuickRedirect instantRunRedirect;

		@JSONField(name = "x")
		public float x;
		@JSONField(name = "y")
		public float y;

		public TapDetail(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Overwrites the position in place, so the serialized detail always shows the latest tap.
		 */
		public void setPos(float x, float y) {
            ChangeQuickRedirect redirectTarget = instantRunRedirect;
            if (redirectTarget != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{x, y, float.class, float.class, void.class}, this, redirectTarget, "1");
                if (proxyResult.isSupported) {
                    return;
                }
            }
			this.x = x;
			this.y = y;
		}
	}

	/*! Web 事件类型 */

	private final String TYPE_TOUCHMOVE = "touchMove";
	/**
	 * Each value is written as eventType. In cube mode the lowercased value is also the event
	 * name, for example touchStart becomes touchstart.
	 */
	private final String TYPE_TOUCHSTART = "touchStart";
	private final String TYPE_TOUCHEND = "touchEnd";
	private final String TYPE_TOUCHCANCEL = "touchCancel";
	private final String TYPE_TAP = "tap";
	private final String TYPE_CLICK = "click";
	private final String TYPE_LONG_TAP = "longTap";

	/**
	 * Touch事件监听的View，一般情况下是CanavsView，而在MIX模式下可能是WebView，此时坐标需要纠正，脱离整个WebView的坐标系
	 */
	private View targetView;
	/**
	 * 用于记录View派发事件的时候，当前宿主View对应的偏移量
	 */
	private float curOffsetX, curOffsetY;
	/**
	 * 禁止滚动
	 */
	private boolean disableScroll;
	/**
	 * 上次触点事件的所有Touch对象的集合，用于move事件时判断changedTouches列表数据
	 */
	private List<Touch> lastTouchList;
	/**
	 * When null, dispatchWebEvent builds and sends nothing.
	 */
	private WebEventHandler handler;
	/**
	 * 手势探测器，用于判断单击、长点击事件
	 */
	private GestureDetector gestureDetector;
	private Context mContext;
	/**
	 * Reused for every touch event. setTouchData replaces its three keys each time.
	 */
	private JSONObject touchData;
	/**
	 * Reused for every tap-type event in the same way as touchData.
	 */
	private JSONObject tapData;
	private TapDetail tapDetail;
	/**
	 * Read only in cube mode, where an event is sent only if this list holds its lowercased type.
	 * The list starts empty, so nothing is sent in cube mode until setBindEvents supplies names.
	 */
	private List<String> bindEvents;
	/**
	 * Compared with a fixed client string in dispatchWebEvent. A match adds the
	 * "nbcomponent.canvas." prefix to non-cube event names.
	 */
	private String client;
	/**
	 * Used only in the embed-mix branch, and only while CanvasViewTouchManager.hackTouchEvent()
	 * returns true.
	 */
	private HackedScrollTouchListener mHackedScrollTouchListener;

	/**
	 * 复用的触点坐标对象，避免频繁创建对象
	 */
	private MotionEvent.PointerCoords tempPointerCoords = new MotionEvent.PointerCoords();

	/**
	 * 复用的View HitRect，避免频繁创建Rect
	 */
	private Rect tempViewHitRect = new Rect();

	/**
	 * Set only by bindTouchEventForCube and never cleared here. Once set, taps become click, event
	 * names become lowercased types, and EnableScrollTouchListener consumes events without sending
	 * any.
	 */
	private boolean isForCube = false;

	public WebEventProducer(Context context, WebEventHandler handler) {
		this.mContext = context;
		this.handler = handler;
		this.lastTouchList = new ArrayList<WebEventProducer.Touch>();
		this.tapData = new JSONObject();
		this.touchData = new JSONObject();
		this.tapDetail = new TapDetail(0, 0);
		this.bindEvents = new ArrayList<String>();

		// The detector receives each event only after dispatchEvent has sent its touch event, so
		// for a tap, onTouchEnd goes out before onTap.
		this.gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

			public static ChangeQuickRedirect instantRunRedirect;

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
                ChangeQuickRedirect redirectTarget = instantRunRedirect;
                if (redirectTarget != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(e, this, redirectTarget, "6", MotionEvent.class, boolean.class);
                    if (proxyResult.isSupported) {
                        return ((Boolean) proxyResult.result).booleanValue();
                    }
                }

				/*
				 * 如果是组件，则解析成 click 事件；如果是非组件，则解析成 tap 事件，事件名均为 onTap
				 */
				if (isForCube) {
					// Both branches use the evtName onTap. In cube mode the name actually sent is
					// the lowercased type, click.
					dispatchWebEvent("onTap", TYPE_CLICK, e);
				} else {
					dispatchWebEvent("onTap", TYPE_TAP, e);
				}

				// Returning false here does not undo the dispatch already made above.
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			    ChangeQuickRedirect redirectTarget = instantRunRedirect;
			    if (redirectTarget != null) {
			        PatchProxyResult proxyResult = PatchProxy.proxy(e, this, redirectTarget, "5", MotionEvent.class, void.class);
			        if (proxyResult.isSupported) {
			            return;
			        }
			    }

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                ChangeQuickRedirect redirectTarget = instantRunRedirect;
                if (redirectTarget != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{e1, e2, Float.valueOf(distanceX), Float.valueOf(distanceY), MotionEvent.class, MotionEvent.class, float.class, float.class, boolean.class}, this, redirectTarget, "4");
                    if (proxyResult.isSupported) {
                        return ((Boolean) proxyResult.result).booleanValue();
                    }
                }

				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                ChangeQuickRedirect redirectTarget = instantRunRedirect;
                if (redirectTarget != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{e1, e2, Float.valueOf(velocityX), Float.valueOf(velocityY), MotionEvent.class, MotionEvent.class, float.class, float.class, boolean.class}, this, redirectTarget, "2");
                    if (proxyResult.isSupported) {
                        return ((Boolean) proxyResult.result).booleanValue();
                    }
                }

				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
                ChangeQuickRedirect redirectTarget = instantRunRedirect;
                if (redirectTarget != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(e, this, redirectTarget, "3", MotionEvent.class, void.class);
                    if (proxyResult.isSupported) {
                        return;
                    }
                }

				/*
				 * 长点击事件是毫无疑义的解析成 longTap
				 */
				dispatchWebEvent("onLongTap", TYPE_LONG_TAP, e);
			}

			@Override
			public boolean onDown(MotionEvent e) {
                ChangeQuickRedirect redirectTarget = instantRunRedirect;
                if (redirectTarget != null) {
                    PatchProxyResult proxyResult = PatchProxy.proxy(e, this, redirectTarget, "1", MotionEvent.class, boolean.class);
                    if (proxyResult.isSupported) {
                        return ((Boolean) proxyResult.result).booleanValue();
                    }
                }

				// Returning true makes gestureDetector.onTouchEvent report the DOWN as handled.
				// DispatchTouchListener returns that value when scrolling is disabled, and a touch
				// listener that returns false on DOWN receives no more events of that gesture.
				return true;
			}
		});

	}

	/**
	 * 设置Client
	 *
	 * @param client
	 */
	public void setClient(final String client) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(client, this, redirectTarget, "22", String.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }

		this.client = client;
	}

	/**
	 * 设置支持的事件列表
	 *
	 * @param bindEvents
	 */
	public void setBindEvents(final List<String> bindEvents) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(bindEvents, this, redirectTarget, "21", List.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }

		this.bindEvents = bindEvents;
	}

	/**
	 * 设置替换版的滚动事件监听器
	 *
	 * @param hackedScrollTouchListener
	 */
	public void setHackedScrollTouchListener(
			HackedScrollTouchListener hackedScrollTouchListener) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(hackedScrollTouchListener, this, redirectTarget, "23", HackedScrollTouchListener.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }

		// Unbinding runs before the listener is swapped, so the old binding is removed by the same
		// branch that created it. A null targetView makes this a no-op.
		unbindTouchEvent(targetView);
		mHackedScrollTouchListener = hackedScrollTouchListener;
		if (targetView != null){
            // Rebinds with forCube false, using the stored view and scroll flag, so the new hacked
            // listener is picked up when the embed-mix branch applies.
            bindTouchEvent(targetView,disableScroll,false);
        }
	}

	/**
	 * 为组件类型指定的绑定方法，绑定事件不希望被系统管理
	 *
	 * @param targetView
	 * @param disableScroll
	 * @return
	 */
	public boolean bindTouchEventForCube(View targetView, boolean disableScroll) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{targetView, Boolean.valueOf(disableScroll), View.class, boolean.class, boolean.class}, this, redirectTarget, "12");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

		// Set before binding, and it stays true for this producer. It also changes how
		// unbindTouchEvent and every later dispatch choose their branch.
		isForCube = true;

		return bindTouchEvent(targetView, disableScroll, true);
	}

	/**
	 * 绑定指定View的Touch事件
	 *
	 * @param disableScroll true：禁止上层可滚动容器滚动；false：允许滚动容器正常滚动
	 * @return 绑定是否成功
	 */
	public boolean bindTouchEvent(View targetView, boolean disableScroll) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{targetView, Boolean.valueOf(disableScroll), View.class, boolean.class, boolean.class}, this, redirectTarget, "10");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

		return bindTouchEvent(targetView, disableScroll, false);
	}

	/**
	 * 绑定指定View的Touch事件
	 *
	 * @param disableScroll true：禁止上层可滚动容器滚动；false：允许滚动容器正常滚动
	 * @return 绑定是否成功
	 */
	private boolean bindTouchEvent(View _targetView, boolean _disableScroll, boolean forCube) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{_targetView, Boolean.valueOf(_disableScroll), Boolean.valueOf(forCube), View.class, boolean.class, boolean.class, boolean.class}, this, redirectTarget, "11");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

		// Paths that call setOnTouchListener leave this true. Only the CanvasViewTouchManager
		// bindings can report false.
		boolean bindOK = true;

		// Stored before branching, so findCanvasViewContainer, unbindTouchEvent and
		// setHackedScrollTouchListener see the new view and flag.
		targetView = _targetView;
		disableScroll = _disableScroll;
		// When forCube is true, no listener is attached here. The view and flag are only stored
		// and true is returned.
		if (!forCube) {
			if (forCube || !TinyCanvasUtil.isEmbedMixRender(targetView)) {
				if (disableScroll) {
					/*
					 * 禁止上层可滚动容器滚动
					 */
					targetView.setOnTouchListener(touchListener);
				} else {
					/*
					 * 允许上层可滚动容器滚动，且分发所有点击事件
					 */
					bindOK = CanvasViewTouchManager.getInstance()
							.bindTouchEvent(targetView, enableScrollTouchListener, forCube);
				}
			} else {
				// The hacked listener receives the container and this producer before it is bound,
				// so both are in place when events arrive.
				if (CanvasViewTouchManager.getInstance().hackTouchEvent() && mHackedScrollTouchListener != null) {
					mHackedScrollTouchListener.update(findCanvasViewContainer(), this);
					bindOK = CanvasViewTouchManager.getInstance().bindTouchEvent(targetView, mHackedScrollTouchListener, forCube);
				} else {
					targetView.setOnTouchListener(touchListener);
				}
			}
		}

		return bindOK;
	}

	// 获取 WebView 中实际承载 CanvasView 的父容器
	private View findCanvasViewContainer() {
		ChangeQuickRedirect redirectTarget = instantRunRedirect;
		if (redirectTarget != null) {
			PatchProxyResult proxyResult = PatchProxy.proxy(this, redirectTarget, "19", View.class);
			if (proxyResult.isSupported) {
				return (View) proxyResult.result;
			}
		}

		// Null before the first bind. EnableScrollTouchListener then dispatches and consumes
		// nothing.
		return targetView != null ? TinyCanvasUtil.findCanvasViewContainer(targetView) : null;
	}

	/**
	 * 用于取消View的Touch事件监听
	 *
	 * @param targetView
	 */
	public void unbindTouchEvent(View targetView) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(targetView, this, redirectTarget, "26", View.class, void.class);
            if (proxyResult.isSupported) {
                return;
            }
        }

		// Repeats bindTouchEvent's branch choice from the current isForCube, disableScroll and
		// hacked-listener state. It has to run while that state still matches the binding being
		// removed, or the wrong listener path is cleared.
		if (targetView != null) {
			if (isForCube || !TinyCanvasUtil.isEmbedMixRender(targetView)) {
				if (disableScroll){
					targetView.setOnTouchListener(null);
				} else {
					CanvasViewTouchManager.getInstance().unbindTouchEvent(targetView);
				}
			} else {
				if (CanvasViewTouchManager.getInstance().hackTouchEvent() && mHackedScrollTouchListener != null) {
					CanvasViewTouchManager.getInstance().unbindTouchEvent(targetView);
				} else {
					targetView.setOnTouchListener(null);
				}
			}
		}
	}

	/**
	 * offsetX and offsetY are pixels subtracted from each pointer position before dip conversion.
	 * They are not stored, so tap events later in the same gesture use curOffsetX and curOffsetY
	 * instead. The return value comes from the gesture detector, not from the web dispatch.
	 */
	public boolean dispatchEvent(final MotionEvent event, final float offsetX, final float offsetY) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{event, Float.valueOf(offsetX), Float.valueOf(offsetY), MotionEvent.class, float.class, float.class, boolean.class}, this, redirectTarget, "16");
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		    // 多点触控时，其他手指按下同样作为 touchStart 分发
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger gives POINTER_DOWN and is also sent as touchStart. Its
			// changedTouches then holds only that finger.
			dispatchWebEvent("onTouchStart", TYPE_TOUCHSTART, event, offsetX, offsetY);
			break;
		case MotionEvent.ACTION_UP:
		    // 多点触控时，其他手指抬起同样作为 touchEnd 分发
		case MotionEvent.ACTION_POINTER_UP:
			// POINTER_UP removes only the lifted finger from touches, while ACTION_UP empties
			// touches.
			dispatchWebEvent("onTouchEnd", TYPE_TOUCHEND, event, offsetX, offsetY);
			break;
		case MotionEvent.ACTION_MOVE:
			dispatchWebEvent("onTouchMove", TYPE_TOUCHMOVE, event, offsetX, offsetY);
			break;
		case MotionEvent.ACTION_CANCEL:
			dispatchWebEvent("onTouchCancel", TYPE_TOUCHCANCEL, event, offsetX, offsetY);
			break;
		default:
			break;
		}

		// 手势探测，如果有手势，则分发手势事件
		return gestureDetector.onTouchEvent(event);

	}

	/**
	 * Used by the gesture callbacks, which have no offsets of their own, so it takes the values a
	 * touch listener last wrote into curOffsetX and curOffsetY.
	 */
	private void dispatchWebEvent(String evtName, String type, final MotionEvent event) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{evtName, type, event, String.class, String.class, MotionEvent.class, void.class}, this, redirectTarget, "17");
            if (proxyResult.isSupported) {
                return;
            }
        }

		dispatchWebEvent(evtName, type, event, curOffsetX, curOffsetY);
	}

	private void dispatchWebEvent(String evtName, String type, final MotionEvent event, final float offsetX, final float offsetY) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{evtName, type, event, Float.valueOf(offsetX), Float.valueOf(offsetY), String.class, String.class, MotionEvent.class, float.class, float.class, void.class}, this, redirectTarget, "18");
            if (proxyResult.isSupported) {
                return;
            }
        }

		// The event is built only when a handler exists, and in cube mode only when its type is
		// bound. This keeps the shared detail objects untouched for events that are not sent.
		if (handler != null) {
			if (isForCube) {
				if (bindEvents.contains(type.toLowerCase())) {
					JSONObject data = buildEventData(type, event, offsetX, offsetY);
					// In cube mode the handler receives the lowercased type as the name, not
					// evtName.
					handler.dispatchWebEvent(type.toLowerCase(), event, data);
				}
			} else {
				// Example: evtName onTouchStart with a matching client becomes
				// nbcomponent.canvas.onTouchStart. Any other client, including null, keeps
				// onTouchStart.
				String _evtName = TextUtils.equals(client, "Mobile.Alipay") ?
						"nbcomponent.canvas." + evtName : evtName;
				JSONObject data = buildEventData(type, event, offsetX, offsetY);
				handler.dispatchWebEvent(_evtName, event, data);
			}
		}
	}

	/**
	 * Tap-type events get an {eventType, detail:{x,y}} object, and all other types get {eventType,
	 * touches, changedTouches}. Positions pass through realPos and then px2dip.
	 */
	private JSONObject buildEventData(final String type, final MotionEvent event,
			final float offsetX, final float offsetY) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{type, event, Float.valueOf(offsetX), Float.valueOf(offsetY), String.class, MotionEvent.class, float.class, float.class, JSONObject.class}, this, redirectTarget, "13");
            if (proxyResult.isSupported) {
                return (JSONObject) proxyResult.result;
            }
        }

		JSONObject evtData = null;
		// click is treated as tap data only in cube mode, and onSingleTapUp produces click only in
		// cube mode.
		if (TextUtils.equals(type, TYPE_LONG_TAP)
				|| TextUtils.equals(type, TYPE_TAP)
				|| (isForCube && TextUtils.equals(type, TYPE_CLICK))
				) {
			// getX and getY read pointer index 0 only, so a tap detail always carries the first
			// pointer's position.
			evtData = setTapData(type, TinyCanvasUtil.px2dip(mContext, realPos(event.getX(), offsetX)),
					TinyCanvasUtil.px2dip(mContext, realPos(event.getY(), offsetY)));
		} else {
			// touches lists every pointer in the event. changedTouches is then filled from it
			// according to the action.
			List<Touch> touches = new ArrayList<Touch>(2);
			List<Touch> changedTouches = new ArrayList<Touch>(2);

			// 从所有触点中提取id和坐标信息
			int count = event.getPointerCount();
			Touch touch;
			for (int i = 0; i < count; ++i) {
				touch = new Touch();
				touch.identifier = event.getPointerId(i);

				// 代码复用，减少不必要的对象创建
				event.getPointerCoords(i, tempPointerCoords);

				// 坐标处理：统一转dip
				touch.x = TinyCanvasUtil.px2dip(mContext, realPos(tempPointerCoords.x, offsetX));
				// Example: a pointer at 300 px with offsetY 120 becomes 180 px, and px2dip turns
				// that into dip.
				touch.y = TinyCanvasUtil.px2dip(mContext, realPos(tempPointerCoords.y, offsetY));

				touches.add(touch);
			}

			// 判断事件来源，分析具体的事件数据
			switch (event.getActionMasked()) {
			// DOWN has a single pointer, which counts as changed. Cloning keeps the two lists from
			// sharing objects.
			case MotionEvent.ACTION_DOWN:
				cloneTouchList(changedTouches, touches);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// getActionIndex is the index of the finger just pressed. touches keeps it as
				// well, because it is now down.
				touch = touches.get(event.getActionIndex());
				if (touch != null) {
					changedTouches.add(cloneTouch(touch));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// lastTouchList is written only here and cleared on UP or CANCEL. The first MOVE
				// after that therefore reports every pointer as changed, and later MOVEs compare
				// against the previous MOVE, not against the DOWN positions.
				for (Touch t : touches) {
					if (!this.lastTouchList.contains(t)) {
						changedTouches.add(cloneTouch(t));
					}
				}
				this.lastTouchList.clear();
				// The new Touch objects are stored, not clones. changedTouches holds clones, so
				// the two do not share objects.
				this.lastTouchList.addAll(touches);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The lifted finger is taken out of touches because it is no longer down, and it
				// is put into changedTouches without cloning.
				touch = touches.remove(event.getActionIndex());
				if (touch != null) {
					changedTouches.add(touch);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Every remaining pointer is reported as changed. touches is then emptied because
				// no finger remains, and lastTouchList is cleared so the next gesture starts
				// fresh.
				cloneTouchList(changedTouches, touches);
				touches.clear();
				this.lastTouchList.clear();
				break;
			default:
				break;
			}

			evtData = setTouchData(type, touches, changedTouches);
		}

		return evtData;
	}
	
	/**
	 * 构建Touch事件的Detail数据
	 * 
	 * @param type
	 * @param touches
	 * @param changedTouches
	 */
	private JSONObject setTouchData(final String type, final List<Touch> touches, final List<Touch> changedTouches) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{type, touches, changedTouches, String.class, List.class, List.class, JSONObject.class}, this, redirectTarget, "25");
            if (proxyResult.isSupported) {
                return (JSONObject) proxyResult.result;
            }
        }

		// touchData is the same instance on every call. Only its three values change, and the
		// lists are the new ones from this call.
		touchData.put("eventType", type);
		touchData.put("touches", touches);
		touchData.put("changedTouches", changedTouches);

		return touchData;
	}

	/**
	 * 构建Tap事件的Detail数据
	 * 
	 * @param type
	 * @param x
	 * @param y
	 */
	private JSONObject setTapData(final String type, final float x, final float y) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{type, Float.valueOf(x), Float.valueOf(y), String.class, float.class, float.class, JSONObject.class}, this, redirectTarget, "24");
            if (proxyResult.isSupported) {
                return (JSONObject) proxyResult.result;
            }
        }

		// tapDetail and tapData are both shared fields, so the object returned by an earlier call
		// now shows this call's type and position.
		tapDetail.setPos(x, y);
		tapData.put("eventType", type);
		tapData.put("detail", tapDetail);

		return tapData;
	}

	private Touch cloneTouch(Touch t) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(t, this, redirectTarget, "14", Touch.class, Touch.class);
            if (proxyResult.isSupported) {
                return (Touch) proxyResult.result;
            }
        }
		return t.clone();
	}

	private void cloneTouchList(final List<Touch> to, final List<Touch> from) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{to, from, List.class, List.class, void.class}, this, redirectTarget, "15");
            if (proxyResult.isSupported) {
                return;
            }
        }
		// A null or empty source adds nothing and leaves the target list as it was.
		if (from != null && !from.isEmpty()){
			for (Touch t : from) {
				to.add(cloneTouch(t));
			}
		}
	}

	/**
	 * 计算相对坐标，去除偏移容器坐标系的偏差值
	 * 
	 * @param touchPos
	 * @param offsetPos
	 * @return
	 */
	private float realPos(float touchPos, float offsetPos) {
        ChangeQuickRedirect redirectTarget = instantRunRedirect;
        if (redirectTarget != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{Float.valueOf(touchPos), Float.valueOf(offsetPos), float.class, float.class, float.class}, this, redirectTarget, "20");
            if (proxyResult.isSupported) {
                return ((Float) proxyResult.result).floatValue();
            }
        }

		// Example: touch at 300 px, container offset 120 px, result 180 px. A negative result
		// means the point lies above or left of the container.
		return touchPos - offsetPos;
	}


	/*! 直接分发事件的触摸监听，禁止滚动时消耗事件 */
	@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
	private class DispatchTouchListener implements View.OnTouchListener,
			com.alipay.dexaop.stub.android.view.View.OnTouchListener_onTouch_androidviewView.androidviewMotionEvent_stub {

		public static ChangeQuickRedirect instantRunRedirect;

		/**
		 * With scrolling disabled, the offsets are reset to zero and the detector's result is
		 * returned, so the DOWN is consumed and this view keeps the whole gesture. With scrolling
		 * allowed, the event is still sent with zero offset, but false is returned so the view's
		 * own onTouchEvent also runs.
		 */
		private boolean __onTouch_stub_private(View v, MotionEvent event) {
	        ChangeQuickRedirect redirectTarget = instantRunRedirect;
	        if (redirectTarget != null) {
	            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "2");
	            if (proxyResult.isSupported) {
	                return ((Boolean) proxyResult.result).booleanValue();
	            }
	        }

			boolean handled = false;

			if (disableScroll) {
				curOffsetX = 0;
				curOffsetY = 0;
				handled = dispatchEvent(event, curOffsetX, curOffsetY);
			} else {
				dispatchEvent(event, 0, 0);
			}
			return handled;
		}

		/**
		 * Called through the AOP stub interface this class implements. It runs the same handling
		 * as onTouch's direct path.
		 */
		public boolean __onTouch_stub(View v, MotionEvent event) {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "1");
		        if (proxyResult.isSupported) {
		            return ((Boolean) proxyResult.result).booleanValue();
		        }
		    }
			return __onTouch_stub_private(v, event);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
            ChangeQuickRedirect redirectTarget = instantRunRedirect;
            if (redirectTarget != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "3");
                if (proxyResult.isSupported) {
                    return ((Boolean) proxyResult.result).booleanValue();
                }
            }
			// 子类实例直接处理，否则经由 DexAOP 代理分发
			if (this.getClass() != DispatchTouchListener.class) {
				return __onTouch_stub_private(v, event);
			}
			return DexAOPEntry.android_view_View_OnTouchListener_onTouch_proxy(DispatchTouchListener.class, this, v, event);
		}
	}

	/**
	 * One instance is shared by every setOnTouchListener call in this class, so binding and
	 * unbinding work with the same listener.
	 */
	private View.OnTouchListener touchListener = new DispatchTouchListener();

	/*! 允许进行滚动，只消耗当前事件范围内的点击事件 */
	@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
	private class EnableScrollTouchListener implements View.OnTouchListener,
			com.alipay.dexaop.stub.android.view.View.OnTouchListener_onTouch_androidviewView.androidviewMotionEvent_stub {

		public static ChangeQuickRedirect instantRunRedirect;

		/**
		 * Returns true only when an event is handled for the canvas container. Every other event
		 * returns false and is left to the host view, which can then scroll.
		 */
		private boolean __onTouch_stub_private(View v, MotionEvent event) {
            ChangeQuickRedirect redirectTarget = instantRunRedirect;
            if (redirectTarget != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "2");
                if (proxyResult.isSupported) {
                    return ((Boolean) proxyResult.result).booleanValue();
                }
            }
			boolean consume = false;
			// A null container means nothing is bound yet, so the event is neither sent nor
			// consumed.
			View containerView = WebEventProducer.this.findCanvasViewContainer();
			if (containerView != null) {
			    // 组件化CanvasView直接消耗事件
				if (WebEventProducer.this.isForCube) {
					// This path sends no web event. The return value only tells the host the event
					// was taken.
					consume = true;
				} else {
					// 计算当前的偏移量
					containerView.getHitRect(tempViewHitRect);
					int scrollX = v.getScrollX();
					int scrollY = v.getScrollY();
					curOffsetX = tempViewHitRect.left - scrollX;
					curOffsetY = tempViewHitRect.top - scrollY;
					// 判断是否在当前的HitRect范围内
					int rawX = (int) event.getX() + scrollX;
					int rawY = (int) event.getY() + scrollY;
					if (tempViewHitRect.contains(rawX, rawY)) {
						dispatchEvent(event, curOffsetX, curOffsetY);
						consume = true;
					}
				}
			}
			return consume;
		}

		public boolean __onTouch_stub(View v, MotionEvent event) {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "1");
		        if (proxyResult.isSupported) {
		            return ((Boolean) proxyResult.result).booleanValue();
		        }
		    }
        return __onTouch_stub_private(v, event);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
		    ChangeQuickRedirect redirectTarget = instantRunRedirect;
		    if (redirectTarget != null) {
		        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, boolean.class}, this, redirectTarget, "3");
		        if (proxyResult.isSupported) {
		            return ((Boolean) proxyResult.result).booleanValue();
		        }
			}
			// 子类实例直接处理，否则经由 DexAOP 代理分发
			if (this.getClass() != EnableScrollTouchListener.class) {
				return __onTouch_stub_private(v, event);
			}

			return DexAOPEntry.android_view_View_OnTouchListener_onTouch_proxy(EnableScrollTouchListener.class, this, v, event);
		}
	}

	/**
	 * Passed to CanvasViewTouchManager when scrolling is allowed, so events outside the canvas
	 * container fall through to the host view.
	 */
	private View.OnTouchListener enableScrollTouchListener = new EnableScrollTouchListener();

	// 热修复补丁的转发入口
	public static ChangeQuickRedirect instantRunRedirect;
}
