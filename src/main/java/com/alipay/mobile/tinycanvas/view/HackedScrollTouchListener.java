/*
 * Forwards touch pointers that go down inside a container view's hit rectangle to a
 * WebEventProducer, along with the container's offset inside the touched view. The container and
 * producer must first be supplied through update(). Until then, or once the weakly held producer
 * has been collected, onTouch returns false and leaves the event alone. Each event recomputes the
 * rectangle and offsets and is checked against the set of tracked pointer ids.
 */
package com.alipay.mobile.tinycanvas.view;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.alipay.mobile.framework.MpaasClassInfo;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class HackedScrollTouchListener implements View.OnTouchListener {

    /**
     * Reused on every event to avoid allocation; getHitRect fills it in the coordinates of the
     * container's parent.
     */
    private Rect tempViewHitRect = new Rect();
    private float curOffsetX;
    private float curOffsetY;
    private View mContainerView;
    private Set<Integer> mHackedEventSet = new HashSet<>();
    /**
     * Held weakly so this listener does not keep the producer alive; it starts empty, so get()
     * returns null before update().
     */
    private WeakReference<WebEventProducer> mEventProducer = new WeakReference<>(null);

    HackedScrollTouchListener() {
    }

    public void update(View containerView, WebEventProducer eventProducer) {
        mContainerView = containerView;
        mEventProducer = new WeakReference<>(eventProducer);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mContainerView == null || mEventProducer.get() == null) {
            return false;
        }

        mContainerView.getHitRect(tempViewHitRect);
        final int scrollX = v.getScrollX();
        final int scrollY = v.getScrollY();
        // Container origin as seen in v's visible area: for example, left 100 with scrollX 30
        // gives an offset of 70.
        curOffsetX = tempViewHitRect.left - scrollX;
        curOffsetY = tempViewHitRect.top - scrollY;
        // Shifts the touch point into scrolled content space so it can be compared with the hit
        // rectangle.
        int x = (int) event.getX() + scrollX;
        int y = (int) event.getY() + scrollY;

        // Pointers that go down inside the container are tracked and all their
        // following events are forwarded to the event producer.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (tempViewHitRect.contains(x, y)) {
                    mHackedEventSet.add(event.getPointerId(0));
                    mEventProducer.get().dispatchEvent(event, curOffsetX, curOffsetY);
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The pointer that just went down sits at the action index, not index 0, so its
                // own coordinates are tested.
                int secondDownIndex = event.getActionIndex();
                x = (int) event.getX(secondDownIndex) + scrollX;
                y = (int) event.getY(secondDownIndex) + scrollY;
                if (tempViewHitRect.contains(x, y)) {
                    mEventProducer.get().dispatchEvent(event, curOffsetX, curOffsetY);
                    mHackedEventSet.add(event.getPointerId(secondDownIndex));
                    return true;
                }
                break;
            default:
                // For ACTION_MOVE the action index is 0, so the id tested is the first pointer's.
                int pointerId = event.getPointerId(event.getActionIndex());
                if (mHackedEventSet.contains(pointerId)) {
                    mEventProducer.get().dispatchEvent(event, curOffsetX, curOffsetY);
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                        // Ending pointers are forwarded before removal, so the producer still
                        // receives their last event.
                        case MotionEvent.ACTION_POINTER_UP:
                            mHackedEventSet.remove(pointerId);
                            break;
                    }
                    return true;
                }
        }
        return false;
    }
}
