/*
 * A RelativeLayout that is made square by measuring with the width spec on both axes.
 */
package net.braritor.statusgrabber.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareFrame extends RelativeLayout {
    public SquareFrame(Context context) {
        super(context);
    }

    /**
     * The incoming height spec is dropped, so the height follows the parent's width constraint;
     * for example, an EXACTLY 300 width gives a 300 by 300 layout whatever height was offered.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public SquareFrame(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SquareFrame(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SquareFrame(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
    }
}
