/*
 * A CoordinatorLayout that also acts as a nested-scrolling child, so scrolls and flings from its
 * descendants are handled by the layout's own behaviors and then passed up to an enclosing
 * nested-scrolling parent. Each onNested callback runs the CoordinatorLayout handling through
 * super first, then dispatches the same event upward through a NestedScrollingChildHelper. Start
 * and fling results are combined with OR, and pre-scroll consumed distances are summed. Each
 * constructor assigns the helper before calling setNestedScrollingEnabled, because that override
 * delegates to the helper.
 */
package net.braritor.statusgrabber.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedCoordinatorLayout extends CoordinatorLayout implements NestedScrollingChild {

    /**
     * Tracks the outer parent for the upward dispatch; every method in the child role delegates to
     * it.
     */
    private final NestedScrollingChildHelper childHelper;

    public NestedCoordinatorLayout(Context context) {
        super(context);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return this.childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        boolean handled = super.onNestedFling(target, velocityX, velocityY, consumed);
        // The dispatch is evaluated before the OR, so it runs even when the layout already handled
        // the fling.
        return dispatchNestedFling(velocityX, velocityY, consumed) || handled;
    }

    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        boolean handled = super.onNestedPreFling(target, velocityX, velocityY);
        return dispatchNestedPreFling(velocityX, velocityY) || handled;
    }

    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Row 0 collects what the layout's own behaviors take and row 1 what the outer parent
        // takes; for example, 10 and 5 of dy=20 report 15 consumed. Both receive the full dx and
        // dy, not the remainder.
        int[][] consumedBy = new int[2][2];
        super.onNestedPreScroll(target, dx, dy, consumedBy[0]);
        dispatchNestedPreScroll(dx, dy, consumedBy[1], null);
        consumed[0] = consumedBy[0][0] + consumedBy[1][0];
        consumed[1] = consumedBy[0][1] + consumedBy[1][1];
    }

    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, null);
    }

    public boolean onStartNestedScroll(View child, View target, int axes) {
        boolean started = super.onStartNestedScroll(child, target, axes);
        // startNestedScroll is evaluated first, so the parent is engaged even when no behavior
        // claimed the scroll; a true result keeps this layout receiving the scroll.
        return startNestedScroll(axes) || started;
    }

    public void onStopNestedScroll(View target) {
        super.onStopNestedScroll(target);
        stopNestedScroll();
    }

    public void setNestedScrollingEnabled(boolean enabled) {
        this.childHelper.setNestedScrollingEnabled(enabled);
    }

    public boolean startNestedScroll(int axes) {
        return this.childHelper.startNestedScroll(axes);
    }

    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

    public NestedCoordinatorLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public NestedCoordinatorLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }
}
