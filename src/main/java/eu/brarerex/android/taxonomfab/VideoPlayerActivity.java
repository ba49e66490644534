/*
 * Plays a video stored as chunks in an asset SQLite database. It loads the video's total length,
 * then loads chunks one after another and appends each to a file on external storage until the
 * bytes written reach that length. onCreate starts the length loader, and onLoadFinished chains
 * into the chunk loader, restarting it with a larger start offset after each chunk. When enough
 * bytes are written, the file goes to a VideoView. A touch toggles pause, and completion or back
 * deletes the file and finishes the activity.
 */
package eu.brarerex.android.taxonomfab;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.commonsware.cwac.loaderex.acl.SQLiteAssetCursorLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Show videos.
 *
 */
public class VideoPlayerActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = VideoPlayerActivity.class.getSimpleName();
	
	private static DatabaseHelper db = null;
	/**
	 * Set to this activity in onCreate and passed to every initLoader/restartLoader call, so load
	 * results come back to the callbacks below.
	 */
	private static LoaderManager.LoaderCallbacks<Cursor> mCallbacks;
	private static Intent intent = null;
	
	public static final int VIDEO_LENGTH_LOADER_ID = 5;
	public static final int VIDEO_LOADER_ID = 6;
	public static String VIDEO_LENGTH_LOADER = "VIDEO_LOADER("+VIDEO_LENGTH_LOADER_ID+")";
	public static String VIDEO_LOADER = "VIDEO_LOADER("+VIDEO_LOADER_ID+")";
	
	public static String KEY_VIDEO_ID = "video_id";
	public int VIDEO_ID = 1;
	
	public long VIDEO_LENGTH = 0;
	/**
	 * Running total of chunk bytes received, compared against VIDEO_LENGTH to decide when loading
	 * stops.
	 */
	public long DATA_LENGTH = 0;
	private File mVideoFile;
	/**
	 * Offset passed as the first argument of the chunk query; the value 1 marks the first chunk,
	 * which also makes writeToFile overwrite rather than append.
	 */
	public int VIDEO_CHUNK_START = 1;
	
	private SQLiteAssetCursorLoader loader;
	
	private VideoView videoPlayer = null;
	private ProgressBar progressBar;
	private String mVideoFileName = "taxondroid.mp4";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		db = new DatabaseHelper(this);
		mCallbacks = this;
        mVideoFile = new File(Environment.getExternalStorageDirectory(),mVideoFileName);
        try {
	        // A failure here is only logged, and loading continues.
	        mVideoFile.createNewFile();
        } catch (IOException e) {
	        Log.e(TAG, "IOException: " + e.getMessage());
	        e.printStackTrace();
        }
		setContentView(R.layout.video_player);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar.setVisibility(View.VISIBLE);
		intent = getIntent();
		if (intent != null){
			// A missing extra falls back to video id 1.
			startLoader(VIDEO_LENGTH_LOADER_ID, intent.getIntExtra(KEY_VIDEO_ID, 1));
		}
	}

    public void startLoader(int loaderId, int video_id) {
    	Log.i(TAG, "startLoader("+loaderId+", video_id: "+video_id+")");
		VIDEO_ID = video_id;
    	// restartLoader is needed on later calls because initLoader would reuse the existing
    	// loader and its old query arguments, ignoring the updated VIDEO_ID and VIDEO_CHUNK_START.
    	if (getSupportLoaderManager().getLoader(loaderId) == null) {
            getSupportLoaderManager().initLoader(loaderId, null, mCallbacks);
        }
    	else {
            getSupportLoaderManager().restartLoader(loaderId, null, mCallbacks);
        }
    }

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Log.d(TAG, "onCreateLoader(loaderId: "+loaderId+")");
		switch (loaderId) {
			case VIDEO_LENGTH_LOADER_ID:
				// Query arguments are read from the fields at creation time, so they must be set
				// before startLoader is called.
				return loader = new SQLiteAssetCursorLoader(this, db, DatabaseHelper.VIDEO_LENGTH_RQ, new String[] { String.valueOf(VIDEO_ID) });
			case VIDEO_LOADER_ID:
				return loader = new SQLiteAssetCursorLoader(this, db, DatabaseHelper.VIDEO_RQ, new String[] {
						 String.valueOf(VIDEO_CHUNK_START), String.valueOf(VIDEO_ID)
				});
			default:
				// An unknown id returns whichever loader was created last, or null if none was.
				return loader;
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (c == null || c.getCount() == 0) {
			// Uses the field holding the most recently created loader, not the loader parameter,
			// to look up the exception.
			if (this.loader.getException() == null) {
				Log.e(TAG, "onLoadFinished(" + loader.getId() + ") failed" + " - no data loaded");
			} else {
				Log.e(TAG, "onLoadFinished(" + loader.getId() + ") failed" + " - " + this.loader.getException().getMessage());
			}

			Toast.makeText(this, getString(R.string.no_video), Toast.LENGTH_LONG).show();
			db.close();
			finish();
		} else {
			c.moveToFirst();
			long file_length = 0;
			byte[] video;
			switch (loader.getId()) {
				case VIDEO_LENGTH_LOADER_ID:
					VIDEO_LENGTH = c.getInt(0);
					Log.d(TAG, "onLoadFinished(loaderId: "+loader.getId()+", cursor: "+c.getCount()+", video length: "+VIDEO_LENGTH+")");
					startLoader(VIDEO_LOADER_ID, VIDEO_ID);
					break;
				case VIDEO_LOADER_ID:
			        video = c.getBlob(0);
			        // The first chunk truncates any old file content; later chunks append.
			        file_length = writeToFile(video, mVideoFile, VIDEO_CHUNK_START != 1);
			        Log.d(TAG, "onLoadFinished(loaderId: "+loader.getId()+", cursor: "+c.getCount()+", file length: "+file_length+")");
			        if (DATA_LENGTH >= VIDEO_LENGTH) {
			        	db.close();
			        	startVideoPlayer(mVideoFile);
			        } else {
			        	// Suppose BLOB_MAX_LENGTH is 100, VIDEO_LENGTH is 250, and each chunk
			        	// holds that many bytes. Chunks at 1 and 101 bring DATA_LENGTH to 200, so
			        	// the start becomes 201. The last 50 bytes then reach 250 and playback
			        	// starts.
			        	VIDEO_CHUNK_START += DatabaseHelper.BLOB_MAX_LENGTH;
			        	startLoader(VIDEO_LOADER_ID, VIDEO_ID);
			        }
					break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(TAG, "onLoaderReset(loaderId: "+loader.getId()+")");
		return;
	}
	
    /**
     * Reading binary data and storing it in file on sd
     * 
     * @param data
     * @param file
     * @param append
     * @return the length of the file after writing
     */
    public long writeToFile(byte[] data, File file, boolean append) {
    	// The total grows before the write, so it counts bytes even when the write below fails.
    	DATA_LENGTH += data.length;
    	Log.i(TAG, "writeToFile(data length: "+DATA_LENGTH+")");
        try {
			FileOutputStream fos = new FileOutputStream(file, append);
	        fos.write(data);
	        fos.flush();
	        fos.close();
        } catch (FileNotFoundException e) {
	        Log.e(TAG, "FileNotFoundException: "+e.getMessage());
        } catch (IOException e) {
	        Log.e(TAG, "IOException: "+e.getMessage());
        }
        // The caller only logs this size; the stop decision uses DATA_LENGTH instead.
        return file.length();
    }	

	public void startVideoPlayer(File videoFile) {
		Log.i(TAG, "startVideoPlayer(length: " + videoFile.length() + ")");
		progressBar.setVisibility(View.GONE);
		videoPlayer = (VideoView) findViewById(R.id.videoPlayer);
		videoPlayer.setOnPreparedListener(this);
		videoPlayer.setOnCompletionListener(this);
		videoPlayer.setKeepScreenOn(true);
		videoPlayer.setVideoPath(videoFile.getPath());
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		if (videoPlayer.canSeekForward()) {
			// Playback begins one fifth of the way into the video when the player allows seeking
			// forward.
			videoPlayer.seekTo(videoPlayer.getDuration() / 5);
		}
		videoPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion");
	    mVideoFile.delete();
		finish();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d(TAG, "onTouchEvent");
		// videoPlayer stays null until startVideoPlayer runs, so touches during loading are not
		// consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN && videoPlayer != null) {
			if (videoPlayer.isPlaying()) {
				videoPlayer.pause();
			} else {
				videoPlayer.start();
			}
			return true;
		}
		return false;
	}	

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		if (videoPlayer != null) {
			videoPlayer.stopPlayback();
		}
		// Resets only the most recently created loader, stopping an in-progress chunk load.
		if (loader.isStarted()) {
			loader.reset();
		}
		mVideoFile.delete();
		db.close();
		finish();
	}
}
