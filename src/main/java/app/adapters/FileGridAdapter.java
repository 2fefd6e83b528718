/*
 * Shows files as center-cropped thumbnails in a grid, inflating each item from a layout resource
 * that the caller chooses. A selection overlay is shown for each position found in the static
 * VideoToStatusActivity.selectedChunks collection. One adapter-wide flag decides whether every
 * cell shows a video icon. Code that changes the selection must notify the adapter, because
 * overlays are only refreshed on bind. Taps and long presses on the cell or on its image both go
 * to the same optional listeners, along with the adapter position.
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
import net.braritor.statusgrabber.activities.VideoToStatusActivity;

public class FileGridAdapter extends RecyclerView.Adapter<FileGridAdapter.ThumbnailHolder> {

    private final Context context;
    public ArrayList<File> files;
    private FileGridAdapter.OnItemClickListener clickListener;
    private FileGridAdapter.OnItemLongClickListener longClickListener;
    /**
     * Inflated for every cell. The layout must contain imageThumbnail, videoThumbnail and
     * selectionView, because the holder and onBindViewHolder use all three without null checks.
     */
    private final int itemLayoutRes;
    /**
     * Set once for the whole adapter rather than per file, so a grid shows the icon on every cell
     * or on none.
     */
    private final boolean hideVideoIcon;

    public FileGridAdapter(Context context, VideoToStatusActivity itemClickListener, ArrayList<File> files, boolean hideVideoIcon, int itemLayout) {
        this.context = context;
        this.files = files;
        this.hideVideoIcon = hideVideoIcon;
        this.itemLayoutRes = itemLayout;
    }

    private File getItem(int index) {
        return files == null ? null : files.get(index);
    }

    @Override
    public long getItemId(int position) {
        return (long)position;
    }

    public void setOnItemClickListener(FileGridAdapter.OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(final FileGridAdapter.ThumbnailHolder holder, final int position) {

        // Selection is looked up by position, not by file. If a file is removed without updating
        // the shared collection, the overlay moves to whichever file now holds that index. Both
        // states are set because holders are recycled.
        if (VideoToStatusActivity.selectedChunks.contains(position)) {
            holder.selectionView.setVisibility(View.VISIBLE);
        } else
            holder.selectionView.setVisibility(View.GONE);

        final File file = getItem(position);

        // centerCropTransform fills the cell and trims the edges that overflow, instead of letting
        // the image fit with gaps.
        Glide.with(context)
                .load(file)
                .apply(RequestOptions.centerCropTransform())
                .into(holder.imageView);

        // Visibility is applied on every bind, even though the flag never changes. This keeps it
        // consistent for recycled holders.
        if (hideVideoIcon)
            holder.videoIconView.setVisibility(View.GONE);
        else holder.videoIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public FileGridAdapter.ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's. The parent still provides
        // layout params, and attachToRoot is false so RecyclerView adds the view.
        View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
        return new FileGridAdapter.ThumbnailHolder(view);
    }

    @Override
    public int getItemCount() {
    // A null list gives zero rows, which keeps getItem from being called with any index.
    return files == null ? 0 : files.size();
}

    public void setOnItemLongClickListener(FileGridAdapter.OnItemLongClickListener itemLongClickListener) {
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
        final ImageView selectionView;


        ThumbnailHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageThumbnail);
            this.videoIconView = itemView.findViewById(R.id.videoThumbnail);
            this.selectionView = itemView.findViewById(R.id.selectionView);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // Giving imageView its own listeners makes it clickable, so it takes the touches that
            // land on it. Both the cell and the image reach the same onClick, with v being
            // whichever view was touched.
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) { 
            if (clickListener != null) {
                // The position is read when the tap happens, not when the cell was bound. It
                // reflects later inserts and removals, and it can be -1 while the item is being
                // removed.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, leaving the long press unconsumed.
            return longClickListener != null && longClickListener.onItemLongClick(v, getAdapterPosition());
        }
    }
}
