/*
 * Lists the logged-in customer's favourite tracks from a local database table. When one is tapped,
 * it asks the server whether the checked-in jukebox can play it before opening the play
 * confirmation screen. onCreate computes the play and image base URLs, and onResume reloads the
 * rows into the static tracks list and rebuilds the adapter. A tap shows a progress dialog and
 * starts CheckTrackTask, which calls isTrackValid off the UI thread. Its onPostExecute closes the
 * dialog and either opens PlayConfirmation or shows a toast.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class FavouriteTracks extends Activity {
	static String validationUrl = "";
	static String playUrl = "";
	public ProgressDialog progressDialog = null;
	/**
	 * Static and shared by every instance; loadFavouriteTracks clears and refills it, and list
	 * positions index into it directly.
	 */
	static ArrayList<HashMap<String, String>> tracks = new ArrayList<HashMap<String, String>>();
	TrackListAdapter adapter;
	ListView listView;
	Context context;
	static String imageBaseUrl = "";
	/**
	 * Holds the latest check so a new tap can cancel the one still running.
	 */
	CheckTrackTask trackTask = null;

	private void startTrackCheck(HashMap<String, String> selectedTrack) {
		try {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the latest
			// tap's result opens a screen or shows a toast.
			if (trackTask != null)
				trackTask.cancel(true);

			trackTask = new CheckTrackTask();
			trackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					selectedTrack);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true or false from the server answer, or null if anything along the way throws
	 * (network, timeout, parsing), which CheckTrackTask reports as a connection problem.
	 */
	private Boolean isTrackValid(String trackid) {
		Boolean isValid = null;
		try {
			// Commas are stripped from the checked-in location before it goes into the query, so a
			// location of "1,024" is sent as bid=1024.
			validationUrl = AppState.getBaseUrl(getApplicationContext())+"isTrackValid/"
					+ trackid
					+ "?bid="
					+ AppState.getCheckedInLocation().replace(",", "");
			XmlParser parser = new XmlParser();
			HttpGet get = new HttpGet(
					validationUrl);

			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(httpParams, AppState.requestTimeout);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			HttpClient client = new DefaultHttpClient(httpParams);
			get.setHeader("Accept", "application/xml");
			get.setHeader("Content-type", "application/xml");
			HttpResponse response = client.execute(get);
			String result = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();

			Document doc = parser.parse(result);
			// Reads the text of the first child of the first NewDataSet element and lowercases it;
			// any value containing "false", such as "False", marks the track unavailable, and
			// anything else counts as valid.
			String res = doc.getElementsByTagName("NewDataSet")
					.item(0).getChildNodes().item(0).getNodeValue().toLowerCase();

			if (res.contains("false")) {
				isValid = false;
			}
			else
			{isValid = true;}
			

		} catch (Exception e) {
		}
		
			return isValid;
		
	}

	/**
	 * Copies the track's map values into the extras PlayConfirmation reads, plus the prebuilt
	 * playUrl.
	 */
	private void openPlayConfirmation(HashMap<String, String> selectedTrack) {
		try {
			Intent intent = new Intent(FavouriteTracks.this,
					PlayConfirmation.class);

			intent.putExtra("artist_image",
					selectedTrack.get("ImageUrl"));
			intent.putExtra("artist_name",
					selectedTrack.get("ArtistName"));
			intent.putExtra("track",
					selectedTrack.get("TrackID"));
			intent.putExtra("track_name",
					selectedTrack.get("TrackName"));
			intent.putExtra("track_type",
					selectedTrack.get("FileTypeName"));
			intent.putExtra("isLocal",
					selectedTrack.get("LocalTrack"));
			intent.putExtra("url_playsong", playUrl);
			intent.putExtra("artist_id",
					selectedTrack.get("ArtistID"));
			startActivity(intent);
			
		} catch (Exception e) {
		}
	}

	public void setupList() {
		listView = (ListView) findViewById(R.id.list);

		adapter = new TrackListAdapter(FavouriteTracks.this,
				tracks, true);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				progressDialog = ProgressDialog.show(
						context,
						"Checking track avalaibility on jukebox.",
						"Please Wait");
				HashMap<String, String> selectedTrack = tracks
						.get(position);
				startTrackCheck(selectedTrack);
			}

		});

	}

	/**
	 * Returns true both when rows were loaded and when the customer has none, and false only when
	 * the query throws; the list is cleared first, so a failed query leaves it empty.
	 */
	public boolean loadFavouriteTracks()
	{
		Cursor cursor = null;
		Integer recordCount = 0;
		try {

			tracks.clear();
			String selection = "UserId = ?";
			String[] selectionArgs = { AppState.getCustomerId() };

			cursor = NSM_home.controller.database.query("Fav_Tracks", null,
					selection, selectionArgs, null, null, null);
			if (!cursor.moveToFirst()) {
				cursor.close();
				return true;
			}
			recordCount = cursor.getCount();
		} catch (Exception e) {
			return false;
		}
		// Column indexes are fixed: 1 track id, 2 track name, 3 artist id, 4 artist name, 5 file
		// type, 6 local flag. The image URL is the image base plus the artist id, so artist id 42
		// gives imageBaseUrl + "42.jpg". A row that throws is skipped, and the cursor still
		// advances.
		for (int i = 0; i < recordCount; i++) {
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("TrackID", cursor.getString(1));
				map.put("TrackName", cursor.getString(2));
				map.put("ArtistName", cursor.getString(4));
				map.put("NoOfPlays", "");
				map.put("FileTypeName", cursor.getString(5));
				map.put("LocalTrack", cursor.getString(6));
				map.put("ArtistID", cursor.getString(3));
				map.put("ImageUrl", imageBaseUrl
						+ cursor.getString(3) + ".jpg");
				tracks.add(map);
				cursor.moveToNext();
			} catch (Exception e) {
				cursor.moveToNext();
			}
		}
		cursor.close();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		AppState.forceOverflowMenuButton(FavouriteTracks.this);
		context = this;
		// Both base URLs are set here, before the first onResume loads rows, because each row's
		// image URL is built from imageBaseUrl; playUrl drops commas from the trimmed location.
		try {

			AppState.setActionBarTitle(FavouriteTracks.this,
					"Favourite Tracks", true);

			//set url for playing song once user confirm to play
			playUrl = AppState.getBaseUrl(getApplicationContext())
					+ "PlayTrack/"
					+ AppState.loggedInUserId
					+ "/"
					+ AppState.getCheckedInLocation().trim()
							.replace(",", "") + "/";
			
			//image url of the artists
			imageBaseUrl = AppState.getImagesUrl(
					getApplicationContext());

			//allow network access on the UI thread
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
						.permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = new MenuInflater(this);
		menuInflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (AppState.isHomeIntercepted(keyCode))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(),
				FavouriteTracks.this);
	}

	@Override
	protected void onResume() {
		AppState.appContext = this;
		AppState.refreshHomeHeader(FavouriteTracks.this);
		super.onResume();
		AppState.redirectIfNotLoggedIn(FavouriteTracks.this);
		try {

			// Rows are reloaded on every resume so favourites changed on other screens show up.
			loadFavouriteTracks();
			setupList();
		} catch (Exception ex) {

		}
		try {
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent goToMapView = new Intent(FavouriteTracks.this,
						MapViewV2.class);
				goToMapView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags overwrites the flag set, so the map intent carries only NEW_TASK and
				// CLEAR_TASK, which clear the task before the map screen starts.
				goToMapView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(goToMapView);

			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Keeps the track it was given so onPostExecute, on the UI thread, can open the confirmation
	 * for the same row.
	 */
	public class CheckTrackTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
		HashMap<String, String> selectedTrack;

		protected Boolean doInBackground(HashMap<String, String>... params) {

			selectedTrack = params[0];
			return isTrackValid(selectedTrack.get("TrackID"));
		}

		protected void onPostExecute(Boolean result) {
			try {

				if (progressDialog != null)
					progressDialog.dismiss();

			} catch (Exception ex) {

			}
			// Three outcomes follow the Boolean from isTrackValid: null means the request or parse
			// failed, true opens the confirmation, and false means the jukebox lacks the track.
			if (result == null) {
				AppState.showShortToast(context, "Unable to Connect to Server");
			} else if (result) {
				openPlayConfirmation(selectedTrack);
			} else {
				AppState.showShortToast(context,
						"Selected track is not available on this jukebox.");
			}
			super.onPostExecute(result);
		}

	}
}
