/*
 * Routes touch events that reach a shared embedding root view to the listeners registered for the
 * canvas containers beneath it. A single lazily created manager keeps one RootViewTouchListener
 * per root, installs it as that root's OnTouchListener on the first bind, and adds each wrap
 * view's listener with the position of its container among the root's children. Each list stays
 * sorted by that position, and dispatch asks listeners from the highest position down, stopping at
 * the first that consumes the event. Unbinding drops the wrap view's entry and forgets the root
 * once its list is empty. Every method first offers its call to PatchProxy through a static
 * redirect field and runs its own body only when the proxied call is not supported.
 */
package com.alipay.mobile.tinycanvas.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.dexaop.DexAOPEntry;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.config.CanvasConfigService;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@MpaasClassInfo(ExportJarName="unknown", BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product")
public class CanvasViewTouchManager {
    /**
     * Created on the first getInstance call under the class lock; every caller then shares this
     * one manager and its map.
     */
    private static CanvasViewTouchManager instance;

    /**
     * One dispatcher per root view: an entry is added on the first bind under that root and
     * removed when its last wrap view is unbound.
     */
    private Map<View, RootViewTouchListener> listenerMap;
    /**
     * When true, dispatch walks the listeners for any ViewGroup with children, not only the root,
     * and runs the view's own onTouchEvent a second time after a listener consumes the event.
     */
    private boolean mHackTouchEvent;
    /**
     * When set, each manager method asks PatchProxy first, and a supported result is returned in
     * place of the method body.
     */
    public static ChangeQuickRedirect touchManagerPatchRedirect;

    /**
     * 构造函数
     */
    private CanvasViewTouchManager() {
        mHackTouchEvent = false;
        listenerMap = new HashMap<View, CanvasViewTouchManager.RootViewTouchListener>();
        // Read once from the config service, so the flag stays fixed for the life of the
        // singleton.
        mHackTouchEvent = CanvasConfigService.getHackTouchEvent();
    }

    public static CanvasViewTouchManager getInstance() {
        if (touchManagerPatchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(null, touchManagerPatchRedirect, "4", CanvasViewTouchManager.class);
            if (proxyResult.isSupported) {
                return (CanvasViewTouchManager) proxyResult.result;
            }
        }
        // Holding the class lock makes the null check and the creation one step, so concurrent
        // first callers still receive a single instance.
        synchronized (CanvasViewTouchManager.class) {
            if (instance == null) {
                instance = new CanvasViewTouchManager();
            }
            return instance;
        }
    }

    public boolean hackTouchEvent(){
        if (touchManagerPatchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, touchManagerPatchRedirect, "5", boolean.class);
            if (proxyResult.isSupported) {
                return (Boolean) proxyResult.result;
            }
        }
        return mHackTouchEvent;
    }

    /**
     * 绑定指定WrapView和某方的OnTouchListener
     *
     * @param wrapView      指定WrapView（CanvasView的包裹容器ViewGroup）
     * @param touchListener 某方的OnTouchListener
     */
    public boolean bindTouchEvent(View wrapView, View.OnTouchListener touchListener, boolean forceRegister) {
        if (touchManagerPatchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{wrapView, touchListener, Boolean.valueOf(forceRegister), View.class, View.OnTouchListener.class, Boolean.TYPE, Boolean.TYPE}, this, touchManagerPatchRedirect, "2");
            if (proxyResult.isSupported) {
                return (Boolean) proxyResult.result;
            }
        }
        try {
            // 寻找一个最合适的root View
            View rootView = TinyCanvasUtil.findEmbedViewRoot(wrapView);
            
            // Only a missing root gives false; any exception thrown below is logged and the call
            // still returns true.
            if(rootView == null){
                TinyLogUtils.e("AntCanvas:Tiny", "bindTouchEvent fail:find rootView null");
                return false;
            }
            RootViewTouchListener rootListener = null;
            int index = -1;
            if (!forceRegister) {
                // Only the non-forced path takes its container's place among the root's children;
                // a forced listener is added with index -1.
                index = findIndexOfWrapViewInRootView(wrapView, (ViewGroup) rootView);
            }
            // The root's OnTouchListener is set only when its dispatcher is first created, so
            // later binds under the same root share that one listener.
            if (listenerMap.containsKey(rootView)) {
                rootListener = listenerMap.get(rootView);
            } else {
                rootListener = new RootViewTouchListener(rootView);
                listenerMap.put(rootView, rootListener);
                rootView.setOnTouchListener(rootListener);
            }
            // 插入到队列中
            rootListener.addTouchListener(wrapView, touchListener, index);
        } catch (Exception e) {
            TinyLogUtils.e("AntCanvas:Tiny", e);
        }
        return true;
    }


    /**
     * 取消指定view和对应的OnTouchListener
     */
    public void unbindTouchEvent(View wrapView) {
        if (touchManagerPatchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(wrapView, this, touchManagerPatchRedirect, "6", View.class, Void.TYPE);
            if (proxyResult.isSupported) {
                return;
            }
        }
        // Each key is compared by reference with the root found for the wrap view; if no root is
        // found, nothing matches and the call does nothing.
        Set<View> set = listenerMap.keySet();
        for (View v : set) {
            if (v != TinyCanvasUtil.findEmbedViewRoot(wrapView)) {
                continue;
            }
            RootViewTouchListener rootListener = listenerMap.get(v);
            rootListener.removeTouchListener(wrapView);
            if (!rootListener.hasListeners()) {
                // The map is changed while its key set is being iterated, so the break right after
                // keeps the iterator from advancing past the change.
                listenerMap.remove(v);
            }
            break;
        }
    }

    /**
     * 从root view中查找到wrapview的index
     */
    private int findIndexOfWrapViewInRootView(View wrapView, ViewGroup root) {
        if (touchManagerPatchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{wrapView, root, View.class, ViewGroup.class, Integer.TYPE}, this, touchManagerPatchRedirect, "3");
            if (proxyResult.isSupported) {
                return (Integer) proxyResult.result;
            }
        }
        // Stays -1 when no root is found or when the canvas container is not a direct child of the
        // root.
        int index = -1;
        if(root == null) {
            // bindTouchEvent always passes a non-null root, so this lookup serves only callers
            // that pass null.
            root = (ViewGroup) TinyCanvasUtil.findEmbedViewRoot(wrapView);
        }
        if (root == null) {
            return index;
        }
        // 找到tinycanvas的容器wrapview
        View canvasViewContainer = TinyCanvasUtil.findCanvasViewContainer(wrapView);
        // Example: root children [A, container, B] give index 1; the search compares by reference
        // and stops at the first match.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child == canvasViewContainer) {
                index = i;
                break;
            }
        }
        return index;
    }

    @MpaasClassInfo(ExportJarName="unknown", BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product")
    public class RootViewTouchListener implements View.OnTouchListener,
            com.alipay.dexaop.stub.android.view.View.OnTouchListener_onTouch_androidviewView.androidviewMotionEvent_stub {

        /**
         * root view
         */
        private View holderView;

        /**
         * 某个view，和对应的touch listener
         */
        private List<ViewTouchListenerWrap> childTouchListeners;
        /**
         * When set, each dispatcher method asks PatchProxy first, and a supported result is
         * returned in place of the method body.
         */
        public static ChangeQuickRedirect rootListenerPatchRedirect;

        public RootViewTouchListener(View root) {
            // The root this dispatcher was created for; dispatch checks the touched view against
            // it.
            holderView = root;
            childTouchListeners = new ArrayList<CanvasViewTouchManager.ViewTouchListenerWrap>();
        }

        /**
         * 添加touch事件对应的view，以及touch事件的回调
         */
        public void addTouchListener(View view, View.OnTouchListener touchListener, int index) {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, touchListener, Integer.valueOf(index), View.class, View.OnTouchListener.class, Integer.TYPE, Void.TYPE}, this, rootListenerPatchRedirect, "3");
                if (proxyResult.isSupported) {
                    return;
                }
            }
            boolean foundNode = false;
            ViewTouchListenerWrap node = null;
            // Entries are matched by reference on the view.
            for (int i = 0; i < childTouchListeners.size(); i++) {
                ViewTouchListenerWrap n = childTouchListeners.get(i);
                if (n.view == view) {
                    foundNode = true;
                    node = n;
                    break;
                }
            }
            if (foundNode == false) {
                // not found, create new and add to list
                node = new ViewTouchListenerWrap();
                childTouchListeners.add(node);
            }
            // update
            node.view = view;
            node.touchListener = touchListener;
            node.index = index;

            // The list is re-sorted ascending by index after every add, and the sort is stable, so
            // equal indexes keep their insertion order. Example: indexes 2, -1, 0 become -1, 0, 2,
            // so the listener at 2 is asked first and the forced -1 last.
            if (childTouchListeners.size() > 0) {
                Collections.sort(childTouchListeners);
            }
        }

        /**
         * 移除touch事件对应的view，以及touch事件的回调
         */
        public void removeTouchListener(View view) {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(view, this, rootListenerPatchRedirect, "6", View.class, Void.TYPE);
                if (proxyResult.isSupported) {
                    return;
                }
            }
            for (int i = 0; i < childTouchListeners.size(); i++) {
                ViewTouchListenerWrap node = childTouchListeners.get(i);
                if (node.view == view) {
                    // Only the first match is removed; addTouchListener keeps at most one entry
                    // per view.
                    childTouchListeners.remove(node);
                    break;
                }
            }
        }

        public boolean hasListeners() {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(this, rootListenerPatchRedirect, "4", boolean.class);
                if (proxyResult.isSupported) {
                    return (Boolean) proxyResult.result;
                }
            }
            return childTouchListeners.size() > 0;
        }

        private boolean __onTouch_stub_private(View view, MotionEvent event) {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, event, View.class, MotionEvent.class, Boolean.TYPE}, this, rootListenerPatchRedirect, "2");
                if (proxyResult.isSupported) {
                    return (Boolean) proxyResult.result;
                }
            }
            // A detached view, or one that is not a ViewGroup, skips the listeners and gets only
            // its own onTouchEvent.
            if (view.getParent() != null && view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // A group with no children also bypasses the listeners.
                if (viewGroup.getChildCount() == 0) {
                    return view.onTouchEvent(event);
                } else if (viewGroup == holderView || mHackTouchEvent) {
                    // The list is walked from the end, so the largest index runs first. Among
                    // equal indexes, the last one in the list wins.
                    for (int i = childTouchListeners.size() - 1; i >= 0; i--) {
                        ViewTouchListenerWrap wrap = childTouchListeners.get(i);
                        if (wrap.touchListener.onTouch(view, event)) {
                            // 消费了，就拦截掉，不再往下分发
                            boolean touchConsume = view.onTouchEvent(event);
                            return mHackTouchEvent ? view.onTouchEvent(event) : touchConsume;
                        }
                    }
                }
                // Reached when no listener consumed the event, or when the group is neither the
                // root nor hack-enabled; the view's own result decides.
                return view.onTouchEvent(event);
            }

            return view.onTouchEvent(event);
        }

        public boolean __onTouch_stub(View view, MotionEvent event) {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{view, event, View.class, MotionEvent.class, Boolean.TYPE}, this, rootListenerPatchRedirect, "1");
                if (proxyResult.isSupported) {
                    return (Boolean) proxyResult.result;
                }
            }
            // Runs the same body as onTouch but without the runtime class check; this method comes
            // from the stub interface the class implements.
            return __onTouch_stub_private(view, event);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (rootListenerPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{v, event, View.class, MotionEvent.class, Boolean.TYPE}, this, rootListenerPatchRedirect, "5");
                if (proxyResult.isSupported) {
                    return (Boolean) proxyResult.result;
                }
            }
            // An instance of a subclass goes straight to the dispatch body, while an exact
            // RootViewTouchListener hands its class, view and event to DexAOPEntry.
            if (((Object) this).getClass() != RootViewTouchListener.class) {
                return __onTouch_stub_private(v, event);
            }
            return DexAOPEntry.android_view_View_OnTouchListener_onTouch_proxy(RootViewTouchListener.class, this, v, event);
        }

    }

    @MpaasClassInfo(ExportJarName="unknown", BundleName="android-phone-wallet-canvas", Product=":android-phone-wallet-canvas", Level="product")
    public class ViewTouchListenerWrap implements Comparable<ViewTouchListenerWrap> {
        public View view;
        public View.OnTouchListener touchListener;
        /**
         * The container's child position under the root, or -1 for a forced bind or a container
         * that was not found; it orders the dispatcher's list.
         */
        public int index;
        /**
         * When set, compareTo asks PatchProxy first and returns a supported result instead of
         * comparing.
         */
        public static ChangeQuickRedirect wrapPatchRedirect;

        /**
         * Orders wraps by index; a null wrap sorts before this one.
         *
         * @param another the object to compare to this instance.
         * @return a negative integer if this index is smaller, a positive integer if
         * it is greater or {@code another} is null, 0 if equal.
         */
        @Override
        public int compareTo(ViewTouchListenerWrap another) {
            if (wrapPatchRedirect != null) {
                PatchProxyResult proxyResult = PatchProxy.proxy(another, this, wrapPatchRedirect, "1", ViewTouchListenerWrap.class, Integer.TYPE);
                if (proxyResult.isSupported) {
                    return (Integer) proxyResult.result;
                }
            }
            // Example: with this.index 1, another.index 3 gives -1, another.index 1 gives 0, and
            // another.index -1 gives 1.
            int ret = 0;
            if (another != null && another.index >= this.index) {
                ret = another.index > this.index ? -1 : 0;
            } else {
                ret = 1;
            }
            return ret;
        }
    }
}
