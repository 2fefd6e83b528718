package net.braritor.statusgrabber.views;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.File;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.FileSaveTask;
import net.braritor.statusgrabber.utils.StatusUtils;

/**
 * Shows a save icon while plain-text drags are over the target, then saves the file whose path was
 * dropped.
 */
public class DragDropListener implements View.OnDragListener {

    private final Context context;
    /**
     * Kept from ACTION_DROP until ACTION_DRAG_ENDED, since only the latter knows whether the drop
     * succeeded.
     */
    private CharSequence droppedText;

    public DragDropListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onDrag(View v, DragEvent dragEvent) {
        // Only attach this listener to ImageViews; anything else fails this cast.
        ImageView targetView = (ImageView) v;

        // Handles each of the expected events
        switch (dragEvent.getAction()) {

            // Only plain-text clips are accepted because the text is read as a file path.
            case DragEvent.ACTION_DRAG_STARTED:

                // Determines if this View can accept the dragged data
                if (dragEvent.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {

                    // Shows the save image while the drag is in progress
                    targetView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save));

                    // Invalidate the view to force a redraw
                    v.invalidate();

                    // returns true to indicate that the View can accept the dragged data.
                    return true;

                }

                // Returns false. During the current drag and drop operation, this View will
                // not receive events again until ACTION_DRAG_ENDED is sent.
                return false;

            case DragEvent.ACTION_DRAG_ENTERED:

                // Shows the save image
                targetView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save));

                // Invalidates the view to force a redraw
                v.invalidate();

                // returns true; the value is ignored.
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                return true;

            case DragEvent.ACTION_DRAG_EXITED:

                // Shows the save image
                targetView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save));

                // Invalidates the view to force a redraw
                v.invalidate();

                // returns true; the value is ignored.
                return true;

            // Only the first clip item is used; any others are ignored.
            case DragEvent.ACTION_DROP:
                // gets the item contains the dragged data
                ClipData.Item item = dragEvent.getClipData().getItemAt(0);

                // Gets the text data from the item.
                droppedText = item.getText();

                targetView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.save));

                // Invalidates the view to force a redraw
                v.invalidate();

                // Returns true. DragEvent.getResult() will return true.
                return true;

            case DragEvent.ACTION_DRAG_ENDED:
                // Restores the idle icon whatever the outcome.
                targetView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.status_grabber2));

                // Invalidates the view to force a redraw
                v.invalidate();

                // Saves the dropped file only if the drop succeeded
                if (dragEvent.getResult() && droppedText != null) {
                    // getResult is true when any target took the drop; droppedText is set only when
                    // this one took it and its item carried text.
                    new FileSaveTask(StatusUtils.selectedAppName, true, new File[]{new File(droppedText.toString())}).execute(context);
                }
                droppedText = null;

                return true;

            // Unknown actions return false.
            default:
                StatusUtils.log("e", "DragDrop Example", "Unknown action type received by OnDragListener.");
                break;
        }

        return false;
    }
}
