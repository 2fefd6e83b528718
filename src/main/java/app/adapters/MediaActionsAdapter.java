/*
 * Shows an array of files as center-cropped thumbnails whose item layout may include per-file
 * action buttons. The ImagesFragment passed in is both the selection source and the handler for
 * those actions. On bind, a cell shows its selection overlay when the fragment's selections
 * contain its position. The holder connects any action buttons in the layout to fragment methods
 * that take the adapter position, and sends plain taps and long presses to optional listeners. The
 * public files array is read on every call, so replacing it requires notifying the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.ImagesFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

import net.braritor.statusgrabber.R;

public class MediaActionsAdapter extends RecyclerView.Adapter<MediaActionsAdapter.ActionHolder> {

    private final Context context;
    /**
     * Serves two roles. Its selections collection decides overlay visibility by position, and its
     * file methods run the delete, share, set-as and repost actions for a given position.
     */
    private final ImagesFragment selectionStore;
    /**
     * A public array that can be swapped out; a null array shows zero rows.
     */
    public File[] files;
    private MediaActionsAdapter.OnItemClickListener clickListener;
    private MediaActionsAdapter.OnItemLongClickListener longClickListener;
    private final int itemLayoutRes;
    private final boolean hideVideoIcon;

    public MediaActionsAdapter(Context context, ImagesFragment selectionStore, File[] files, boolean hideVideoIcon, int itemLayout) {
        this.context = context;
        this.files = files;
        this.selectionStore = selectionStore;
        this.hideVideoIcon = hideVideoIcon;
        this.itemLayoutRes = itemLayout;
    }

    public File getItem(int index) {
        // Returns null only for a null array. An index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return files == null ? null : files[index];
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and shift when earlier rows go away.
        return (long)position;
    }

    public void setOnItemClickListener(MediaActionsAdapter.OnItemClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    @Override
    public void onBindViewHolder(final ActionHolder holder, final int position) {

        // Selection is keyed by position, so the fragment's selections must be updated together
        // with the array. Both branches are needed for recycled holders.
        if (selectionStore.selections.contains(position)) {
            holder.selectionView.setVisibility(View.VISIBLE);
        } else
            holder.selectionView.setVisibility(View.GONE);

        final File file = getItem(position);

        Glide.with(context)
                .load(file)
                .apply(RequestOptions.centerCropTransform())
                .into(holder.imageView);

        // One flag covers all cells, and it is set on every bind so reused holders match.
        if (hideVideoIcon)
            holder.videoIconView.setVisibility(View.GONE);
        else holder.videoIconView.setVisibility(View.VISIBLE);
    }

    @Override
    public ActionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // itemLayoutRes decides whether action buttons exist. The layout must always contain
        // imageThumbnail, videoThumbnail and selectionView.
        View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
        return new ActionHolder(view);
    }

    @Override
    public int getItemCount() {
    // A null array gives zero rows.
    return files == null ? 0 : files.length;
}

    public void setOnItemLongClickListener(MediaActionsAdapter.OnItemLongClickListener itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int index);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int index);
    }

    class ActionHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final ImageView imageView;
        final ImageView videoIconView;
        final ImageView selectionView;
        final  ImageView deleteButton;
        final  ImageView shareButton;
        final  ImageView repostButton;
        final  ImageView useAsButton;


        ActionHolder(View itemView) {
            super(itemView);

            this.imageView = itemView.findViewById(R.id.imageThumbnail);
            this.videoIconView = itemView.findViewById(R.id.videoThumbnail);
            this.selectionView = itemView.findViewById(R.id.selectionView);
             // findViewById returns null when the inflated layout lacks the id. The check below
             // uses that to tell layouts with actions from plain ones.
             deleteButton = itemView.findViewById(R.id.delete);
             shareButton = itemView.findViewById(R.id.share);
             repostButton = itemView.findViewById(R.id.repost);
             useAsButton = itemView.findViewById(R.id.useImageAs);



            // Action buttons exist only in some item layouts
            if (deleteButton != null) {

                // Only deleteButton is tested, so any layout that has a delete view must also have
                // share, repost and useImageAs views, or the constructor throws
                // NullPointerException. Each action reads getAdapterPosition at tap time, so it
                // targets the item's current index. That index can be -1 during a removal.
                deleteButton.setOnClickListener(view -> selectionStore.deleteFile(getAdapterPosition()));

                shareButton.setOnClickListener(view -> {
                    selectionStore.shareFile(getAdapterPosition());
                });

                useAsButton.setOnClickListener(view -> {
                    selectionStore.setAsFile(getAdapterPosition());
                });

                repostButton.setOnClickListener(view -> {
                    selectionStore.shareToWhatsApp(getAdapterPosition());
                });


            }


            // Both the cell and the image get listeners, because a clickable image would otherwise
            // keep taps from reaching the cell.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            imageView.setOnClickListener(this);
            imageView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long press is not consumed.
            return longClickListener != null && longClickListener.onItemLongClick(v, getAdapterPosition());
        }
    }

}
