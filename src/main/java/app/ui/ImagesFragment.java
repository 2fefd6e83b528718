/*
 * Shows a grid of media files, either images or videos, with tap-to-open, long-press multi-select,
 * an actions panel (delete, rename, share, details, set-as, select-all) and a random-image
 * slideshow header. The host activity is bound in onAttach and serves as both the ImagesListener
 * and the Context for preferences, dialogs, Glide and FileProvider. onViewCreated finds the views,
 * calls setupView to build the adapter and grid, then starts the slideshow and wires the buttons.
 * onActivityCreated then restores saved state. The selections list of adapter positions is shared
 * by the click handlers, the panel buttons and the options menu, and changes are reported back
 * through the listener.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.MediaActionsAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.activities.ImageBrowserActivity;
import net.braritor.statusgrabber.utils.StatusUtils;

/**
 * The host must implement ImagesListener, and the listener field is cast to Context throughout.
 * Most methods therefore need onAttach to have run and onDetach not yet to have cleared it.
 */
public class ImagesFragment extends Fragment {

    private static final String TAG = ImagesFragment.class.getSimpleName();
    /**
     * Adapter positions of checked items in the order they were picked. Taps toggle an entry and
     * select-all adds only missing ones, so a position appears at most once. It is recreated empty
     * in onViewCreated and replaced from the bundle in onActivityCreated.
     */
    public ArrayList<Integer> selections;
    ImageView animatedImagesView;
    private ImageView deleteButton;
    private ImageView shareButton;
    private ImageView renameButton;
    private ImageView detailsButton;
    private ImageView selectAllButton;
    private ImageView useImageAsButton;
    /**
     * Set by a long-press and reset in clearSelection. While it is true, a tap toggles an item
     * instead of opening it, and the options menu shows the selection actions.
     */
    private boolean selectionInProgress;
    private MediaActionsAdapter adapter;
    /**
     * True for the image list and false for videos. It picks the MIME type for set-as, hides the
     * app bar when false, and keeps the slideshow off for videos.
     */
    private boolean images;
    private ImagesListener listener;
    /**
     * The list given to newInstance or setFiles. The adapter holds its own reference in
     * adapter.files, which setFiles and onActivityCreated update together.
     */
    private File[] files;
    private View noImageContainer;
    private View topView;
    private LinearLayout actionsPanel;
    private GridLayoutManager layoutManager;
    /**
     * Column count read from preferences. A value of 1 makes setupView use the list item layout,
     * and onResume compares against it to apply a changed setting.
     */
    private int spanCount;
    private ImageView closeButton;
    private View animationContainer;
    /**
     * Non-null once startSlideshow has scheduled a timer; onDetach sets it back to null. setFiles
     * starts a new slideshow only when it is null.
     */
    private Timer slideshowTimer;
    /**
     * The slideshow's current pick, written on the timer thread and read on the UI thread when the
     * header image is tapped.
     */
    private File currentFile;
    private int currentIndex;

    public ImagesFragment() {
        // Required empty public constructor
    }

    /**
     * Runs from onViewCreated after all findViewById calls, because updateEmptyState and the click
     * handlers touch the container and panel views.
     */
    private void setupView(View root) {

        final RecyclerView recyclerView = root.findViewById(R.id.whatsappGrid);

        // Chooses between the empty-state container and the grid header before the adapter exists,
        // so the first frame already matches the file count.
        updateEmptyState();

        // The column count is stored as a string preference, so it is parsed here; when no value
        // is stored, the default "3" gives three columns.
        spanCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences((Context) listener).getString(getString(R.string.spanCount), "3"));
        int itemLayoutId = spanCount == 1 ? R.layout.thumbnail_layout_list : R.layout.thumbnail_layout;

        // The adapter receives this fragment as well as the files, the media type and the chosen
        // item layout.
        adapter = new MediaActionsAdapter((Context) listener, this, files, images, itemLayoutId);
        // Spreads a 10-pixel gap so every column gets equal width. With 3 columns, column 0 gets
        // left 0 and right 7, column 1 gets 3 and 4, and column 2 gets 6 and 0, so each inner gap
        // is 7+3 = 4+6 = 10.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int COLUMN_COUNT = spanCount;
                final int padding = 10;

                int position = parent.getChildAdapterPosition(view);
                int column = position % COLUMN_COUNT;

                outRect.left = column * padding / COLUMN_COUNT;
                outRect.right = padding - (column + 1) * padding / COLUMN_COUNT;

                // Only rows after the first get top spacing, so the grid starts flush with its top
                // edge.
                if (position >= COLUMN_COUNT) {
                    outRect.top = padding;
                }
            }
        });
        layoutManager = new GridLayoutManager((Context) listener, spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        StatusUtils.log("e", TAG, "setupView: Adapter set", null);


        // A tap either toggles the item while selecting, or opens it according to its type.
        adapter.setOnItemClickListener((v, position) -> {

            if (selectionInProgress) {
                actionsPanel.setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.onSelectionChanged(selectionInProgress);
                } else {
                    Crashlytics.log("We shouldn't get here");
                }
                // The cast makes remove(Object) delete the value equal to position; remove(int)
                // would instead delete whatever sits at that index of the list.
                if (!selections.contains(position)) {
                    selections.add(position);
                } else {
                    selections.remove((Object) position);
                }

                updateActionButtons();
                adapter.notifyDataSetChanged();
                return;
            }

            // Outside selection mode the panel is hidden before the file opens.
            actionsPanel.setVisibility(View.GONE);

            File f = adapter.files[position];

            // The in-app browser gets every path plus the tapped position, so it can page through
            // the whole list starting at that file.
            final ArrayList<String> argArray = new ArrayList<>();
            Bundle argsBundle = new Bundle();
            for (File file : adapter.files) {
                argArray.add(file.getAbsolutePath());
            }
            argsBundle.putStringArrayList("files", argArray);
            argsBundle.putInt("startIndex", position);

            Intent browserIntent = new Intent((Context) listener, ImageBrowserActivity.class);
            browserIntent.putExtras(argsBundle);

            // Used only for external viewers: images when the preference asks for it, and every
            // video.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (listener != null)
                listener.onImageBrowserRequested();
            // Content URI from the FileProvider. The read-grant flag set below lets the receiving
            // app open it.
            Uri photoURI = null;
            if (listener != null) {
                photoURI = FileProvider.getUriForFile((Context) listener,
                        "net.braritor.statusgrabber", f);
            }
            // Images open in the in-app browser unless openImagesExternally is true. Videos always
            // go to an external player, and any other file only shows a toast.
            if (StatusUtils.isImageFile(f)) {
                boolean openWithExternal = PreferenceManager.getDefaultSharedPreferences((Context) listener)
                        .getBoolean("openImagesExternally", false);
                if (!openWithExternal)
                    startActivityForResult(browserIntent, 1);
                else {

                    intent.setDataAndType(photoURI, "image/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, 3);
                }

            } else if (StatusUtils.isVideoFile(f)) {
                intent.setDataAndType(photoURI, "video/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, 2);
            } else {

                try {
                    StatusUtils.showToast((Context) listener, "That file is invalid or of an unknown format.\nIt can't be opened");
                } catch (Exception ignored) {

                }

            }
        });


        StatusUtils.log("e", TAG, "setupView: On click listener set", null);

        // A long-press enters selection mode and toggles the item; returning true consumes the
        // press, so no tap follows.
        adapter.setOnItemLongClickListener((v, position) -> {

            selectionInProgress = true;
            actionsPanel.setVisibility(View.VISIBLE);
            if (!selections.contains(position)) {
                selections.add(position);
            } else {
                selections.remove((Object) position);
            }

            updateActionButtons();
            adapter.notifyDataSetChanged();


            return true;
        });
        StatusUtils.log("e", TAG, "setupView: On long click listener set", null);
        // The intro dialog is shown once, because the flag is written false right after the dialog
        // is displayed.
        boolean isFirstRun = PreferenceManager.getDefaultSharedPreferences((Context) listener).getBoolean("isFirstRun", true);

        if (isFirstRun) {
            AlertDialog.Builder builder = new AlertDialog.Builder((Context) listener);
            builder.setMessage(R.string.intro_message);
            builder.setPositiveButton(R.string.ok, null);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            PreferenceManager.getDefaultSharedPreferences((Context) listener).edit().putBoolean("isFirstRun", false).apply();
        }
    }


    public boolean isSelectionInProgress() {
        return selectionInProgress;
    }


    /**
     * Asks with a count-aware message. On confirm, it deletes each selected file by position,
     * toasts any failure, leaves selection mode and has the listener reload the list.
     */
    private void showDeleteDialog() {
        if (listener == null)
            return;

        Resources resources = getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder((Context) listener);
        builder.setMessage(resources.getQuantityString(R.plurals.delete_message, selections.size(), selections.size()));
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {

            // Positions are resolved through the adapter before clearSelection empties the list,
            // so the loop sees the files that were checked.
            for (int index : selections) {
                File imageFile = adapter.getItem(index);
                if (!imageFile.delete()) {
                    StatusUtils.showToast((Context) listener, "Could not delete " + imageFile.getName());
                }

            }

            clearSelection();
            if (listener != null) {
                listener.onFilesDeleted();
                updateActionButtons();
            }


        });
        builder.setNegativeButton(R.string.cancel, null);


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Leaves selection mode completely: empties the list, redraws the checkmarks and hides the
     * panel.
     */
    public void clearSelection() {
        selections.clear();
        selectionInProgress = false;
        adapter.notifyDataSetChanged();
        actionsPanel.setVisibility(View.GONE);
    }

    /**
     * Deletes the file at one adapter position. On success the listener reloads the list; without
     * a listener the adapter is only redrawn.
     */
    public void deleteFile(int index) {
        final File imageFile = adapter.getItem(index);
        if (!imageFile.delete()) {
            StatusUtils.showToast((Context) listener, "Could not delete " + imageFile.getName());
        } else {
            StatusUtils.showToast((Context) listener, "Deleted ");
            if (listener != null)
                listener.onFilesDeleted();
            else
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or empty list shows the empty container and hides the panel. Otherwise the panel is
     * only made visible, never hidden, and only while a non-empty selection is in progress.
     */
    private void updateEmptyState() {
        if (files == null || files.length == 0) {
            noImageContainer.setVisibility(View.VISIBLE);
            topView.setVisibility(View.GONE);

            actionsPanel.setVisibility(View.GONE);
        } else {
            noImageContainer.setVisibility(View.GONE);
            topView.setVisibility(View.VISIBLE);

            if (selectionInProgress && selections != null && !selections.isEmpty()) {
                actionsPanel.setVisibility(View.VISIBLE);
            }


        }

    }

    /**
     * Renames the first selected file and keeps its extension. For "photo.jpg" the field starts as
     * "photo", fully selected so typing replaces it.
     */
    private void showRenameDialog() {
        if (selections.isEmpty())
            return;

        final File imageFile = adapter.getItem(selections.get(0));

        final EditText text = new EditText((Context) listener);
        text.setText(imageFile.getName().substring(0, imageFile.getName().lastIndexOf('.')));
        text.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder((Context) listener);
        builder.setTitle(R.string.enter_new_name);
        builder.setPositiveButton(R.string.rename, (dialog, which) -> {

            final String fileName = text.getText().toString();
            // The new file stays in the same directory, and the old extension from the last dot is
            // appended. Typing "holiday" for "photo.jpg" gives "holiday.jpg".
            final File newImageFile = new File(imageFile.getParentFile(), fileName + imageFile.getName().substring(imageFile.getName().lastIndexOf('.')));
            if (!imageFile.renameTo(newImageFile)) {
                StatusUtils.showToast((Context) listener, "Could not rename the file " + imageFile.getAbsolutePath());
            } else {
                // On success, the adapter slot is replaced in place, so the grid shows the new
                // name without reloading from the listener.
                adapter.files[selections.get(0)] = newImageFile;
                selections.clear();
                clearSelection();
                adapter.notifyDataSetChanged();
            }
        });

        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

        });
        builder.setView(text);


        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Selects all when fewer than all are checked, otherwise clears; selection mode stays on
     * either way. With 5 files and 2 checked, the loop adds the 3 missing positions; pressing
     * again empties the list.
     */
    private void toggleSelectAll() {
        if (selections.size() >= files.length) {
            selections.clear();
        } else {
            for (int i = 0; i < files.length; i++) {
                if (!selections.contains(i))
                    selections.add(i);
            }
        }
        updateActionButtons();
        adapter.notifyDataSetChanged();
    }


    /**
     * Tells the listener the mode first, then hides the panel outside selection mode. Inside it,
     * buttons are enabled by count: with 0 only select-all, with 1 all of them, with more only
     * share, delete and select-all.
     */
    private void updateActionButtons() {
        if (listener != null)
            listener.onSelectionChanged(selectionInProgress);

        if (!selectionInProgress) {
            actionsPanel.setVisibility(View.GONE);
            return;
        } else
            actionsPanel.setVisibility(View.VISIBLE);


        if (selections.size() == 0) {
            detailsButton.setEnabled(false);
            renameButton.setEnabled(false);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
            useImageAsButton.setEnabled(false);
            selectAllButton.setEnabled(true);
        } else if (selections.size() == 1) {
            detailsButton.setEnabled(true);
            renameButton.setEnabled(true);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
            useImageAsButton.setEnabled(true);
            selectAllButton.setEnabled(true);

        } else {
            detailsButton.setEnabled(false);
            renameButton.setEnabled(false);
            selectAllButton.setEnabled(true);
            useImageAsButton.setEnabled(false);

            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    private void setButtonListeners() {
        deleteButton.setOnClickListener(v -> showDeleteDialog());

        renameButton.setOnClickListener(v -> showRenameDialog());

        shareButton.setOnClickListener(v -> shareSelected());

        detailsButton.setOnClickListener(v -> showDetails());

        useImageAsButton.setOnClickListener(v -> setAsImage());

        selectAllButton.setOnClickListener(v -> toggleSelectAll());
    }


    /**
     * Shares the selection through the listener's chooser. More than 50 items are refused with a
     * toast.
     */
    private void shareSelected() {
        if (selections.isEmpty())
            return;

        if (selections.size() > 50) {
            StatusUtils.showToast((Context) listener, getString(R.string.max_share, 50));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);

        boolean imagesAvail = false;
        boolean videosAvail = false;

        final ArrayList<Uri> imageUris, videoUris;

        imageUris = new ArrayList<>();
        videoUris = new ArrayList<>();

        // A single item goes as ACTION_SEND with one stream. A file that is neither image nor
        // video gets no MIME type.
        if (selections.size() == 1) {
            File file = adapter.getItem(selections.get(0));
            Uri uri = FileProvider.getUriForFile((Context) listener,
                    "net.braritor.statusgrabber", file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (StatusUtils.isImageFile(file))
                intent.setType("image/*");
            else if (StatusUtils.isVideoFile(file)) {
                intent.setType("video/*");
            }
        } else {
            // The intent is replaced by ACTION_SEND_MULTIPLE, and each file is sorted by type;
            // files of neither type are left out.
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            for (int i : selections) {
                File file = adapter.getItem(i);
                Uri uri = FileProvider.getUriForFile((Context) listener,
                        "net.braritor.statusgrabber", file);

                if (StatusUtils.isVideoFile(file)) {
                    videoUris.add(uri);
                    videosAvail = true;
                } else if (StatusUtils.isImageFile(file)) {
                    imageUris.add(uri);
                    imagesAvail = true;
                }
            }
            // Mixed selections are shared as two separate choosers, one per media type
            if (imagesAvail && videosAvail) {
                // Videos are offered first, then images, each with its own title and URI list.
                Intent chooserIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                chooserIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                chooserIntent.setType("video/*");

                if (listener != null) {
                    listener.startChooser(chooserIntent, getString(R.string.share_video));
                }

                chooserIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                chooserIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                chooserIntent.setType("image/*");
                if (listener != null) {
                    listener.startChooser(chooserIntent, getString(R.string.share_image));
                }

                // Returning here skips the generic chooser at the end, so the mixed case opens
                // only the two type-specific ones.
                return;
            } else {

                if (videosAvail) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, videoUris);
                    intent.setType("video/*");
                } else if (imagesAvail) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intent.setType("image/*");
                }
            }
        }


        if (listener != null) {
            listener.startChooser(intent, getString(R.string.select_app));
        }
    }

    /**
     * Hands the first selected file to the listener to show its details.
     */
    private void showDetails() {
        if (selections.isEmpty())
            return;
        final File imageFile = adapter.getItem(selections.get(0));

        if (listener != null) {
            listener.openFile(imageFile);
        }
    }

    /**
     * Runs only when activateSlideshow is on (default true) and this is the image list; otherwise
     * the header is hidden.
     */
    private void startSlideshow() {

        if (!PreferenceManager.getDefaultSharedPreferences((Context) listener).getBoolean("activateSlideshow", true) || !images) {
            animationContainer.setVisibility(View.GONE);
            return;
        }


        try {

            if (files != null) {
                // The first pick is random. On an empty list nextInt throws
                // IllegalArgumentException, which the catch below takes, so no timer is scheduled.
                currentIndex = new Random().nextInt(adapter.files.length);
                currentFile = files[currentIndex];
                RequestBuilder<Drawable> requestBuilder = Glide.with((Context) listener).load(currentFile);
                // A 1000 ms cross-fade between slides.
                requestBuilder = requestBuilder.transition(DrawableTransitionOptions.withCrossFade(1000));
                requestBuilder.into(animatedImagesView);
                slideshowTimer = new Timer();
                // Every 5000 ms, starting 5000 ms from now, a new random file is chosen on the
                // timer thread, and Glide loads it on the UI thread.
                slideshowTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {

                        Random random = new Random();
                        int len = adapter.files.length;
                        // nextInt needs a positive bound, and an empty list has no image to show,
                        // so the tick does nothing.
                        if (len <= 0) {
                            return;
                        }
                        currentIndex = random.nextInt(len);
                        currentFile = files[currentIndex];
                        // When getActivity() returns null the tick does nothing and the next tick tries
                        // again.
                        if (getActivity() == null) {
                            return;
                        }

                        getActivity().runOnUiThread(() -> {
                            if (listener == null)
                                return;

                            RequestBuilder<Drawable> requestBuilder = Glide.with((Context) listener).load(currentFile);
                            requestBuilder = requestBuilder.transition(DrawableTransitionOptions.withCrossFade(1000));
                            requestBuilder.into(animatedImagesView);
                        });
                    }
                }, 5000, 5000);


                // Tapping the header opens the slide currently shown, using currentIndex as the
                // browser's start position or sending the file to an external viewer per the
                // preference.
                animatedImagesView.setOnClickListener(v -> {
                    if (listener == null)
                        return;

                    if (StatusUtils.isImageFile(currentFile)) {

                        final ArrayList<String> argArray = new ArrayList<>();
                        Bundle argsBundle = new Bundle();
                        for (File file : adapter.files) {
                            argArray.add(file.getAbsolutePath());
                        }
                        argsBundle.putStringArrayList("files", argArray);
                        argsBundle.putInt("startIndex", currentIndex);

                        Intent intent = new Intent((Context) listener, ImageBrowserActivity.class);
                        intent.putExtras(argsBundle);
                        listener.onImageBrowserRequested();

                        boolean openWithExternal = PreferenceManager.getDefaultSharedPreferences((Context) listener)
                                .getBoolean("openImagesExternally", false);
                        if (!openWithExternal)
                            startActivityForResult(intent, 1);
                        else {
                            Uri photoURI = FileProvider.getUriForFile((Context) listener,
                                    "net.braritor.statusgrabber", currentFile);

                            Intent viewIntent = new Intent();
                            viewIntent.setAction(Intent.ACTION_VIEW);
                            viewIntent.setDataAndType(photoURI, "image/*");
                            viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(viewIntent, 3);
                        }
                    }

                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // The next onViewCreated starts a new slideshow, so this one stops with its view.
        if (slideshowTimer != null)
            slideshowTimer.cancel();
        slideshowTimer = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        int newSpanCount = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences((Context) listener).getString(getString(R.string.spanCount), "3"));
        if (newSpanCount != spanCount) {
            spanCount = newSpanCount;
            layoutManager.setSpanCount(newSpanCount);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Offers the first selected file, looked up in the fragment's own array, to apps that accept
     * ACTION_ATTACH_DATA. The MIME type follows the images flag.
     */
    private void setAsImage() {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        Uri uri = FileProvider.getUriForFile((Context) listener, "net.braritor.statusgrabber", files[selections.get(0)]);
        intent.setDataAndType(uri, images ? "image/*" : "video/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "Set " + (images ? "image" : "video") + " as"), 200);
    }

    /**
     * Shares one adapter position as ACTION_SEND restricted by setPackage to a single package,
     * still passed through the listener's chooser.
     */
    public void shareToWhatsApp(int pos) {
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        File f = adapter.getItem(pos);
        Uri uri = FileProvider.getUriForFile((Context) listener, "net.braritor.statusgrabber", f);
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_STREAM,
                uri);
        if (StatusUtils.isImageFile(f)) {
            whatsappIntent.setType("image/*");
        } else if (StatusUtils.isVideoFile(f)) {
            whatsappIntent.setType("video/*");
        }

        if (listener != null) {
            listener.startChooser(whatsappIntent, getString(R.string.select_app));
        }
    }

    /**
     * Shares one adapter position with any app, with the MIME type taken from the file's kind.
     */
    public void shareFile(int pos) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);

        File f = adapter.getItem(pos);

        Uri uri = FileProvider.getUriForFile((Context) listener, "net.braritor.statusgrabber", f);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if (StatusUtils.isImageFile(f)) {
            sharingIntent.setType("image/*");
        } else if (StatusUtils.isVideoFile(f)) {
            sharingIntent.setType("video/*");
        }

        if (listener != null) {
            listener.startChooser(sharingIntent, getString(R.string.select_app));
        }
    }

    /**
     * Same as setAsImage but for a given adapter position, with the file looked up in the adapter.
     */
    public void setAsFile(int pos) {
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        File f = adapter.getItem(pos);
        Uri uri = FileProvider.getUriForFile((Context) listener, "net.braritor.statusgrabber", f);
        intent.setDataAndType(uri, images ? "image/*" : "video/*");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "Set " + (images ? "image" : "video") + " as"), 200);
    }

    /**
     * A null array becomes an empty one, so later code can read files.length. The fields are set
     * directly rather than through arguments; onSaveInstanceState and onActivityCreated carry them
     * across recreation.
     */
    public static ImagesFragment newInstance(File[] files, boolean isImages) {
        ImagesFragment fragment = new ImagesFragment();
        fragment.images = isImages;
        if (files != null) {
            fragment.files = files;
        } else {
            fragment.files = new File[0];
        }
        return fragment;
    }

    /**
     * setRetainInstance keeps this instance, and fields set by newInstance, across configuration
     * changes. setHasOptionsMenu lets onCreateOptionsMenu add the selection actions.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_whats_app_images, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ImagesListener) {
            listener = (ImagesListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("selections", selections);
        outState.putBoolean("selectionInProgress", selectionInProgress);
        outState.putBoolean("images", images);
        final ArrayList<String> argArray = new ArrayList<>();
        if (files != null)
            for (File file : files) {
                argArray.add(file.getAbsolutePath());
            }
        outState.putStringArrayList("files", argArray);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh list is created before setupView, because its click handlers and
        // updateEmptyState read it.
        selections = new ArrayList<>();
        noImageContainer = view.findViewById(R.id.noImageContainer);
        topView = view.findViewById(R.id.topView);
        detailsButton = view.findViewById(R.id.detailsButton);
        deleteButton = view.findViewById(R.id.deleteButton);
        shareButton = view.findViewById(R.id.shareButton);
        renameButton = view.findViewById(R.id.renameButton);
        useImageAsButton = view.findViewById(R.id.useImageAsButton);
        selectAllButton = view.findViewById(R.id.selectAllButton);
        animatedImagesView = view.findViewById(R.id.animatedImagesView);
        animationContainer = view.findViewById(R.id.animationContainer);
        closeButton = view.findViewById(R.id.closeButton);
        actionsPanel = view.findViewById(R.id.actionsPanel);


        setupView(view);

        AppBarLayout appBarLayout = view.findViewById(R.id.appBar);
        // The app bar holding the slideshow header appears only for the image list.
        if (!images) {
            appBarLayout.setVisibility(View.GONE);
        }
        // Hides the close button, stops the timer and plays the shrink animation;
        // AnimationHideListener handles the end. Without a running timer the header stays as is.
        if (closeButton != null)
            closeButton.setOnClickListener(v -> {

                v.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation((Context) listener, R.anim.reduce_height);
                animation.setAnimationListener(new AnimationHideListener(this));

                if (animatedImagesView != null) {
                    if (slideshowTimer != null) {
                        slideshowTimer.cancel();
                        animatedImagesView.startAnimation(animation);
                    }
                }
            });

        // ImagesListener should have been notified by onAttach before this line
        startSlideshow();
        // Connects the panel buttons to the same actions the options menu calls.
        setButtonListeners();
    }

    /**
     * Rebuilds state from the keys written in onSaveInstanceState and pushes the saved files into
     * the grid. When no path list was saved, the files are requested from the listener and pushed
     * into the adapter if it already exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no saved state, the values from newInstance stay in use.
        if (savedInstanceState == null)
            return;

        selectionInProgress = savedInstanceState.getBoolean("selectionInProgress");
        selections = savedInstanceState.getIntegerArrayList("selections");
        images = savedInstanceState.getBoolean("images");
        ArrayList<String> paths = savedInstanceState.getStringArrayList("files");
        if (paths != null) {
            this.files = new File[paths.size()];
            for (int i = 0; i < paths.size(); i++) {
                this.files[i] = new File(paths.get(i));
            }
            // setFiles also updates the empty state, refreshes the adapter and starts the
            // slideshow if no timer exists.
            setFiles(this.files);
            StatusUtils.log("e", "checking", paths.size() + " files exists for restore");
        } else {
            if (listener != null) {
                // Without saved paths, the listener supplies the current list, and the adapter is
                // updated only if setupView has already built it.
                this.files = listener.getFiles();
                if (adapter != null) {
                    adapter.files = this.files;
                    adapter.notifyDataSetChanged();
                }
            }
            StatusUtils.log("e", "checking", "no files exists for restore");
        }


        // Re-applies the panel and button states for the restored selection and notifies the
        // listener.
        updateActionButtons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.details:
                showDetails();
                break;
            case R.id.share:
                shareSelected();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.edit:
                showRenameDialog();
                break;

            case R.id.selectAllButton:
                toggleSelectAll();
                break;
            case R.id.useImageAsButton:
                setAsImage();

                break;

        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (listener != null)
            listener.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null becomes an empty array. The adapter must already exist, so this is meant for calls
     * after onViewCreated.
     */
    public void setFiles(File[] files) {
        this.files = files == null ? new File[0] : files;
        updateEmptyState();

        adapter.files = this.files;
        adapter.notifyDataSetChanged();
        if (slideshowTimer == null)
            startSlideshow();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isSelectionInProgress()) {
            inflater.inflate(R.menu.actions2, menu);
            if (selections.size() == 0) {
                menu.removeItem(R.id.details);
                menu.removeItem(R.id.edit);
                menu.removeItem(R.id.share);
                menu.removeItem(R.id.useImageAsButton);
                menu.removeItem(R.id.delete);
                menu.findItem(R.id.selectAllButton).setEnabled(true);
            }
            if (selections.size() > 1) {
                menu.removeItem(R.id.details);
                menu.removeItem(R.id.edit);
                menu.removeItem(R.id.useImageAsButton);
            }
        }
    }

    /**
     * Callbacks the host provides; it is also the Context used across the fragment.
     */
    public interface ImagesListener {

        void openFile(File file);

        void onSelectionChanged(boolean selectionInProgress);

        void onImageBrowserRequested();

        void onFilesDeleted();

        void startChooser(Intent intent, String message);

        File[] getFiles();

        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
