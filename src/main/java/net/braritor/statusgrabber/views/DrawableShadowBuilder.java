package net.braritor.statusgrabber.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

public class DrawableShadowBuilder extends View.DragShadowBuilder {
    /**
     * Static, so every builder draws the drawable passed to the most recent constructor.
     */
    private static Drawable shadowDrawable;

    public DrawableShadowBuilder(View v, Drawable dr) {
        super(v);
        shadowDrawable = dr;
    }

    public void onDrawShadow(Canvas canvas) {
        shadowDrawable.draw(canvas);
    }

    /**
     * The system calls this before onDrawShadow, so the bounds are sized in time for drawing.
     */
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        /*
         * Sets the width of the shadow to the width of the original View
         */
        int width = getView().getWidth();

        /*
         * Sets the height of the shadow to the height of the original View
         */
        int height = getView().getHeight();

        // Sets the size parameter's width and height values. These get back to the system
        // through the size parameter.
        shadowDrawable.setBounds(0, 0, width, height);

        shadowSize.set(width, height);

        // Centers the shadow under the finger, e.g. a 200x100 view gives touch point (100, 50).
        shadowTouchPoint.set(width/2,height/2);

    }
}
