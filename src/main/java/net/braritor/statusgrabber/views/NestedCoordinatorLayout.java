package net.braritor.statusgrabber.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import java.lang.reflect.Array;

/**
 * Acts as nested scrolling parent for its children and as child of its own parent, passing each
 * nested scroll and fling on up the chain.
 */
public class NestedCoordinatorLayout extends CoordinatorLayout implements NestedScrollingChild {

    private final NestedScrollingChildHelper childHelper;

    public NestedCoordinatorLayout(Context context) {
        super(context);
        // The helper must be assigned before setNestedScrollingEnabled, which delegates to it.
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public boolean dispatchNestedFling(float f, float f2, boolean z) {
        return this.childHelper.dispatchNestedFling(f, f2, z);
    }

    public boolean dispatchNestedPreFling(float f, float f2) {
        return this.childHelper.dispatchNestedPreFling(f, f2);
    }

    public boolean dispatchNestedPreScroll(int i, int i2, int[] iArr, int[] iArr2) {
        return this.childHelper.dispatchNestedPreScroll(i, i2, iArr, iArr2);
    }

    public boolean dispatchNestedScroll(int i, int i2, int i3, int i4, int[] iArr) {
        return this.childHelper.dispatchNestedScroll(i, i2, i3, i4, iArr);
    }

    public boolean hasNestedScrollingParent() {
        return this.childHelper.hasNestedScrollingParent();
    }

    public boolean isNestedScrollingEnabled() {
        return this.childHelper.isNestedScrollingEnabled();
    }

    public boolean onNestedFling(View view, float f, float f2, boolean z) {
        boolean handled = super.onNestedFling(view, f, f2, z);
        // The fling goes up even when this layout handled it, and counts as handled if either did.
        return dispatchNestedFling(f, f2, z) || handled;
    }

    public boolean onNestedPreFling(View view, float f, float f2) {
        boolean handled = super.onNestedPreFling(view, f, f2);
        return dispatchNestedPreFling(f, f2) || handled;
    }

    public void onNestedPreScroll(View view, int i, int i2, int[] iArr) {
        // Row 0 holds what this layout consumed and row 1 what ancestors consumed; both receive
        // the same dx and dy.
        int[] iArr2 = new int[]{2, 2};
        int[][] iArr3 = (int[][]) Array.newInstance(int.class, iArr2);
        super.onNestedPreScroll(view, i, i2, iArr3[0]);
        dispatchNestedPreScroll(i, i2, iArr3[1], null);
        // The caller sees the sum, e.g. 10 px here plus 5 px above reports 15 px consumed.
        iArr[0] = iArr3[0][0] + iArr3[1][0];
        iArr[1] = iArr3[0][1] + iArr3[1][1];
    }

    public void onNestedScroll(View view, int i, int i2, int i3, int i4) {
        super.onNestedScroll(view, i, i2, i3, i4);
        dispatchNestedScroll(i, i2, i3, i4, null);
    }

    public boolean onStartNestedScroll(View view, View view2, int i) {
        boolean started = super.onStartNestedScroll(view, view2, i);
        // The ancestor chain starts even if this layout declines, so one accepting party is
        // enough.
        return startNestedScroll(i) || started;
    }

    public void onStopNestedScroll(View view) {
        super.onStopNestedScroll(view);
        stopNestedScroll();
    }

    public void setNestedScrollingEnabled(boolean z) {
        this.childHelper.setNestedScrollingEnabled(z);
    }

    public boolean startNestedScroll(int i) {
        return this.childHelper.startNestedScroll(i);
    }

    public void stopNestedScroll() {
        this.childHelper.stopNestedScroll();
    }

    public NestedCoordinatorLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    public NestedCoordinatorLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }
}
