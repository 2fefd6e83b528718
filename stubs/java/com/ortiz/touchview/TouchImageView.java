// Stand-in for TouchImageView (com.ortiz.touchview): a plain ImageView without pinch zoom.
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * No setZoom, resetZoom or other library zoom methods here.
 */
public class TouchImageView extends ImageView {
    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
