/*
 * Drives the screen that cuts a picked video into chunks, end to end under Robolectric: the drawer
 * opens it, browsing hands back a URI, the video view reports a duration, and a split writes
 * temp_N.mp4 files under Status Grabber/temp that show up in a grid for viewing, selecting and
 * sharing. TimedExtractor takes the place of MediaExtractor, so the test controls sample times,
 * key frames and the moment the split thread pauses. Each test registers its video with video(),
 * mediaUri() and pick() before pressing start, then waits on the action label or a toast for the
 * split thread. setUp clears the activity's static fields, because chunks and split state outlive
 * a single activity instance.
 */
package net.braritor.statusgrabber;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import net.braritor.statusgrabber.activities.MainActivity;
import net.braritor.statusgrabber.activities.VideoToStatusActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoToStatusTest.TimedExtractor.class)
public class VideoToStatusTest {
    /**
     * The device's extractor: a read fills the buffer from offset (not its position); sample n is at n seconds, a key frame
     * every keyEvery; several tracks can be selected (samples come from the first).
     */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * Shared between the test thread and the split thread: when gate is set, every
         * getSampleTime call counts reached down and then waits on gate, so startBlocked can hold
         * a split mid-way and awaitCancelled can release it.
         */
        static CountDownLatch reached, gate;
        /**
         * Every sample whose index is a multiple of this is a key frame; 1 makes all samples key
         * frames, and 0 would throw in getSampleFlags, which is why setUp resets it.
         */
        static int keyEvery;
        /**
         * Index of the current sample, which drives both its time and its key-frame flag.
         */
        private long samples;
        private boolean selected;

        @Implementation
        protected void selectTrack(int index) {
            // Only the first selected track reaches the base shadow; later selections are accepted
            // but ignored, so a video track added before an audio track supplies every sample.
            if (!selected) super.selectTrack(index);
            selected = true;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // The buffer is cleared and placed at offset before the base read, so data lands from
            // offset onward no matter where the caller left the position.
            buffer.clear().position(offset);
            int size = super.readSampleData(buffer, offset);
            // Leaves the buffer readable from offset up to the last byte written, for example
            // offset 0 and a 1000-byte sample give position 0 and limit 1000.
            buffer.limit(buffer.position()).position(offset);
            return size;
        }

        @Implementation
        protected boolean advance() {
            boolean more = super.advance();
            // Counts only successful steps, so the index stays on the last sample once the track
            // runs out.
            if (more) samples++;
            return more;
        }

        @Implementation
        protected long getSampleTime() {
            // When gate is set, the first call opens reached for startBlocked and then stalls the
            // split thread for up to 10 seconds; once gate has been counted down, later calls pass
            // straight through.
            if (gate != null) {
                reached.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            // Microseconds: sample 30 reports 30,000,000, that is 30 seconds.
            return samples * 1000000;
        }

        @Implementation
        protected int getSampleFlags() {
            // With keyEvery 4, samples 0, 4, 8 and so on carry the sync flag and the others carry
            // none.
            return samples % keyEvery == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
        }
    }

    private Application app;
    private File temp;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        ShadowEnvironment.setExternalStorageState("mounted");
        temp = new File(Environment.getExternalStorageDirectory(), "Status Grabber/temp");
        // Without this, a gate left over from an earlier test would block the next split.
        TimedExtractor.gate = null;
        TimedExtractor.keyEvery = 1;
        // Statics a previous test left
        set(VideoToStatusActivity.class, "videoUri", null);
        set(VideoToStatusActivity.class, "splitting", false);
        set(VideoToStatusActivity.class, "chunkFiles", new ArrayList<>());
        VideoToStatusActivity.selectedChunks = new ArrayList<>();
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        // The private static fields are written by reflection on the class, with null as the
        // target because no instance is needed.
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    private ActivityController<VideoToStatusActivity> open() {
        return Robolectric.buildActivity(VideoToStatusActivity.class).setup();
    }

    /** Browse, then the host's picker answers with uri and the player reports the duration. */
    private static void pick(Activity a, Uri uri, int durationMs) throws Exception {
        // Browse launches a chooser; the test replies to that started intent with RESULT_OK and
        // the picked URI as data.
        a.findViewById(R.id.browseVideoButton).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        MediaPlayer player = new MediaPlayer();
        // A player prepared on data source "p" reports durationMs, and handing it to the video
        // view's prepared listener is how the activity learns the length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("p"), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        player.setDataSource("p");
        player.prepare();
        shadowOf((VideoView) a.findViewById(R.id.videoPlayer)).getOnPreparedListener().onPrepared(player);
    }

    /** The host's video: one track of 1000-byte samples, one a second. */
    private static void video(String path, int seconds) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1000);
        // The track holds seconds × 1000 bytes, so 70 seconds gives 70,000 bytes, which the
        // 1000-byte max input size turns into 70 samples.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[seconds * 1000]);
    }

    /** The host's media store holds the video; its DATA column gives the path. */
    private Uri mediaUri() {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "v.mp4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // Inserts a row for a video, so the URI the activity gets back can be resolved through the
        // content resolver.
        return app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private String dataOf(Uri uri) {
        // Reads the DATA column of the row; video() registers the track under this path, so the
        // extractor finds samples where the activity looks for them.
        android.database.Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
        c.moveToFirst();
        String path = c.getString(0);
        c.close();
        return path;
    }

    private VideoToStatusActivity splitSeventySeconds() throws Exception {
        VideoToStatusActivity a = open().get();
        Uri uri = mediaUri();
        video(dataOf(uri), 70);
        pick(a, uri, 70000);
        a.findViewById(R.id.startSplit).performClick();
        TextView label = a.findViewById(R.id.actionLabel);
        // The split runs off the main thread; the test continues only once the label reads
        // "Splitting completed...".
        Host.await(() -> "Splitting completed...".contentEquals(label.getText()));
        return a;
    }

    private static RecyclerView grid(Activity a) {
        RecyclerView grid = a.findViewById(R.id.grid);
        // Measuring and laying out at 480 by 800 makes the RecyclerView bind its rows; without a
        // layout pass it has no children to count or click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    @Test
    public void drawerOpensScreenAndBrowsePicksVideo() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class, Host.launcher(app)).setup().get();
        ListView drawer = main.findViewById(R.id.navigationList);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The row whose item id is vid_to_status is clicked, passing that id as the click's
            // id.
            if (drawer.getAdapter().getItemId(i) == R.id.vid_to_status) drawer.performItemClick(null, i, R.id.vid_to_status);
        }
        Intent next;
        // Skips any other activity the home screen started until it reaches the video screen; if
        // none was started, the loop ends with a null intent and fails.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(VideoToStatusActivity.class.getName()));

        VideoToStatusActivity a = Robolectric.buildActivity(VideoToStatusActivity.class, next).setup().get();
        a.findViewById(R.id.browseVideoButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("video/*", get.getType());
        Uri uri = Uri.parse("content://media/external/video/media/3");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // After the result comes back, the picked URI is playing in the video view.
        assertEquals(uri.toString(), shadowOf((VideoView) a.findViewById(R.id.videoPlayer)).getVideoURIString());
    }

    @Test
    public void startSplitsSeventySecondsIntoThreeSelectedChunks() throws Exception {
        VideoToStatusActivity a = splitSeventySeconds();
        long[] sizes = new long[4];
        for (int i = 0; i < 4; i++) sizes[i] = new File(temp, "temp_" + i + ".mp4").length();
        // 70 seconds split into 30-second chunks: samples 0–29, 30–59 and 60–69 give 30,000,
        // 30,000 and 10,000 bytes, and temp_3 does not exist, so its length reads 0.
        assertArrayEquals(new long[]{30000, 30000, 10000, 0}, sizes);
        ProgressBar progress = a.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(100, progress.getProgress());
        RecyclerView grid = grid(a);
        assertEquals(3, grid.getChildCount());
        // Right after a split every chunk is shown selected.
        for (int i = 0; i < 3; i++) assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.selectionView).getVisibility());
        Host.idle();
        // With chunks selected the repost action is on screen once the main looper has run.
        assertNotNull(a.getWindow().getDecorView().findViewById(R.id.action_repost));
    }

    @Test
    public void chunksStartAtKeyFramesAndAudioKeepsItsSampleRate() throws Exception {
        // Key frames fall every 4 seconds, so chunk boundaries cannot sit at 30 and 60 seconds.
        TimedExtractor.keyEvery = 4;
        splitSeventySeconds();
        long[] sizes = new long[3];
        for (int i = 0; i < 3; i++) sizes[i] = new File(temp, "temp_" + i + ".mp4").length();
        // Each chunk runs on to the next key frame at or after 30 seconds from its start: samples
        // 0–31 (the first key frame at or after 30 is 32), then 32–63 (62 rounds up to 64), then
        // 64–69, giving 32,000, 32,000 and 6,000 bytes.
        assertArrayEquals(new long[]{32000, 32000, 6000}, sizes);

        VideoToStatusActivity a = open().get();
        Uri uri = mediaUri();
        video(dataOf(uri), 10);
        // The extractor hands this format to the muxer
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // A second track at the same path; TimedExtractor still takes samples from the video track
        // only.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(dataOf(uri)), audio, new byte[10 * 1000]);
        pick(a, uri, 10000);
        a.findViewById(R.id.startSplit).performClick();
        TextView label = a.findViewById(R.id.actionLabel);
        Host.await(() -> "Splitting completed...".contentEquals(label.getText()));
        // The format object handed over keeps its 44,100 sample rate after the split.
        assertEquals(44100, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
    }

    @Test
    public void startWithoutPlayableVideoToastsAndWithoutDataColumnSplitsACopy() throws Exception {
        VideoToStatusActivity a = open().get();
        a.findViewById(R.id.startSplit).performClick();
        assertEquals("No video file selected", ShadowToast.getTextOfLatestToast());
        pick(a, mediaUri(), 5000);
        // A playback error clears the picked video, so start again reports that no file is
        // selected.
        shadowOf((VideoView) a.findViewById(R.id.videoPlayer)).getOnErrorListener().onError(null, 1, 0);
        ShadowToast.reset();
        a.findViewById(R.id.startSplit).performClick();
        assertEquals("No video file selected", ShadowToast.getTextOfLatestToast());

        Uri uri = Uri.parse("content://net.example.files/v.mp4");
        byte[] bytes = new byte[40 * 1000];
        // A URI from another authority with no DATA column; its bytes are served only as an input
        // stream.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(bytes));
        File copy = new File(temp, "file_to_split");
        // The activity copies the stream to file_to_split under temp, so the track is registered
        // under the copy's path.
        video(copy.getPath(), 40);
        pick(a, uri, 40000);
        a.findViewById(R.id.startSplit).performClick();
        TextView label = a.findViewById(R.id.actionLabel);
        Host.await(() -> "Splitting completed...".contentEquals(label.getText()));
        // The copy holds all 40,000 bytes, and 40 seconds splits into 30 plus 10: temp_1 has data
        // and temp_2 is never written.
        assertEquals(bytes.length, copy.length());
        assertTrue(new File(temp, "temp_1.mp4").length() > 0);
        assertFalse(new File(temp, "temp_2.mp4").exists());
    }

    @Test
    public void tapOpensChunkOutOfSelectionLongPressStartsSelection() throws Exception {
        splitSeventySeconds();
        // A fresh activity still lists the three chunks from the earlier split.
        VideoToStatusActivity a = open().get();
        RecyclerView grid = grid(a);
        // Outside selection mode a tap opens the chunk instead of toggling it.
        grid.getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The chunk is shared as a content URI under the app's own authority, with the temp path
        // encoded and read access granted to the viewer.
        assertEquals("content://net.braritor.statusgrabber/external/Status%20Grabber/temp/temp_1.mp4", view.getDataString());
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        int before = grid.getChildAt(1).findViewById(R.id.selectionView).getVisibility();
        // A long press on another chunk enters selection mode.
        grid.getChildAt(0).performLongClick();
        Host.idle();
        assertNotNull(a.getWindow().getDecorView().findViewById(R.id.action_repost));
        grid(a).getChildAt(1).performClick();
        // In selection mode the same tap starts nothing and flips the chunk's selection mark.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotEquals(before, grid(a).getChildAt(1).findViewById(R.id.selectionView).getVisibility());
    }

    @Test
    public void repostSharesSelectedChunksToWhatsApp() throws Exception {
        VideoToStatusActivity a = splitSeventySeconds();
        // All three chunks start selected, so this tap deselects chunk 1 and leaves 0 and 2.
        grid(a).getChildAt(1).performClick();
        Host.idle();
        a.getWindow().getDecorView().findViewById(R.id.action_repost).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2, share.requestCode);
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("video/mp4", send.getType());
        java.util.List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The share carries exactly the selected chunks in order: temp_0 and temp_2.
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("temp_0.mp4"));
        assertTrue(uris.get(1).getPath().endsWith("temp_2.mp4"));
    }

    private static void startBlocked(Activity a) throws InterruptedException {
        ShadowToast.reset();
        // Fresh latches for each blocked start, since a gate from an earlier call has already been
        // opened.
        TimedExtractor.reached = new CountDownLatch(1);
        TimedExtractor.gate = new CountDownLatch(1);
        a.findViewById(R.id.startSplit).performClick();
        // Returns only once the split thread is parked inside getSampleTime, so the split counts
        // as running; after 10 seconds without that the assertion fails.
        assertTrue(TimedExtractor.reached.await(10, TimeUnit.SECONDS));
    }

    private static void awaitCancelled() throws InterruptedException {
        // Opening the gate lets the parked thread go on and notice the cancel, which it reports as
        // the "Splitting cancelled" toast.
        TimedExtractor.gate.countDown();
        Host.await(() -> "Splitting cancelled".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void whileSplittingBrowseStartWaitCancelAndBackAskLeavingDeletesChunks() throws Exception {
        ActivityController<VideoToStatusActivity> c = open();
        VideoToStatusActivity a = c.get();
        Uri uri = mediaUri();
        video(dataOf(uri), 70);
        pick(a, uri, 70000);
        startBlocked(a);
        // While a split runs, both browse and start only show the wait toast.
        for (int id : new int[]{R.id.browseVideoButton, R.id.startSplit}) {
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals("A video is already being split. Wait for it to finish", ShadowToast.getTextOfLatestToast());
        }
        // Browse launched no chooser while splitting.
        assertNull(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.cancelSplit).performClick();
        awaitCancelled();
        // Cancelled while the first chunk was being written, so no second chunk exists.
        assertFalse(new File(temp, "temp_1.mp4").exists());

        startBlocked(a);
        // Back during a split asks first; Continue keeps the screen and the split.
        a.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Continue", ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        ask = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ask.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
        awaitCancelled();
        // Leaving cancels the split but keeps the chunk written so far until the activity is
        // destroyed.
        assertTrue(new File(temp, "temp_0.mp4").exists());
        c.pause().stop().destroy();
        // Destroying the screen that was left deletes every file under temp.
        assertEquals(0, temp.listFiles().length);
    }

    @Test
    public void rotatingWhileSplittingKeepsChunksAndTheNewScreenTakesTheSplit() throws Exception {
        ActivityController<VideoToStatusActivity> c = open();
        Uri uri = mediaUri();
        video(dataOf(uri), 70);
        pick(c.get(), uri, 70000);
        startBlocked(c.get());
        // Recreating while the split is parked keeps the chunk already being written.
        c.recreate();
        assertTrue(new File(temp, "temp_0.mp4").exists());
        VideoToStatusActivity a = c.get();
        // Released after the recreate, the split finishes on the new activity, which shows its
        // progress and all three chunks.
        TimedExtractor.gate.countDown();
        TextView label = a.findViewById(R.id.actionLabel);
        Host.await(() -> "Splitting completed...".contentEquals(label.getText()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.progress).getVisibility());
        assertEquals(3, grid(a).getChildCount());
        assertEquals(30000, new File(temp, "temp_0.mp4").length());

        startBlocked(a);
        android.os.Bundle saved = new android.os.Bundle();
        // State saved while the second split is parked, for the fresh activity below.
        c.saveInstanceState(saved);
        c.recreate();
        c.get().onBackPressed();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(c.get().isFinishing());
        awaitCancelled();
        // The saved state of a split that no longer runs (as in a new process) leaves back alone
        VideoToStatusActivity later = Robolectric.buildActivity(VideoToStatusActivity.class).setup(saved).get();
        later.onBackPressed();
        // With no split running, back finishes at once without asking.
        assertTrue(later.isFinishing());
    }
}
