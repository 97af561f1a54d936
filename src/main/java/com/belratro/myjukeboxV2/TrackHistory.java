/*
 * Shows the signed-in customer's play history from the local Track_History table as a list.
 * Tapping a row asks the server whether that track can be played at the checked-in jukebox, and
 * only then opens PlayConfirmation. onCreate builds the static playUrl and imageBaseUrl. onResume
 * then calls loadHistory to refill the shared tracks list and initList to bind it to the ListView.
 * A row click shows progressDialog and starts CheckTrackTask, which runs isTrackValid off the main
 * thread and then either opens PlayConfirmation with the tapped row or shows a toast.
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

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TrackHistory extends Activity {

	/**
	 * Each map uses the keys TrackID, TrackName, ArtistName, NoOfPlays, FileTypeName, LocalTrack,
	 * ArtistID and ImageUrl. loadHistory writes them, and openPlayConfirmation reads them back.
	 */
	ArrayList<HashMap<String, String>> tracks = new ArrayList<HashMap<String, String>>();

	ListView listView;
	TrackListAdapter adapter;
	/**
	 * Static, so the URL is held at class level and is rebuilt on every isTrackValid call.
	 */
	static String validityUrl = "";
	static String playUrl = "";
	/**
	 * The latest availability check, kept so the next tap can cancel it.
	 */
	CheckTrackTask checkTask = null;
	static String imageBaseUrl = "";

	Context context;
	public ProgressDialog progressDialog = null;

	private void startTrackCheck(HashMap<String, String> track) {

		try {
			// Cancelling an unfinished AsyncTask routes it to onCancelled instead of
			// onPostExecute, so only the latest tap's result reaches onCheckResult.
			if (checkTask != null)
				checkTask.cancel(true);

			checkTask = new CheckTrackTask();
			// CheckTrackTask executed on the thread pool executor;
			// AsyncTask default executor is serial executor which runs tasks
			// one at a time

			checkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, track);
		} catch (Exception ex) {

		}
	}

	public class CheckTrackTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {

		/**
		 * Set on the background thread by checkAvailability and read on the main thread in
		 * onCheckResult, so it always names the row this task checked.
		 */
		HashMap<String, String> track;

		@Override
		protected Boolean doInBackground(HashMap<String, String>... params) {
			return checkAvailability(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onCheckResult(result);
		}

		protected Boolean checkAvailability(HashMap<String, String>... params) {
			// params[0] is the single row map passed in by startTrackCheck.
			track = params[0];
			return isTrackValid(track.get("TrackID"));
		}

		protected void onCheckResult(Boolean result) {
			try {
				if (progressDialog != null)
					progressDialog.dismiss();
			} catch (Exception ex) {
			}

			// result is null whenever the request, parsing or node lookup failed.
			if (result == null)
				AppState.showShortToast(context, "Unable to Connect to Server");
			else if (result == true)
				openPlayConfirmation(track);
			else
				AppState.showShortToast(context, "Selected track is not available on this jukebox.");

			super.onPostExecute(result);
		}

	}

	/**
	 * Runs on a background thread. Returns true unless the text of the first NewDataSet child
	 * contains "false", compared ignoring case: "False" gives false, "true" gives true. Any
	 * exception gives null.
	 */
	private Boolean isTrackValid(String trackId) {
		Boolean result = null;

		try {

			// For example, a check-in location "1,234" and track 7 give base +
			// "isTrackValid/7?bid=1234", because commas are stripped from the location.
			validityUrl = AppState.getBaseUrl(getApplicationContext()) + "isTrackValid/" + trackId + "?bid="
					+ AppState.getCheckedInLocation().replace(",", "");

			XmlParser parser = new XmlParser();
			HttpGet httpGet = new HttpGet(validityUrl);

			BasicHttpParams httpClientParams = new BasicHttpParams();
			// The connect and read timeouts both reuse AppState.requestTimeout, which is read as
			// milliseconds.
			HttpConnectionParams.setConnectionTimeout(httpClientParams, AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(httpClientParams, AppState.requestTimeout);

			DefaultHttpClient client = new DefaultHttpClient(httpClientParams);

			httpGet.setHeader("Accept", "application/xml");
			httpGet.setHeader("Content-type", "application/xml");

			String response = EntityUtils.toString(client.execute(httpGet).getEntity());
			client.getConnectionManager().shutdown();

			Document doc = parser.parse(response);
			// If there is no NewDataSet element, item(0) returns null and the resulting exception
			// makes this check return null.
			Node node = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes().item(0);

			// For a text node this is its text. If the first child is an element, getNodeValue
			// returns null, toLowerCase throws, and the result stays null.
			String resp = node.getNodeValue();

			// This is a substring match, so any text containing "false" anywhere counts as not
			// available.
			if (resp.toLowerCase().contains("false")) {
				result = false;
			} else
				result = true;

		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Maps row keys to extra names: TrackID is sent as "track", LocalTrack as "isLocal", and
	 * ImageUrl as "artist_image". The class-level playUrl built in onCreate is added as well.
	 */
	private void openPlayConfirmation(HashMap<String, String> track) {
		try {
			Intent intent = new Intent(this, PlayConfirmation.class);

			intent.putExtra("artist_image", track.get("ImageUrl"));
			intent.putExtra("artist_name", track.get("ArtistName"));
			intent.putExtra("track", track.get("TrackID"));
			intent.putExtra("track_name", track.get("TrackName"));
			intent.putExtra("track_type", track.get("FileTypeName"));
			intent.putExtra("isLocal", track.get("LocalTrack"));
			intent.putExtra("url_playsong", playUrl);
			intent.putExtra("artist_id", track.get("ArtistID"));

			startActivity(intent);
		} catch (Exception ex) {
		}
	}

	public void initList() {

		listView = (ListView) findViewById(R.id.list);

		// Getting adapter by passing the track list
		adapter = new TrackListAdapter(this, tracks, true);
		listView.setAdapter(adapter);

		// Click event for single list row
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is shown on the main thread before the check starts, and
				// onCheckResult dismisses it.
				progressDialog = ProgressDialog.show(context, "Checking track avalaibility on jukebox.", "Please Wait");
				startTrackCheck(tracks.get(position));

			}
		});
	}

	/**
	 * Groups the customer's Track_History rows by TrackID and orders the groups by play count, so
	 * the most-played tracks come first. With a null projection, every column is returned, and the
	 * values are read by index: 1 TrackID, 2 TrackName, 3 ArtistID, 4 ArtistName, 5 FileTypeName.
	 * Returns false only if something outside the per-row try throws.
	 */
	public boolean loadHistory() {
		boolean result = false;

		try {

			tracks.clear();

			String[] args = { AppState.getCustomerId() };
			Cursor cursor = NSM_home.controller.database.query("Track_History", null, "UserId = ?", args, "TrackID",
					null, "count(Trackid) DESC");

			// If there are no history rows, the cursor is closed and the method reports success
			// with tracks left empty.
			if (!cursor.moveToFirst()) {
				cursor.close();
				return true;
			}
			int rows = cursor.getCount();
			for (int i = 0; i < rows; ++i) {

				try {
					HashMap<String, String> track = new HashMap<String, String>();

					track.put("TrackID", cursor.getString(1));
					track.put("TrackName",cursor.getString(2));
					track.put("ArtistName",cursor.getString(4));
					track.put("NoOfPlays", "");
					track.put("FileTypeName", cursor.getString(5));
					// Every history row is marked local and gets an empty play count.
					track.put("LocalTrack", "true");
					track.put("ArtistID", cursor.getString(3));
					// For example, imageBaseUrl "img/" and ArtistID 42 give "img/42.jpg".
					track.put("ImageUrl", imageBaseUrl + cursor.getString(3)+".jpg");

					tracks.add(track);
					cursor.moveToNext();
				} catch (Exception ex) {
				}
			}
			cursor.close();
			result = true;

		} catch (Exception ex) {
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_list);
		AppState.forceOverflowMenuButton(this);
		context = this;

		try {

			AppState.setActionBarTitle(this, "Play History", true);

			// For example, a location " 1,234 " is trimmed and stripped of commas, giving base +
			// "PlayTrack/" + userId + "/1234/".
			playUrl = AppState.getBaseUrl(getApplicationContext()) + "PlayTrack/" + AppState.loggedInUserId
					+ "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/";

			imageBaseUrl = AppState.getImagesUrl(getApplicationContext()).toString();

			// Above Gingerbread, the thread policy is replaced with one that permits all
			// operations, so StrictMode does not reject work done on the main thread.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception ex) {
		}

	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return AppState.handleMenuSelection(item.getItemId(), this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (AppState.isHomeIntercepted(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onResume() {
		// AppState.appContext is pointed at this screen before the header refresh and the login
		// redirect use AppState.
		AppState.appContext = this;
		AppState.refreshHomeHeader(this);
		super.onResume();
		
		AppState.redirectIfNotLoggedIn(this);
		
		try {
			// The list is reloaded on every resume, not only on creation.
			loadHistory();			
			initList();
		} catch (Exception ex) {
		}
		
		
		try{
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent intent = new Intent(this, MapViewV2.class);
					
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                      
				// setFlags replaces the CLEAR_TOP flag added just above, so the intent carries
				// only NEW_TASK and CLEAR_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				               
				startActivity(intent);
			}
		}
		catch(Exception ex) {}

	}

}
