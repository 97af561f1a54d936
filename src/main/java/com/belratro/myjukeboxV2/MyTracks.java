/*
 * Lists tracks from the local Track_History table and opens PlayConfirmation for the track the
 * user taps. onCreate shows a progress dialog, builds the static URLs and starts a LoadTracksTask.
 * That task fills the static tracks list in the background through loadTracks. Its onPostExecute
 * then runs on the UI thread and either installs a TrackListAdapter over tracks and dismisses the
 * dialog, or shows a toast when loading failed. imageBaseUrl must be set before loading, because
 * each track's image URL is built from it.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyTracks extends Activity {
	/**
	 * Static, so shared across instances. onCreate rebuilds tracksUrl, playUrl and imageBaseUrl
	 * from the base URL, the logged-in user and the checked-in location.
	 */
	static String tracksUrl = "", playUrl = "", imageBaseUrl = "", tracksPath = "";

	ListView trackList;

	/**
	 * Static, cleared at the start of each load and filled on the background thread. The adapter
	 * reads it only after onPostExecute installs it.
	 */
	static ArrayList<HashMap<String, String>> tracks = new ArrayList<HashMap<String, String>>();
	TrackListAdapter trackAdapter;

	LoadTracksTask loadTask;

	public ProgressDialog progressDialog = null;

	public void setupTrackList() {
		// Looked up here rather than in onCreate, so this method needs the content view set first.
		// It is called from LoadTracksTask.onPostExecute.
		trackList = (ListView) findViewById(R.id.list);

		trackAdapter = new TrackListAdapter(this, tracks, true);
		trackList.setAdapter(trackAdapter);
		trackList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(MyTracks.this, PlayConfirmation.class);
					// send the track details to player activity
					intent.putExtra("artist_image", tracks.get(position).get("ImageUrl"));
					intent.putExtra("artist_name", tracks.get(position).get("ArtistName"));
					intent.putExtra("track", tracks.get(position).get("TrackID"));
					intent.putExtra("track_name", tracks.get(position).get("TrackName"));
					intent.putExtra("track_type", tracks.get(position).get("FileTypeName"));

					// pass song, artist and playSong url
					intent.putExtra("artist_id", tracks.get(position).get("ArtistID"));
					intent.putExtra("url_playsong", playUrl);
					intent.putExtra("isLocal", tracks.get(position).get("LocalTrack"));
					startActivity(intent);
				} catch (Exception e) {
				}

			}
		});

	}

	public boolean loadTracks() {
		Cursor cursor = null;
		try {
			tracks.clear();

			SQLiteDatabase database = NSM_home.controller.database;
			// Reads every row of Track_History and looks columns up by name, so column order in
			// the table doesn't matter.
			cursor = database.rawQuery("Select * from Track_History", null);

			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					HashMap<String, String> track = new HashMap<String, String>();
					track.put("TrackID", cursor.getString(cursor.getColumnIndex("TrackID")));
					track.put("TrackName", cursor.getString(cursor.getColumnIndex("TrackName")));
					track.put("ArtistName", cursor.getString(cursor.getColumnIndex("ArtistName")));
					track.put("NoOfPlays", cursor.getString(cursor.getColumnIndex("NoOfPlays")));
					track.put("FileTypeName", cursor.getString(cursor.getColumnIndex("FileTypeName")));
					track.put("ArtistID", cursor.getString(cursor.getColumnIndex("ArtistID")));
					// Example: an imageBaseUrl of "img/" and ArtistID "42" give "img/42.jpg".
					track.put("ImageUrl", imageBaseUrl + cursor.getString(cursor.getColumnIndex("ArtistID")) + ".jpg");

					tracks.add(track);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.toString();
			return false;
		} finally {
			// Closes the cursor on both success and failure. The null check covers rawQuery
			// throwing before the cursor is assigned.
			if (cursor != null)
				cursor.close();
		}

		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.track_list);
		AppState.forceOverflowMenuButton(this);

		try {
			// Shown before the task starts. LoadTracksTask dismisses it in onPostExecute or
			// onCancelled.
			progressDialog = ProgressDialog.show(MyTracks.this, "Loading", "Please Wait");

			TextView selectedTrackList = (TextView) findViewById(R.id.selected_tracklist);
			selectedTrackList.setText("My Tracks");

			tracksUrl = AppState.getBaseUrl(getApplicationContext()) + tracksPath + "/" + AppState.loggedInUserId + "?bid=" + AppState.getCheckedInLocation().trim().replace(",", "");
			// Example: a checked-in location of " 12,345 " is trimmed and stripped of commas, so
			// the URL ends in "/12345/".
			playUrl = AppState.getBaseUrl(getApplicationContext()) + "PlayTrack/" + AppState.loggedInUserId + "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/";
			imageBaseUrl = AppState.getImagesUrl(getApplicationContext());

			// allow network access on the main thread
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

		} catch (Exception e) {
		}

		try {
			loadTask = null;
			loadTask = new LoadTracksTask(MyTracks.this);
			// The task keeps the context given to its constructor. doInBackground ignores the
			// params array, and the thread pool lets it run alongside other AsyncTasks.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[] { MyTracks.this });
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu, menu);
		// Returns the superclass result after the shared menu is inflated, rather than a fixed
		// true.
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (AppState.isHomeIntercepted(keyCode))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);
	}

	@Override
	protected void onResume() {
		AppState.appContext = this;
		super.onResume();
		// The login check runs after super.onResume, and appContext is set before it.
		AppState.redirectIfNotLoggedIn(this);
	}

	/**
	 * Raw AsyncTask: doInBackground returns a boxed Boolean as Object, and onPostExecute casts it
	 * back.
	 */
	public class LoadTracksTask extends AsyncTask {
		Context context;

		public LoadTracksTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Object doInBackground(Object... params) {

			Boolean result;

			try {

				// Any exception from loadTracks is mapped to false, so onPostExecute always gets a
				// Boolean.
				if (loadTracks()) {
					result = true;
				} else {
					result = false;
				}

			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onCancelled() {

			// Runs instead of onPostExecute when the task is cancelled, so the dialog is closed
			// and the task reference is dropped here too.
			progressDialog.dismiss();
			loadTask = null;
		}

		@Override
		protected void onPostExecute(Object result) {

			try {

				loadTask = null;

				// A true result installs the list; a false one shows the connection toast. The
				// dialog is dismissed in both branches.
				if ((Boolean) result == true) {
					setupTrackList();
					progressDialog.dismiss();
				} else {
					AppState.showShortToast(context, "Unable to Connect to Server");
					progressDialog.dismiss();
				}

			} catch (Exception e) {
			}
		}

	}
}
