package net.braritor.statusgrabber.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.ui.Marker;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.google.android.gms.ads.AdView;
import com.ortiz.touchview.TouchImageView;

import java.io.File;
import java.util.ArrayList;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.FileSaveTask;
import net.braritor.statusgrabber.utils.StatusUtils;

/**
 * This activity lets the user browse a list of image and video files in a pager
 **/
public class ImageBrowserActivity extends AppCompatActivity implements Marker {

    /**
     * Tag for log messages
     */
    private final String tag = ImageBrowserActivity.class.getSimpleName();
    /**
     * These three fields are static, so they keep their values after this instance is destroyed.
     * Each onCreate overwrites them from the intent extras, the saved state, or both.
     */
    private static int startIndex;

    /**
     * The adapter is handed this list in onCreate. Removals and renames made here reach the pager
     * once it is refreshed.
     */
    private static ArrayList<String> filePaths;

    /**
     * True when the caller opened this screen to pick statuses to save. The Save button is only
     * ever shown in this mode.
     */
    private static boolean pendingSave;

    private AdView adView;

    private Toolbar toolbar;
    private ViewPager imagePager;

    private ImagePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // show the back button in the action bar
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // enable the back button
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // go back when you click the back button
        toolbar.setNavigationOnClickListener(view -> onBackPressed());


        final View appBar = findViewById(R.id.appBar);
        final View mainView = findViewById(R.id.mainView);
        final View noImageContainer = findViewById(R.id.noImageContainer);

        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // get the file paths from the intent extras.
            filePaths = bundle.getStringArrayList("files");
            // get the file index which must be displayed first
            startIndex = bundle.getInt("startIndex");
            // is there selection pending? Should we show the Save button?
            pendingSave = bundle.getBoolean("pending");
        }

        // Extras are read first and saved state second. After recreation, the saved current page
        // therefore wins over the start index the caller asked for.
        restoreState(savedInstanceState);

        final Button saveButton = findViewById(R.id.saveButton);

        // A null or empty list shows only the placeholder, with the toolbar hidden too.
        if (filePaths == null || filePaths.isEmpty()) {
            appBar.setVisibility(View.GONE);
            mainView.setVisibility(View.GONE);
            noImageContainer.setVisibility(View.VISIBLE);
        } else {
            appBar.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.VISIBLE);
            noImageContainer.setVisibility(View.GONE);
        }

        // The button needs both a pending save and at least one file.
        saveButton.setVisibility(pendingSave && filePaths != null && filePaths.size() > 0 ? View.VISIBLE : View.GONE);
        // imagePager and pagerAdapter are assigned further down. This lambda reads the fields at
        // click time, after onCreate has finished.
        saveButton.setOnClickListener(v -> {
            // get the file that is currently being displayed
            File fileToSave = new File(filePaths.get(imagePager.getCurrentItem()));

            // declare that we want to save the status which the user is currently viewing.
            FileSaveTask fileSaveTask = new FileSaveTask(StatusUtils.selectedAppName, new File[]{fileToSave});
            // The task gets its own one-element array, so removing the path from the list just
            // below does not change what is saved.
            fileSaveTask.execute(this);
            // now, remove the status from the list of files
            filePaths.remove(imagePager.getCurrentItem());
            // update the adapter
            pagerAdapter.notifyDataSetChanged();

            // if the last status was just saved, change the title of the button from 'Save'
            // to 'View saved statuses' and let the button take the user to the Saved Statuses
            // activity

            try {
                // Reached only when the last file has just been saved. The button then switches to
                // opening the saved statuses screen.
                if (filePaths.isEmpty()) {
                    supportInvalidateOptionsMenu();

                    saveButton.setText(R.string.view_saved_statuses);
                    // Replaces the save listener, so further taps no longer try to save.
                    saveButton.setOnClickListener((View v1) -> {
                        // stop saving and go to the saved statuses activity
                        Intent intent = new Intent(this, SavedStatusesActivity.class);
                        startActivity(intent);
                        // Finished so that Back from the saved statuses screen does not return to
                        // this empty pager.
                        finish();
                    });

                    // now hide the imagePager
                    imagePager.setVisibility(View.GONE);

                    // now indicate that all the images have been saved
                    final View savingDoneContainer = findViewById(R.id.savingDoneContainer);
                    // The pager that normally handles taps is hidden, so this view takes over
                    // toggling the toolbar.
                    savingDoneContainer.setOnClickListener(v12 -> toggleActionBar());

                    savingDoneContainer.setVisibility(View.VISIBLE);

                    // now, show a nice animation
                    savingDoneContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enlarge));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // used to browse my images in a more lively way
        imagePager = findViewById(R.id.imagePager);

        // let the ViewPager keep two views on each side.
        imagePager.setOffscreenPageLimit(2);

        // Built from the list as it stands after extras and saved state are read. A null list
        // gives zero pages.
        pagerAdapter = new ImagePagerAdapter(filePaths);
        imagePager.setAdapter(pagerAdapter);

        // getInt returns 0 when the key is absent, so the pager then opens at the first file.
        imagePager.setCurrentItem(startIndex);

        adView = findViewById(R.id.adView);

        // animate the transitions between the pages

        imagePager.setPageTransformer(false, (page, position) -> {
            // position is this page's offset from the current page, in page widths: 0 is centred,
            // -1 is one page to the left, 1 is one page to the right.
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactorMin = 0.85f;
                // The page shrinks linearly with its offset but never below 0.85. An offset of 0.1
                // gives 0.9, and any offset of 0.15 or more gives 0.85.
                float scaleFactor = Math.max(scaleFactorMin, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // The page is pulled toward the centre by the shrink margins. Example: a
                    // 1000x2000 page at offset -0.1 has scale 0.9, horzMargin 50 and vertMargin
                    // 100, so its translation is 50 - 50 = 0.
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between scaleFactorMin and 1)
                page.setScaleX(scaleFactor);
                page.setScaleY(scaleFactor);

                // Set the alpha of the page relative to its size.
                page.setAlpha((scaleFactor - scaleFactorMin) / (1 - scaleFactorMin) * 0.5f + 0.5f);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        });

        StatusUtils.loadAds(this, adView, null);

    }

    /**
     * With no files there is no actions menu. The handlers below assume the list has a current
     * entry.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (filePaths != null && filePaths.size() > 0) {
            getMenuInflater().inflate(R.menu.actions, menu);
        }
        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // act on the file that is currently being displayed
        int id = item.getItemId();
        // Every action below targets the page that was showing when the item was tapped.
        File file = new File(filePaths.get(imagePager.getCurrentItem()));

        switch (id) {
            case R.id.edit: {
                // rename the file
                String rawName = file.getName();
                // The extension is stripped so that the user edits only the base name: "clip.mp4"
                // shows as "clip".
                String baseName = rawName.substring(0, rawName.lastIndexOf('.'));

                final EditText editText = new EditText(ImageBrowserActivity.this);
                editText.setText(baseName);
                // select all the text in the text field for easy editing
                editText.selectAll();

                AlertDialog.Builder builder = new AlertDialog.Builder(ImageBrowserActivity.this);

                builder.setTitle(R.string.enter_new_name);
                builder.setPositiveButton(R.string.rename, (dialogInterface, i) -> {
                    String newName = editText.getText().toString();
                    // The old extension is re-appended with its dot, so "clip.mp4" renamed to
                    // "beach" becomes "beach.mp4".
                    String fileExtension = file.getName().substring(file.getName().lastIndexOf('.'));

                    // The renamed file stays in the same folder; only its name changes.
                    File renamedFile = new File(file.getParentFile(), newName + fileExtension);
                    // renameTo reports failure by returning false rather than throwing. The list
                    // is updated only on success.
                    if (!file.renameTo(renamedFile)) {
                        StatusUtils.showToast(ImageBrowserActivity.this, "Could not rename the file " + file.getAbsolutePath());
                    } else {
                        // file renamed succesfully. Change the file name from the list of files
                        try {
                            // Keeps the list in step with the disk, so later actions on this page
                            // find the renamed file.
                            filePaths.set(imagePager.getCurrentItem(), renamedFile.getAbsolutePath());
                            // update the view pager adapter
                            pagerAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            com.crashlytics.android.Crashlytics.log(Log.DEBUG, tag, "Could not edit the file at " + imagePager.getCurrentItem() + ". Number of items in list = " + filePaths.size());
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {

                });
                builder.setView(editText);

                builder.create().show();

                break;
            }
            case R.id.delete: {
                Resources resources = getResources();
                AlertDialog.Builder builder = new AlertDialog.Builder(ImageBrowserActivity.this);
                // The count is 1, and it is passed twice: once to choose the plural form and once
                // as the format argument.
                final int totalSelectedFiles = 1;
                final int pluralsId = R.plurals.delete_message;
                builder.setMessage(resources.getQuantityString(pluralsId, totalSelectedFiles, totalSelectedFiles));
                builder.setPositiveButton(R.string.delete, (dialog, which) -> {

                    // The list entry is removed only when the file is really gone from disk.
                    if (!file.delete()) {
                        StatusUtils.showToast(ImageBrowserActivity.this, "Could not delete " + file.getName());
                    } else {
                        // file deleted successfully. Remove the file from the list of files
                        try {
                            filePaths.remove(imagePager.getCurrentItem());
                            // update the view pager adapter
                            pagerAdapter.notifyDataSetChanged();
                            // With no file left, the actions menu goes and the placeholder shows,
                            // as onCreate does for an empty list.
                            if (filePaths.isEmpty()) {
                                supportInvalidateOptionsMenu();
                                findViewById(R.id.mainView).setVisibility(View.GONE);
                                findViewById(R.id.noImageContainer).setVisibility(View.VISIBLE);
                            }

                            // now let the file on the left become the current file
                            if (imagePager.getCurrentItem() != 0) {
                                // Example: deleting index 2 of five files leaves four, and the
                                // pager moves to index 1, the file that was to the left of the
                                // deleted one.
                                imagePager.setCurrentItem(imagePager.getCurrentItem() - 1, true);
                            } else {
                                if (filePaths.size() > imagePager.getCurrentItem() + 1) {
                                    imagePager.setCurrentItem(imagePager.getCurrentItem() + 1, true);
                                }
                            }
                        } catch (Exception e) {
                            com.crashlytics.android.Crashlytics.log("Could not delete the file at " + imagePager.getCurrentItem() + ". Number of items in list = " + filePaths.size());
                            com.crashlytics.android.Crashlytics.logException(e);
                        }
                    }

                });
                builder.setNegativeButton(R.string.cancel, null);

                builder.create().show();
                break;
            }
            case R.id.useImageAsButton: {
                // let another app use the current file
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                // A content URI is needed because other apps cannot be handed a raw file path.
                // Every URI in this class uses this same authority string.
                Uri uri = FileProvider.getUriForFile(ImageBrowserActivity.this, "net.braritor.statusgrabber", file);
                // Any file that is not an image is offered as a video.
                boolean isImgFile = StatusUtils.isImageFile(file);
                intent.setDataAndType(uri, isImgFile ? "image/*" : "video/*");
                // Grants the receiving app read access to this one URI only.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivityForResult(Intent.createChooser(intent, "Set " + (isImgFile ? "image" : "video") + " as"), 200);
                break;
            }
            case R.id.share: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ImageBrowserActivity.this, "net.braritor.statusgrabber", file));

                // A file that is neither an image nor a video is shared with no MIME type.
                if (StatusUtils.isImageFile(file)) {
                    intent.setType("image/*");
                } else if (StatusUtils.isVideoFile(file)) {
                    intent.setType("video/*");
                }
                startActivity(Intent.createChooser(intent, getString(R.string.select_app)));
                break;
            }

            case R.id.details:

                // now, let's show some details about this file
                StatusUtils.showDetailsDialog(this, file);
                break;
        }


        // Always falls through to the superclass, even for the ids handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // adView is null if onCreate never got as far as looking it up.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This bundle is the same one onCreate has already applied.
        restoreState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // now save our data

        outState.putStringArrayList("files", filePaths);
        // The page being viewed is saved as the start index, so recreation returns to it rather
        // than to the page first requested.
        outState.putInt("startIndex", imagePager.getCurrentItem());
        outState.putBoolean("pending", pendingSave);
    }

    /**
     * Hiding waits for the animation to end before the bar goes. Showing makes the bar visible
     * first so the animation has something to draw.
     */
    public void toggleActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

        final Button saveButton = findViewById(R.id.saveButton);

        if (actionBar != null) {
            if (actionBar.isShowing()) {
                // hide this toolbar
                Animation animation = AnimationUtils.loadAnimation(ImageBrowserActivity.this, R.anim.hide_action_bar_animation);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Runs when the hide animation ends, not when it starts.
                        actionBar.hide();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                // The Save button takes part in toggling only in pending-save mode.
                if (pendingSave && saveButton != null) {
                    // if the save button is visible, hide it
                    Animation saveHideAnim = AnimationUtils.loadAnimation(ImageBrowserActivity.this, R.anim.hide_save_button_animation);
                    if (saveButton.getVisibility() == View.VISIBLE) {

                        saveHideAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Set to GONE only after the animation, so the button stays
                                // visible while it slides out. The show branch checks for GONE to
                                // match this state.
                                saveButton.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        saveButton.startAnimation(saveHideAnim);
                    }
                }
                toolbar.startAnimation(animation);
            } else {
                // show this action bar
                Animation animation = AnimationUtils.loadAnimation(ImageBrowserActivity.this, R.anim.show_action_bar_animation);
                actionBar.show();

                if (pendingSave && saveButton != null) {
                    // if the save button is hidden, show it with an animation
                    if (saveButton.getVisibility() == View.GONE) {
                        Animation saveShowAnim = AnimationUtils.loadAnimation(ImageBrowserActivity.this, R.anim.show_save_button_animation);
                        // Made visible before the animation starts, because a GONE view would not
                        // draw it.
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.startAnimation(saveShowAnim);
                    }
                }

                toolbar.startAnimation(animation);

            }
        }
    }

    /**
     * Null on first launch, in which case the values from the extras are kept. A saved bundle
     * replaces all three fields, and a missing key yields null or zero.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            filePaths = savedInstanceState.getStringArrayList("files");
            startIndex = savedInstanceState.getInt("startIndex");
            pendingSave = savedInstanceState.getBoolean("pending");
        }
    }

    /**
     * Adapter to help in populating the view pager
     */
    private class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        /**
         * Holds the list it was given, not a copy, so the activity's edits show up after a
         * refresh.
         */
        private final ArrayList<String> filePaths;

        ImagePagerAdapter(ArrayList<String> filePaths) {
            super();
            this.filePaths = filePaths;
        }

        @Override
        public int getCount() {
            // A null list gives zero pages.
            return filePaths == null? 0 : filePaths.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent because it is attached to the container by hand below.
            View view = LayoutInflater.from(ImageBrowserActivity.this).inflate(R.layout.fragment_image_view, null, false);
            TouchImageView imageView = view.findViewById(R.id.imageBeingViewed);
            final ImageView thumbnailView = view.findViewById(R.id.videoThumbnail);

            final String picturePath = filePaths.get(position);
            StatusUtils.logDebug("Path to image is " + picturePath);

            final File file = new File(picturePath);

            // Video files get a tappable thumbnail overlay that opens an external player; images
            // get none.
            if (StatusUtils.isVideoFile(file)) {
                thumbnailView.setVisibility(View.VISIBLE);
                thumbnailView.setOnClickListener(v -> {
                    // if the view has the video thumbnail showing, then it must be a video file;
                    // play it in the default video player app on the phone
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // get the video Uri from its path;
                    Uri uri = FileProvider.getUriForFile(ImageBrowserActivity.this, "net.braritor.statusgrabber", file);
                    intent.setDataAndType(uri, "video/*");
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(intent, 2);
                });
            } else {
                thumbnailView.setVisibility(View.GONE);
            }


            // Load failures are only logged, and the page is still added with its tap handler.
            try {
                // put the image into the ImageView, with a placeholder and an error image
                RequestBuilder<Drawable> requestBuilder = Glide.with(ImageBrowserActivity.this).asDrawable();
                requestBuilder.load(picturePath);
                requestBuilder = requestBuilder.placeholder(R.drawable.status_grabber2);
                requestBuilder = requestBuilder.error(R.drawable.sad);

                // place the image in the view
                requestBuilder.into(imageView);
            } catch (Exception e) {
                StatusUtils.log("e", "Error loading image", "Error loading " +
                        "Image", e);
            }
            // let the user hide the action bar of the whole UI so that he can view the
            // image better in full screen
            imageView.setOnClickListener(view1 -> toggleActionBar());

            // The returned view also serves as the page key: isViewFromObject compares by
            // identity, and the removal override casts it back to a View.
            container.addView(view);
            return view;
        }


        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page on each refresh, so removals and
            // renames show at once instead of leaving stale pages.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
