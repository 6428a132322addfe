/*
 * A vertical pager that keeps at most three adapter pages, the current position and its two
 * neighbours, each laid out one view height apart. It moves between them by scrolling the whole
 * group. Touches become a drag once they are mostly vertical. During a drag the scroll is clamped
 * to the neighbouring pages, and on release settle starts a Scroller animation that computeScroll
 * steps each frame. When that animation ends, setCurrentItem commits the target, repopulates
 * around it and reports onPageSelected. Listeners get onPageScrolled from onScrollChanged and
 * state changes through setScrollState. setAdapter must come before setCurrentItem, which reads
 * the adapter's count.
 */
package com.veltetro.istar.ui.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.veltetro.istar.ui.calendar.MonthPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertically paging view over a PagerAdapter, with ViewPager's listener and methods: it keeps the
 * pages of the current item and its two neighbours, one page high each.
 */
public class VScrollerView extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SETTLING = 2;

    /**
     * Maps a position to the object its instantiateItem returned. After populate the keys are only
     * current-1 to current+1, within the adapter's range.
     */
    private final SparseArray<Object> items = new SparseArray<Object>();
    private final List<OnPageChangeListener> listeners = new ArrayList<OnPageChangeListener>();
    private final Scroller scroller;
    private final int touchSlop;
    /**
     * Four times the system minimum, in pixels per second, so only a brisk fling overrides the
     * half-page rule in settle.
     */
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private VelocityTracker velocityTracker;
    /**
     * -1 means no page is shown; populate and onTouchEvent do nothing then.
     */
    private int current = -1;
    /**
     * The last item reported to onPageSelected; -1 makes the next setCurrentItem report again.
     */
    private int selected = -1;
    /**
     * The page the settling animation heads for, committed by computeScroll when the Scroller
     * finishes.
     */
    private int settleTarget;
    private int scrollState = SCROLL_STATE_IDLE;
    private float downX;
    private float downY;
    /**
     * The y of the previous move event; each drag step scrolls by the change since then.
     */
    private float lastY;

    public VScrollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
    }

    /**
     * Shows the adapter's own position, so that a new view over a kept month adapter stays on its
     * month; the first setCurrentItem reports its item as selected.
     */
    public void setAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
        selected = -1;
        if (adapter instanceof MonthPagerAdapter) {
            // With any other adapter, current keeps its earlier value, and populate skips work if
            // that is still -1.
            current = ((MonthPagerAdapter) adapter).getCurrentPosition();
        }
        populate();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void clearOnPageChangeListeners() {
        listeners.clear();
    }

    public int getCurrentItem() {
        return current;
    }

    /**
     * Jumps to item and reports it as selected unless it was the last one reported.
     */
    public void setCurrentItem(int item) {
        // Clamps into range: with 12 pages, 15 becomes 11 and -3 becomes 0. An empty adapter also
        // gives 0, and populate then adds no pages.
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        // Stops any running settle so computeScroll cannot later move the view. Returning to IDLE
        // lets onLayout reposition the scroll.
        scroller.forceFinished(true);
        setScrollState(SCROLL_STATE_IDLE);
        current = item;
        populate();
        // getHeight is 0 before the first layout, so this scrolls to 0; onLayout then scrolls to
        // the right page because the state is idle.
        scrollTo(0, current * getHeight());
        if (selected != item) {
            selected = item;
            // Iterates over a copy so a listener can add or clear listeners during the callback.
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
                listener.onPageSelected(current);
            }
        }
    }

    /**
     * Forgets the pages laid out so far, without handing them back to the adapter, which has
     * detached them itself; the next setCurrentItem builds the pages around its item.
     */
    public void resetPages() {
        scroller.forceFinished(true);
        // The views go without destroyItem, and items is emptied to match, so populate will not
        // destroy them later.
        removeAllViews();
        items.clear();
        current = -1;
        selected = -1;
    }

    /**
     * Destroys the pages out of reach first, so that a page the adapter reuses for another
     * position is added back afterwards.
     */
    private void populate() {
        if (adapter == null || current < 0) {
            return;
        }
        adapter.startUpdate(this);
        // Walks backwards because removeAt shifts the entries after it.
        for (int i = items.size() - 1; i >= 0; i--) {
            int position = items.keyAt(i);
            // With current at 5, positions 4, 5 and 6 stay, and 3 and 7 are destroyed.
            if (Math.abs(position - current) > 1) {
                adapter.destroyItem(this, position, items.valueAt(i));
                items.removeAt(i);
            }
        }
        for (int position = current - 1; position <= current + 1; position++) {
            // Skips positions outside the adapter and those already held, so pages that stay keep
            // their views.
            if (position >= 0 && position < adapter.getCount() && items.indexOfKey(position) < 0) {
                items.put(position, adapter.instantiateItem(this, position));
            }
        }
        adapter.finishUpdate(this);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size from the specs and measures every child at exactly that size, one
        // page per screen.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            // Stacks pages by position: with a height of 800, position 6 spans 4800 to 5600.
            child.layout(0, position * height, r - l, (position + 1) * height);
        }
        // Only when idle, so a relayout during a drag or settle does not snap the scroll back.
        if (scrollState == SCROLL_STATE_IDLE && current >= 0) {
            scrollTo(0, current * height);
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < items.size(); i++) {
            if (adapter.isViewFromObject(child, items.valueAt(i))) {
                return items.keyAt(i);
            }
        }
        // A child that matches no item is placed at the current page's slot.
        return current;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int height = getHeight();
        if (height > 0 && t >= 0) {
            for (OnPageChangeListener listener : listeners) {
                // A scrollY of 4900 with height 800 reports position 6, offset 0.125 and 100
                // pixels.
                listener.onPageScrolled(t / height, (t % height) / (float) height, t % height);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDragIfVertical(event);
        }
        // Once a vertical drag starts, the gesture is taken from the child pages.
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null || current < 0) {
            // Returning false means no further events of this gesture arrive here.
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfVertical(event);
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int height = getHeight();
                    // The drag stays between the neighbouring pages: with current 5 and height
                    // 800, the scroll is limited to 3200 to 4800, and the first page's lower bound
                    // is 0.
                    int min = Math.max(0, current - 1) * height;
                    int max = Math.min(adapter.getCount() - 1, current + 1) * height;
                    // Moving the finger up lowers the y, which raises scrollY and brings in the
                    // next page.
                    int y = (int) (getScrollY() + lastY - event.getY());
                    scrollTo(0, Math.max(min, Math.min(max, y)));
                    lastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    // Velocity in pixels per second, matching minFlingVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    // A cancelled gesture always settles back on the current page.
                    settle(velocityTracker.getYVelocity(), event.getActionMasked() == MotionEvent.ACTION_CANCEL);
                }
                // The tracker is released at the end of every gesture, and a new one is obtained
                // on the next.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void startDragIfVertical(MotionEvent event) {
        float dy = Math.abs(event.getY() - downY);
        // The vertical distance must beat both the slop and the horizontal distance, the mirror of
        // CalendarPager's horizontal test.
        if (scrollState != SCROLL_STATE_DRAGGING && dy > touchSlop && dy > Math.abs(event.getX() - downX)) {
            // Resets lastY so the first drag step does not jump by the slop distance.
            lastY = event.getY();
            setScrollState(SCROLL_STATE_DRAGGING);
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * A fling or a drag past half a page moves to the neighbour; otherwise back to the current.
     */
    private void settle(float velocity, boolean cancel) {
        int height = getHeight();
        int offset = getScrollY() - current * height;
        int target = current;
        if (!cancel && Math.abs(velocity) > minFlingVelocity) {
            // A negative velocity means the finger moved up, so the next page is chosen.
            target = velocity < 0 ? current + 1 : current - 1;
        } else if (!cancel && Math.abs(offset) > height / 2) {
            // With a height of 800 and current 5, a scrollY of 4450 is an offset of 450, which is
            // over 400, so the target is 6.
            target = offset > 0 ? current + 1 : current - 1;
        }
        // Clamped again so a fling past the first or last page settles back on it.
        settleTarget = Math.max(0, Math.min(target, adapter.getCount() - 1));
        setScrollState(SCROLL_STATE_SETTLING);
        // Animates from the present scroll to the target page's top over 250 ms.
        scroller.startScroll(0, getScrollY(), 0, settleTarget * height - getScrollY(), 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Does nothing unless settling, so leftover Scroller state cannot move the view during a
        // drag or while idle.
        if (scrollState != SCROLL_STATE_SETTLING) {
            return;
        }
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        } else {
            // When the animation ends, setCurrentItem commits the target, rebuilds the neighbours,
            // returns to IDLE and reports the selection if it changed.
            setCurrentItem(settleTarget);
        }
    }

    private void setScrollState(int state) {
        if (scrollState != state) {
            scrollState = state;
            for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(listeners)) {
                listener.onPageScrollStateChanged(state);
            }
        }
    }
}
