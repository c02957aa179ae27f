/*
 * Lets the user pick an audio track from a list and returns its details to the activity that
 * started it. onCreate passes the INDEX and VIDEO extras to MusicAdapter, which builds the rows. A
 * row click copies the track's title, artist, duration and data into the starting intent, sets
 * result code 1001 and finishes. While in the foreground the screen is locked to sensor landscape
 * and kept full-screen and immersive. A MediaPlayer can play a track and is released in onDestroy.
 */
package com.obviza.klab_dancev2;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

public class FileLoader extends ListActivity {
	//Adapter connected to the list view
	private MusicAdapter mMusicAdapter;
	//ListView to display the sdcard songs
	private ListView mListView;

	/**
	 * Read from the launching intent and passed unchanged to MusicAdapter; it is 0 when the INDEX
	 * extra is absent.
	 */
	private int mIndex;
	private String mVideoName;

	//MediaPlayer to play the selected song
	private MediaPlayer mMediaPlayer = new MediaPlayer();

	private final String TAG = "KLAB_FileLoader";

	TextView emptyList;

	private void hideSystemUI(){
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
		);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This call goes through the override below, so on API 26 the request is ignored.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		this.setContentView(R.layout.list_main);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		emptyList = (TextView)findViewById(R.id.empty_list_item);
		Typeface mFont = Typeface.createFromAsset( getAssets(), "typo_dodamb.ttf" );
		emptyList.setTypeface(mFont);

		Intent intent = getIntent();
		mIndex = intent.getIntExtra("INDEX", 0);
		mVideoName = intent.getStringExtra("VIDEO");

		Log.d(TAG, "[Received] mIndex: " + mIndex + ", mVideoName: " + mVideoName);

		updateList();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the full-screen immersive state is set again each time the
		// activity returns to the foreground.
		hideSystemUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMediaPlayer.release();
	}

	public void playMusic(Uri myUri) {
		try {
		    //Reset the MediaPlayer
			mMediaPlayer.reset();
			// setDataSource is only valid in the idle state, which the reset above guarantees, so
			// the same player can be reused for a new track.
			mMediaPlayer.setDataSource(FileLoader.this, myUri);
			// Prepares synchronously, blocking the calling thread until the source is ready. Only
			// IOException is caught below.
			mMediaPlayer.prepare();
			mMediaPlayer.start();

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				  @Override
				  public void onCompletion(MediaPlayer mp) {
				  }
			});
	   		}
	   		catch (IOException e) {
	   		    Log.v("IOException", e.getMessage());
	   		}
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// The request is dropped only on exactly API 26; every other version passes it to the
		// platform.
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			super.setRequestedOrientation(requestedOrientation);
	    }
	}

	public void updateList() {

		//Create object to the Adapter to interact with the cursor
		//and wait for song selection
		mMusicAdapter = new MusicAdapter(this, mIndex, mVideoName);

		//Look for the ListView from the layout file
		mListView = (ListView) findViewById(android.R.id.list);
		// The text view is shown instead of the list while the adapter has no rows.
		mListView.setEmptyView(emptyList);
		//Set the Adapter to the ListView
		mListView.setAdapter(mMusicAdapter);

		//Click handler that returns the selected song to the caller
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View view, int position, long id) {
			    //Receive the audio file uri from cursor
				Uri musicUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
								"" + mMusicAdapter.getMusicID(position));

				// Reuses the intent that started this activity, so the INDEX and VIDEO extras go
				// back to the caller along with the track fields.
				Intent intent = getIntent();
				intent.putExtra("TITLE", mMusicAdapter.getMusicTitle(position));
				intent.putExtra("ARTIST", mMusicAdapter.getMusicArtist(position));
				intent.putExtra("DURATION", mMusicAdapter.getMusicDuration(position));
				intent.putExtra("DATA", mMusicAdapter.getMusicData(position));
				setResult(1001, intent);
				finish();
			}
		});
	}
}
