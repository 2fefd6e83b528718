/*
 * Lets the user pick a video, cuts it without re-encoding into MP4 chunks of about 30 seconds in a
 * temp folder, shows them in a four-column thumbnail grid and shares the chosen ones. The browse
 * button opens a chooser (request 1), and onActivityResult loads the result into the VideoView.
 * The start button resolves a file path through getVideoPath, checks free space and runs
 * SplitTask, which copies samples from a MediaExtractor into a series of MediaMuxer files while
 * reporting percentages and grid refreshes. The URI, chunk list, selection, duration and splitting
 * flag live in static fields, the running task is retained across configuration changes, and the
 * same values are also saved to the instance bundle. Temp files are deleted when the screen is
 * finally destroyed, and a rewarded ad may show after a chunk is viewed or shared.
 */
package net.braritor.statusgrabber.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.adapters.FileGridAdapter;
import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

public class VideoToStatusActivity extends AppCompatActivity {

	private static final String TAG = VideoToStatusActivity.class.getSimpleName();
	/**
	 * The content URI picked in the chooser. The VideoView error listener clears it, and null
	 * makes the start button report that no video is selected.
	 */
	private static Uri videoUri;
	/**
	 * Positions into chunkFiles that the user has marked. Taps toggle them, a finished split fills
	 * in every position, and shareChunks turns them into content URIs.
	 */
	public static ArrayList<Integer> selectedChunks = new ArrayList<>();
	private FileGridAdapter thumbnailAdapter;
	private boolean selectionMode;
	private RewardedVideoAd rewardedVideoAd;
	private ProgressBar progressBar;

	/**
	 * Chunk files in split order. splitVideo replaces this list when a split starts and adds each
	 * file as it opens it.
	 */
	private static ArrayList<File> chunkFiles = new ArrayList<>();
	private ProgressBar progressSpinner;
	private TextView actionLabel;
	private VideoView videoView;
	private TextView browseLabel;
	private int startTime;
	private int endTime;
	private SplitTask splitTask;
	private String tempDir;
	/**
	 * Length of the loaded video in milliseconds, set when the VideoView is prepared. splitVideo
	 * uses it as the divisor for the progress percentage.
	 */
	private static int totalDuration;
	/**
	 * True from onPreExecute until onPostExecute or onCancelled. It gates the browse, start,
	 * cancel and back actions.
	 */
	private static boolean splitting;
	private String videoPath;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_video_to_status );

		if ( getSupportActionBar() != null ) {
			getSupportActionBar().setDisplayHomeAsUpEnabled( true );
			getSupportActionBar().setHomeButtonEnabled( true );
		}

		// Chunks are written to a temp subfolder of the status directory, and onDestroy deletes
		// every file in it.
		tempDir = StatusUtils.getStatusDirectory( this ).getAbsolutePath() + "/temp/";
		File dir = new File( tempDir );

		if ( !dir.exists() && !dir.mkdirs() ) {
			StatusUtils.log( "e", TAG, "The temporary folder for splitting videos was not created" );
		}

		Button button = findViewById( R.id.browseVideoButton );
		Button cancelSplit = findViewById( R.id.cancelSplit );
		this.browseLabel = findViewById( R.id.browseVideo );
		videoView = findViewById( R.id.videoPlayer );
		Button startSplit = findViewById( R.id.startSplit );

		progressBar = findViewById( R.id.progress );
		this.actionLabel = findViewById( R.id.actionLabel );
		this.progressSpinner = findViewById( R.id.progressSpinner );
		MediaController controller = new MediaController( this );
		controller.setAnchorView( videoView );
		videoView.setMediaController( controller );

		RecyclerView thumbnailsGrid = findViewById( R.id.grid );
		this.thumbnailAdapter = new FileGridAdapter( this, this, chunkFiles, false, R.layout.thumbnail_layout );

		thumbnailsGrid.setAdapter( thumbnailAdapter );

		// Set spacing between columns
		thumbnailsGrid.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state ) {
				// Each item gets column*spacing/spanCount on the left and the remainder on the
				// right, so neighbours add up to 10 px. With integer division, columns 0 to 3 get
				// left 0, 2, 5, 7 and right 8, 5, 3, 0, giving gaps of 8+2, 5+5 and 3+7.
				int spanCount = 4; // 4 columns
				int spacing = 10; // 10px

				int position = parent.getChildAdapterPosition( view ); // item position
				int column = position % spanCount; // item column

				outRect.left = column * spacing / spanCount;
				outRect.right = spacing - ( column + 1 ) * spacing / spanCount;

				// Only rows after the first get a top gap, so the grid starts flush with its top
				// edge.
				if ( position >= spanCount ) {
					outRect.top = spacing; // item top
				}
			}
		} );

		// Four-column grid
		thumbnailsGrid.setLayoutManager( new GridLayoutManager( this, 4 ) );
		thumbnailsGrid.setAdapter( thumbnailAdapter );

		StatusUtils.log( "e", TAG, "setupView: Adapter set", null );

		thumbnailAdapter.setOnItemClickListener( ( view, position ) -> {
			// In selection mode a tap toggles the chunk; outside it, the tap opens the chunk for
			// viewing.
			if ( selectionMode ) {
				setSelectionMode( selectionMode );

				if ( !selectedChunks.contains( position ) ) {
					selectedChunks.add( position );
				}
				else {
					// The cast makes remove drop the element equal to position rather than the
					// element at that index.
					selectedChunks.remove( ( Integer ) position );
				}
				thumbnailAdapter.notifyDataSetChanged();
			}
			else {
				// A FileProvider URI with a read grant lets another app play the private chunk
				// file. Request code 2 makes the return show a rewarded ad.
				File chosenFile = thumbnailAdapter.files.get( position );

				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(FileProvider.getUriForFile( this, "net.braritor.statusgrabber", chosenFile ), "video/*");
				intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				startActivityForResult(intent, 2);
			}
		} );

		StatusUtils.log( "e", TAG, "setupView: On click listener set", null );

		// A long press enters selection mode, which makes onCreateOptionsMenu show the share
		// action, and then toggles the chunk like a tap does.
		thumbnailAdapter.setOnItemLongClickListener( ( view, position ) -> {
			setSelectionMode( true );

			if ( !selectedChunks.contains( position ) ) {
				selectedChunks.add( position );
			}
			else {
				selectedChunks.remove( ( Integer ) position );
			}
			thumbnailAdapter.notifyDataSetChanged();

			return true;
		} );

		button.setOnClickListener( view -> {
			if ( splitting ) {
				StatusUtils.showToast( this, "A video is already being split. Wait for it to finish" );
			}
			else {
				Intent intent = new Intent( Intent.ACTION_GET_CONTENT );
				intent.setType( "video/*" );
				startActivityForResult(
						Intent.createChooser( intent, "Select video to upload" )
						, 1
				);
			}
		});

		videoView.setOnPreparedListener( mediaPlayer -> {
			totalDuration = mediaPlayer.getDuration();
			browseLabel.setText( videoPath );
		} );

		// Clearing videoUri makes a later start press report that no video is selected. Returning
		// false leaves error handling to VideoView.
		videoView.setOnErrorListener( ( mediaPlayer, what, extra ) -> {
			videoUri = null;
			browseLabel.setText( null );
			return false;
		} );

		startSplit.setOnClickListener( view -> {
			StatusUtils.logDebug( "Splitting" );
			if ( splitting ) {
				StatusUtils.showToast( this, "A video is already being split. Wait for it to finish" );
			}
			else if ( (videoPath = getVideoPath( this )) == null || videoUri == null ) {
				StatusUtils.logDebug( "No video selected" );
				StatusUtils.logDebug( "Selected Video: " + videoUri );
				StatusUtils.logDebug( "Path: " + videoPath );
				StatusUtils.showToast( this, "No video file selected" );
			}
			else {
				File selectedVideo = new File( videoPath );
				long size = selectedVideo.length();

				// Require free space of at least three times the size of the video file
				if ( selectedVideo.getFreeSpace() < ( 3 * size ) ) {
					StatusUtils.logDebug( "Not enough space" );
					AlertDialog.Builder builder = new AlertDialog.Builder( this );

					builder.setTitle( "Cannot continue" )
							.setMessage( "There is not enough free space to create the necessary "
									+ "chunks. Please free up some space and try again.\n\n"
									+ "At least " + StatusUtils.formatSize( size * 2 )
									+ " needed")
							.setPositiveButton( "OK", null );

					builder.create().show();
				}
				else {
					progressBar.setVisibility( View.VISIBLE );
					progressBar.setMax( 100 );
					progressSpinner.setVisibility( View.VISIBLE );
					// startTime and endTime are passed in as the trim window. A zero value means
					// no trim at that end.
					splitTask = new SplitTask( tempDir, startTime, endTime );
					splitTask.startSplit( this, videoPath );
				}
			}
		} );

		cancelSplit.setOnClickListener( view -> {
			if ( splitting ) {
				// cancel(true) sets the flag that the sample loop checks before each sample, and
				// the task then ends through onCancelled.
				if ( splitTask != null ) {
					splitTask.cancel( true );
				}
			}
			else {
				StatusUtils.showToast( this, "Splitting not started yet" );
			}
		} );

		// A split that runs on through a configuration change reports to this screen
		splitTask = ( SplitTask ) getLastCustomNonConfigurationInstance();
		// The retained task is still running only while splitting is true. Repointing its activity
		// field sends progress and results to the new views instead of the destroyed ones.
		if ( splitting && splitTask != null ) {
			splitTask.activity = this;
			progressBar.setVisibility( View.VISIBLE );
			progressSpinner.setVisibility( View.VISIBLE );
		}

		// The restored chunk list replaces the one the adapter was built with, so existing chunks
		// reappear after recreation.
		if ( savedInstanceState != null ) {
			restoreState( savedInstanceState );

			if ( videoUri != null ) {
				videoView.setVideoURI( videoUri );
				browseLabel.setText( videoPath );
			}

			if ( chunkFiles != null && !chunkFiles.isEmpty() ) {
				thumbnailAdapter.files = chunkFiles;
				thumbnailAdapter.notifyDataSetChanged();
			}
		}

		AdView adView = findViewById( R.id.adView );
		StatusUtils.loadAds( this, adView, null );

		// The rewarded ad is loaded once here and loaded again after each close or failed load, so
		// one is usually ready when onActivityResult gets request code 2.
		if ( !StatusUtils.adsRemoved ) {
			rewardedVideoAd = MobileAds.getRewardedVideoAdInstance( this );
			rewardedVideoAd.loadAd( getString( R.string.finished_whatsapp_share_ad_unit ), new AdRequest.Builder().build() );

			rewardedVideoAd.setRewardedVideoAdListener( new RewardedVideoAdListener() {
				@Override
				public void onRewardedVideoAdClosed() {
					rewardedVideoAd.loadAd( getString( R.string.finished_whatsapp_share_ad_unit ), new AdRequest.Builder().build() );
				}

				@Override
				public void onRewardedVideoAdLoaded() {

				}

				@Override
				public void onRewardedVideoAdOpened() {

				}

				@Override
				public void onRewarded( RewardItem rewardItem ) {

				}

				@Override
				public void onRewardedVideoAdFailedToLoad( int errorCode ) {
					rewardedVideoAd.loadAd( getString( R.string.finished_whatsapp_share_ad_unit ), new AdRequest.Builder().build() );
				}

				@Override
				public void onRewardedVideoStarted() {

				}

				@Override
				public void onRewardedVideoAdLeftApplication() {

				}

				@Override
				public void onRewardedVideoCompleted() {

				}
			});
		}
	}

	/**
	 * Storing the flag and invalidating the menu makes onCreateOptionsMenu run again, which shows
	 * or hides the share action.
	 */
	private void setSelectionMode( boolean selectionMode ) {
		this.selectionMode = selectionMode;
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		if ( selectionMode ) {
			getMenuInflater().inflate( R.menu.repost_status, menu );
		}
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A configuration change keeps the chunks for the recreated screen
		if ( isChangingConfigurations() ) {
			return;
		}
		StatusUtils.logDebug( "Cleaning upp" );

		try {
			// listFiles gives null when the folder is missing; the loop then throws, and the catch
			// below logs it.
			for ( File file : new File( tempDir ).listFiles() ) {
				boolean deleted = file.delete();
				StatusUtils.logDebug( "File " + file.getAbsolutePath() + " deleted: " + deleted );
			}
			StatusUtils.logDebug( "Cleanup done" );
		}
		catch ( Exception ex ) {
			StatusUtils.log( "e", TAG, "Failed to delete files", ex );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// action_repost shares the selected chunks. Home goes through onBackPressed, so a running
		// split still asks for confirmation.
		if ( item.getItemId() == R.id.action_repost ) {
			shareChunks();
		}
		else if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
		}

		return super.onOptionsItemSelected( item );
	}

	/**
	 * Turns each selected position into a FileProvider URI and skips any position whose conversion
	 * throws. When none convert, nothing is sent. Otherwise one multi-item send intent, limited to
	 * a single app package, goes out through a chooser with request code 2.
	 */
	private void shareChunks() {
		Intent whatsAppIntent = new Intent( Intent.ACTION_SEND );

		ArrayList< Uri > uris = new ArrayList<>();

		for( Integer index : selectedChunks ) {
			try {
				uris.add( FileProvider.getUriForFile( this, "net.braritor.statusgrabber", chunkFiles.get( index ) ) );
			}
			catch( Exception ex) {
				ex.printStackTrace();
			}
		}

		if( !uris.isEmpty() ) {
			whatsAppIntent.setAction( Intent.ACTION_SEND_MULTIPLE );
			whatsAppIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, uris );
			whatsAppIntent.setType( "video/mp4" );
			whatsAppIntent.setPackage( "com.whatsapp" );

			startActivityForResult( Intent.createChooser( whatsAppIntent, getString( R.string.share_video ) ), 2 );
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return splitTask;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		StatusUtils.log( "e", TAG, "onActivityResult: Result received", null );
		// Results that are not OK are ignored, except after viewing or sharing a chunk, which
		// usually ends canceled.
		if ( resultCode != RESULT_OK && requestCode != 2 ) {
			StatusUtils.log( "e", TAG, "onActivityResult: Result not ok", null );
		}
		else {
			super.onActivityResult( requestCode, resultCode, data );
			// Request code 1 is the video chooser; request code 2 is viewing or sharing a chunk.
			switch ( requestCode ) {
				case 1: {
					// Only the URI is kept here. The file path is resolved when the split is
					// started.
					videoUri = data.getData();
					videoView.setVideoURI( videoUri );
					break;
				}

				case 2: {
					if ( !StatusUtils.adsRemoved && rewardedVideoAd != null && rewardedVideoAd.isLoaded() ) {
						rewardedVideoAd.show();
					}
					break;
				}
			}
		}
	}

	/**
	 * First reads the MediaStore data column for videoUri. If the query fails or yields no path,
	 * it copies the content to a temp file through StatusUtils and returns that path. The result
	 * is null only when no URI is set or the copy returns null.
	 */
	private static String getVideoPath( Context context ) {

		Uri contentUri = videoUri;
		if ( contentUri == null ) {
			return null;
		}
		StatusUtils.logDebug( "Getting video path" );
		String path = null;
		Cursor cursor = null;
		try {
			String[] filePathColumn = { MediaStore.Video.Media.DATA };
			cursor = context.getContentResolver()
					.query( contentUri, filePathColumn, null, null, null );
			// A missing column throws here, and a null cursor throws on use. Both cases land in
			// the catch and fall back to copying.
			int columnIndex = cursor.getColumnIndexOrThrow( MediaStore.Video.Media.DATA );
			cursor.moveToFirst();
			StatusUtils.logDebug( "Path retrieved: " + cursor.getString( columnIndex ) );
			path = cursor.getString( columnIndex );
		}
		catch ( Exception ex ) {
			StatusUtils.log( "e", "SOMET", "Could not get video path", ex );
			Crashlytics.log( Log.ERROR, TAG, "Error: " + ex.getMessage() );
			StatusUtils.showToast( context, "Could  not split file." );
		}
		finally {
			if ( cursor != null ) {
				cursor.close();
			}
		}

		if ( path == null ) {
			StatusUtils.showToast( context, "Preparing to split, please wait..." );
			path = StatusUtils.copyUriToTempFile( context, contentUri );
			StatusUtils.showToast( context, "Splitting in progress. Please wait..." );
		}
		return path;
	}

	@Override
	public void onBackPressed() {
		StatusUtils.log( "e", TAG, "onBackPressed: Back pressed" );
		// While a split runs, back asks first. Continue only dismisses the dialog; Terminate
		// cancels the task and closes the screen, and onDestroy then deletes the temp files.
		if ( splitting ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setTitle( "Splitting in progress" )
					.setMessage( "A video is currently being split. Click terminate to stop the"
							+ " process or continue to allow the process to complete" );

			// Allow the user to continue
			builder.setPositiveButton( "Continue", ( dialog, which ) -> {

			} );
			builder.setNegativeButton( "Terminate", ( dialog, which ) -> {
				splitTask.cancel( true );
				finish();
			} );

			builder.create().show();
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs splitVideo on a background thread with the activity as its single Context argument.
	 * Each progress value carries either a percentage or a grid-refresh signal.
	 */
	class SplitTask extends AsyncTask< Context, SplitTask.SplitProgress, SplitTask.SplitProgress > {

		private final int startSeconds, endSeconds;
		private final String tempDir;
		// The screen that shows progress and results; a recreated screen takes over
		private VideoToStatusActivity activity = VideoToStatusActivity.this;

		SplitTask( String tempDir, int startSeconds, int endSeconds ) {
			this.tempDir = tempDir;
			this.startSeconds = startSeconds;
			this.endSeconds = endSeconds;
		}

		@Override
		protected void onPostExecute( SplitProgress splitProgress ) {
			super.onPostExecute( splitProgress );
			// Rebuilds the grid and selects every chunk, then fills the bar and clears the flag so
			// a new split can start.
			refreshChunks( activity );
			StatusUtils.showToast( splitProgress.context, "Splitting done" );
			activity.actionLabel.setText( "Splitting completed..." );
			activity.progressSpinner.setVisibility( View.GONE );
			activity.progressBar.setProgress( activity.progressBar.getMax() );
			VideoToStatusActivity.splitting = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			actionLabel.setText( "Splitting in progress..." );
			// Set on the UI thread before the work is queued, for the whole split. It is cleared in
			// `onPostExecute` or `onCancelled`.
			splitting = true;
		}

		@Override
		protected SplitProgress doInBackground( Context... activities ) {
			try {
				splitVideo( activities[ 0 ] );
				return new SplitProgress( activities[ 0 ], null, true );
			}
			catch ( Exception ex ) {
				Crashlytics.log( Log.ERROR, TAG, "Error: " + ex.getMessage() );
				StatusUtils.log( "e", TAG, "Error: ", ex );
				return new SplitProgress( activities[ 0 ], null, !chunkFiles.isEmpty() && videoUri != null );
			}
		}

		/**
		 * When `percentage` is null it signals that a chunk was closed and the grid should
		 * refresh. Otherwise element 0 holds the progress percentage.
		 */
		class SplitProgress {
			private final Context context;
			private final Integer[] percentage;

			SplitProgress( Context context, Integer[] percentage, boolean successful ) {
				this.context = context;
				this.percentage = percentage;
			}
		}

		/**
		 * Selects every chunk position and points the adapter at the current list. With a null
		 * context, or one of another type, only the selection is rebuilt.
		 */
		private void refreshChunks( Context context ) {

			VideoToStatusActivity thisActivity =
					( context != null && context instanceof VideoToStatusActivity )
							? ( VideoToStatusActivity ) context : null;

			if ( thisActivity != null ) {
				thisActivity.setSelectionMode( true );
			}
			selectedChunks.clear();
			for ( int i = 0; i < chunkFiles.size(); i++ ) {
				selectedChunks.add( i );
			}

			if ( thisActivity != null ) {
				thisActivity.thumbnailAdapter.files = chunkFiles;
				thisActivity.thumbnailAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onProgressUpdate( SplitProgress... values ) {
			super.onProgressUpdate( values );

			if ( values == null ) {
				return;
			}

			SplitProgress progress = values[ 0 ];

			if ( progress == null ) {
				return;
			}

			if ( progress.percentage == null ) {
				refreshChunks( activity );
			}
			else {
				// The bar of the current activity is set, with animation from API 24 on.
				if ( values[ 0 ].context instanceof VideoToStatusActivity ) {
					VideoToStatusActivity toStatusActivity = activity;
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
						toStatusActivity.progressBar.setProgress( progress.percentage[ 0 ], true );
					}
					else {
						toStatusActivity.progressBar.setProgress( progress.percentage[ 0 ] );
					}
				}
			}
		}

		@Override
		protected void onCancelled( SplitProgress setupResult ) {
			super.onCancelled( setupResult );

			VideoToStatusActivity.splitting = false;
			// `doInBackground` returns a `SplitProgress`, including when the loop ended because of
			// cancellation. It is null only when the task was canceled before it started.
			if ( setupResult != null && setupResult.context != null ) {
				StatusUtils.showToast( setupResult.context, "Splitting cancelled" );
			}
		}

		private void splitVideo( Context context ) throws IOException {
			StatusUtils.logDebug( "Chunkifying" );
			if ( context == null ) {
				throw new IOException( "No context to execute task" );
			}

			// Chunk length in seconds. It is compared below against sample times in microseconds,
			// hence the factor of 1,000,000.
			int chunkLength = ( 30 );
			// Maps an extractor track index to the muxer track index that addTrack returned for
			// it.
			SparseIntArray indexMap = new SparseIntArray();
			MediaExtractor extractor = new MediaExtractor();
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			MediaMuxer muxer;

			if ( videoPath != null ) {
				extractor.setDataSource( videoPath );
			}
			else {
				throw new IOException( "There is no video file to work with" );
			}
			final int trackCount = extractor.getTrackCount();
			ArrayList< MediaFormat > trackFormats = new ArrayList<>();

			int last = 0;
			// Files are named temp_0.mp4, temp_1.mp4 and so on in order; last counts how many
			// files have been opened.
			String name = tempDir + "temp_" + ( last++ ) + ".mp4";

			muxer = new MediaMuxer( name, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );

			boolean videoFound = false;
			boolean audioFound = false;
			int videoTrack = -1;
			int buffer_size = 500; // Minimum buffer size in case no track provides a max input size

			// Add the first video track and the first audio track to the muxer
			for ( int i = 0; i < trackCount; i++ ) {
				MediaFormat trackInfo = extractor.getTrackFormat( i );

				boolean indexSelected = false;

				StatusUtils.log( "e", TAG, "onClick: Now in " + i + " of " + trackCount + ". Format: " + trackInfo, null );
				// Tracks after the first video and first audio track are never selected, so
				// readSampleData never returns their samples.
				if ( trackInfo.getString( MediaFormat.KEY_MIME ).toLowerCase().contains( "video" )
						&& !videoFound
						) {
					StatusUtils.log( "e", TAG, "onClick: Video track found at " + i, null );
					videoFound = true;
					videoTrack = i;
					indexSelected = true;
				}
				else if ( trackInfo.getString( MediaFormat.KEY_MIME ).toLowerCase().contains( "audio" )
						&& !audioFound
						) {
					StatusUtils.log( "e", TAG, "onClick: Audio track found at " + i, null );
					audioFound = true;
					indexSelected = true;
				}

				if ( indexSelected ) {
					extractor.selectTrack( i );
					trackFormats.add( trackInfo );
					indexMap.put( i, muxer.addTrack( trackInfo ) );

					// The read buffer must hold the largest sample of any selected track. For
					// example, a video track with 65536 and an audio track with 8192 give 65536;
					// with neither key present, the 500-byte floor stays.
					if ( trackInfo.containsKey( MediaFormat.KEY_MAX_INPUT_SIZE ) ) {
						int tempBufferSize = trackInfo.getInteger( MediaFormat.KEY_MAX_INPUT_SIZE );
						buffer_size =
								( tempBufferSize > buffer_size ) ? tempBufferSize : buffer_size;
						StatusUtils.log( "e", TAG, "chunkify: New buffersize is : " + buffer_size,
								null
						);
					}
				}

			}

			mediaMetadataRetriever.setDataSource( videoPath );

			if ( startSeconds > 0 ) {
				// With a start time set, the extractor jumps to the closest sync sample, so the
				// first chunk begins on a key frame.
				extractor.seekTo( startSeconds * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC );
			}
			ByteBuffer inputBuffer = ByteBuffer.allocate( buffer_size );

			try {
				StatusUtils.log( "e", TAG, "onClick: Muxer about to start" );
				muxer.start();
				StatusUtils.log( "e", TAG, "onClick: Muxer started" );

				// A fresh list is built, and the grid switches to it on its next refresh.
				chunkFiles = new ArrayList<>();
				chunkFiles.add( new File( name ) );

				// presentationTime holds the largest timestamp written so far. prevTime is where
				// the current chunk started, which is 0 for the first chunk.
				long presentationTime = -1;
				long prevTime = 0;

				boolean rewrite = false;
				while ( true ) {
					if ( isCancelled() ) {
						break;
					}

					// Open a new chunk file after the previous one was closed
					if ( rewrite ) {
						// The formats are added in the same order as on the first muxer, so the
						// indexes stored in indexMap fit every chunk.
						name = tempDir + "temp_" + ( last++ ) + ".mp4";
						muxer = new MediaMuxer( name, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );
						chunkFiles.add( new File( name ) );
						rewrite = false;

						for ( MediaFormat format : trackFormats ) {
							muxer.addTrack( format );
						}
						muxer.start();
					}

					bufferInfo.offset = 0;
					// Returns the byte count of the current sample, or a negative value at end of
					// stream.
					bufferInfo.size = extractor.readSampleData( inputBuffer, 0 );

					if ( bufferInfo.size < 0 ) {
						StatusUtils.logDebug( "Saw input EOS" );
						break;
					}
					else {
						bufferInfo.presentationTimeUs = extractor.getSampleTime();
						// Timestamps never go backwards. For example, samples at 1,000,000 and
						// then 960,000 µs are both written as 1,000,000.
						if ( presentationTime == -1 ) {
							presentationTime = bufferInfo.presentationTimeUs;
						}
						if ( bufferInfo.presentationTimeUs < presentationTime ) {
							bufferInfo.presentationTimeUs = presentationTime;
						}
						else {
							presentationTime = bufferInfo.presentationTimeUs;
						}

						// Microseconds divided by milliseconds times 10 gives a percentage. For
						// example, 15,000,000 µs in a 60,000 ms video gives 15,000,000 / 600,000 =
						// 25.
						int progress = ( int ) ( bufferInfo.presentationTimeUs / ( totalDuration * 10 ) );

						// Only even percentages are published: 24 is sent and 25 is not.
						if ( progress % 2 == 0 ) {
							publishProgress( new SplitProgress( context, new Integer[] { progress }, true ) );
						}

						// Close the current chunk once it spans the chunk length, before a video key
						// frame, so that the next chunk starts with one
						if ( bufferInfo.presentationTimeUs >= ( prevTime + ( chunkLength * 1000000 ) )
								&& ( extractor.getSampleTrackIndex() == videoTrack || !videoFound )
								&& ( extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC ) != 0 ) {
							// With 30 s chunks and video key frames at 0, 28 and 32 s, the first
							// cut falls at the 32 s key frame, and the next cut needs a key frame
							// at or after 62 s.
							prevTime = bufferInfo.presentationTimeUs;

							muxer.stop();
							muxer.release();
							rewrite = true;
							publishProgress( new SplitProgress( context, null, true ) );

							// continue skips advance(), so the sample that caused the cut is read
							// again and becomes the first sample of the new chunk.
							continue;
						}

						// Once a sample passes the end time, the loop stops and the current chunk
						// ends there.
						if ( endSeconds > 0 && ( bufferInfo.presentationTimeUs > ( endSeconds * 1000 ) ) ) {
							Crashlytics.log( Log.ERROR, TAG, "Error: The current sample is over the trim end time." );
							break;
						}
						else {

							// The sample flags are copied so key frames stay marked in the output
							// file.
							bufferInfo.flags = extractor.getSampleFlags();
							int trackIndex = extractor.getSampleTrackIndex();
							muxer.writeSampleData( indexMap.get( trackIndex ), inputBuffer, bufferInfo );
							extractor.advance();
						}
					}
				}
				StatusUtils.logDebug( "Done with while loop" );
				// Stops the muxer of the last chunk. Chunks closed at a cut were already stopped
				// and released.
				muxer.stop();
			}
			catch ( IllegalStateException ex ) {
				Crashlytics.log( Log.ERROR, TAG, "Error: " + ex.getMessage() );
				StatusUtils.log( "e", TAG, "Error", ex );
				StatusUtils.showToast( context, ex.getMessage() );
			}
			finally {
				// Releasing in finally frees the muxer, extractor and retriever on every exit.
				// Errors during release are only printed.
				try {
					muxer.release();
					extractor.release();
					mediaMetadataRetriever.release();
				}
				catch ( Exception ex ) {
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Executes the task held in the outer field with the outer activity as its Context. An
		 * AsyncTask can run only once, so the start button builds a new SplitTask each time.
		 */
		private void startSplit( Context context, String videoPath ) {
			splitTask.execute( VideoToStatusActivity.this );
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		restoreState( savedInstanceState );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );

		// These keys must match the ones restoreState reads. The selection and chunk paths are
		// stored as int and String arrays.
		outState.putParcelable( "video", videoUri );
		outState.putInt( "start", startTime );
		outState.putInt( "end", endTime );
		outState.putBoolean( "selectionInProgress", selectionMode );
		outState.putInt( "totalDuration", totalDuration );
		outState.putBoolean( "splittingInProgress", splitting );
		outState.putString( "path", videoPath );

		int[] selectedChunkIndexes = new int[ selectedChunks.size() ];
		for ( int i = 0; i < selectedChunks.size(); i++ ) {
			selectedChunkIndexes[ i ] = selectedChunks.get( i );
		}

		outState.putIntArray( "selectedChunks", selectedChunkIndexes );

		String[] filePaths = new String[ chunkFiles.size() ];

		for ( int i = 0; i < chunkFiles.size(); i++ ) {
			filePaths[ i ] = chunkFiles.get( i ).getAbsolutePath();
		}

		outState.putStringArray( "all", filePaths );
	}

	private void restoreState( Bundle savedInstanceState ) {
		videoUri = savedInstanceState.getParcelable( "video" );
		startTime = savedInstanceState.getInt( "start" );
		endTime = savedInstanceState.getInt( "end" );
		selectionMode = savedInstanceState.getBoolean( "selectionInProgress" );
		totalDuration = savedInstanceState.getInt( "totalDuration" );
		// Only a split still running in this process counts; none survives a new process.
		splitting = savedInstanceState.getBoolean( "splittingInProgress" ) && splitting;
		videoPath = savedInstanceState.getString( "path" );

		// The lists are rebuilt from the bundle, so restored chunks point at the same temp files
		// that were kept across the configuration change.
		chunkFiles = new ArrayList<>();
		String[] filePaths = savedInstanceState.getStringArray( "all" );
		if ( filePaths != null ) {
			for ( String path : filePaths ) {
				chunkFiles.add( new File( path ) );
			}
		}

		selectedChunks = new ArrayList<>();
		int[] selectedChunkIndexes = savedInstanceState.getIntArray( "selectedChunks" );

		if ( selectedChunkIndexes != null ) {
			for ( int index : selectedChunkIndexes ) {
				selectedChunks.add( index );
			}
		}
	}
}
