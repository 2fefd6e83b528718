/*
 * Shows a list of files as circle-cropped thumbnails in a RecyclerView, with images loaded by
 * Glide and a video icon on each file that StatusUtils does not class as an image. Each holder
 * sends taps and long presses to optional listeners, passing the adapter position. The public
 * files list is read on every call, so callers that replace or change it must notify the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class CircularThumbnailAdapter extends RecyclerView.Adapter<CircularThumbnailAdapter.ThumbnailHolder> implements ItemMarker {

    private final Context context;
    /**
     * This list is public and can be replaced at any time. A null list shows zero rows because
     * getItem and getItemCount both check for null.
     */
    public ArrayList<File> files;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public CircularThumbnailAdapter(Context context, ArrayList<File> files) {
        this.context = context;
        this.files = files;
    }

    public File getItem(int index) {
        // Returns null only when the list itself is null. An index outside 0..size-1 throws
        // IndexOutOfBoundsException, but RecyclerView only asks for positions below getItemCount.
        return files == null ? null : files.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a file's id changes when rows before it are inserted or
        // removed. Ids do not follow files.
        return (long)position;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, final int position) {

        final File file = getItem(position);

        // Both branches set visibility because holders are recycled. A holder last bound to a
        // video would otherwise keep its icon when it is reused for an image.
        if (StatusUtils.isImageFile(file)) holder.videoIconView.setVisibility(View.GONE);
        else
            holder.videoIconView.setVisibility(View.VISIBLE);

        // circleCropTransform clips the bitmap to a circle. The request is tied to this adapter's
        // context rather than to the holder's view.
        Glide.with(this.context)
                .load(file)
                .apply(RequestOptions.circleCropTransform())
                .into(holder.imageView);
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView add the view itself, while the parent
        // still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circular_thumbnail_layout, parent, false);
        return new ThumbnailHolder(view);
    }

    @Override
    public int getItemCount() {
    return files == null ? 0 : files.size();
}

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int index);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int index);
    }

    class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ImageView imageView;
        final ImageView videoIconView;


        ThumbnailHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageThumbnail);
            this.videoIconView = itemView.findViewById(R.id.videoThumbnail);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can return NO_POSITION (-1) while a layout is pending or
                // after the item is removed. The listener receives that value unchanged.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no long-click listener is set, so the press is not consumed and
            // the view's default handling continues.
            return longClickListener != null && longClickListener.onItemLongClick(v, getAdapterPosition());
        }
    }
}
