/*
 * Shows one server-side track list, chosen by the "category" extra: charts, featured, network
 * hits, new releases or top here. Tapping a row opens PlayConfirmation for that track. onCreate
 * shows progressDialog, maps the extra to category and title, builds the static listUrl, playUrl
 * and imageBaseUrl, then starts LoadTracksTask. The task runs loadTracks in the background. In
 * onPostExecute it either binds the list through initList or shows a toast, dismissing the dialog
 * in both cases. If onDestroy cancels the task, onCancelled dismisses the dialog and clears
 * loadTask instead.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TrackList extends Activity {
	/**
	 * One per screen. loadTracks clears and refills it on a background thread, and initList
	 * binds it only after loading has finished.
	 */
	ArrayList<HashMap<String, String>> tracks = new ArrayList<HashMap<String, String>>();

	ListView listView;
	TrackListAdapter adapter;
	static String listUrl = "";
	/**
	 * Static, so when the extra is absent or matches no category, the value left by an earlier
	 * instance is kept, or "" on the first use.
	 */
	static String category = "";
	static String playUrl = "";
	static String imageBaseUrl = "";
	public ProgressDialog progressDialog = null;
	/**
	 * Cleared when the task finishes or is cancelled, so onDestroy only cancels a task that is
	 * still tracked.
	 */
	LoadTracksTask loadTask;

	public void initList() {

		listView = (ListView) findViewById(R.id.list);

		// Getting adapter by passing the track list
		adapter = new TrackListAdapter(this, tracks, true);
		listView.setAdapter(adapter);

		// Click event for single list row
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Unlike the history screen, no availability check is made here: the tapped row is
			// passed to PlayConfirmation directly.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(TrackList.this, PlayConfirmation.class);

					intent.putExtra("artist_image", tracks.get(position).get("ImageUrl"));
					intent.putExtra("artist_name", tracks.get(position).get("ArtistName"));
					intent.putExtra("track", tracks.get(position).get("TrackID"));
					intent.putExtra("track_name", tracks.get(position).get("TrackName"));
					intent.putExtra("track_type", tracks.get(position).get("FileTypeName"));
					intent.putExtra("isLocal", tracks.get(position).get("LocalTrack"));
					intent.putExtra("url_playsong", playUrl);
					intent.putExtra("artist_id", tracks.get(position).get("ArtistID"));

					startActivity(intent);
				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Each "default" element in the XML reply becomes one row map. ImageUrl is built as
	 * imageBaseUrl + ArtistID + ".jpg". A reply with no "default" elements still returns true and
	 * shows an empty list. Any exception returns false.
	 */
	public boolean loadTracks() {
		boolean result = false;

		try {

			// Cleared before the request, so rows from an earlier load are never mixed into this
			// one.
			tracks.clear();

			XmlParser parser = new XmlParser();
			HttpGet httpGet = new HttpGet(listUrl);

			TimeoutHttpClient client = new TimeoutHttpClient();

			httpGet.setHeader("Accept", "application/xml");
			httpGet.setHeader("Content-type", "application/xml");

			String response = EntityUtils.toString(client.execute(httpGet).getEntity());

			Document doc = parser.parse(response);
			NodeList defaultTop = doc.getElementsByTagName("default");

			for (int i = 0; i < defaultTop.getLength(); i++) {
				HashMap<String, String> track = new HashMap<String, String>();
				Element row = (Element) defaultTop.item(i);

				track.put("TrackID", parser.getValue(row, "TrackID"));
				track.put("TrackName", parser.getValue(row, "TrackName"));
				track.put("ArtistName", parser.getValue(row, "ArtistName"));
				track.put("NoOfPlays", parser.getValue(row, "NoOfPlays"));
				track.put("FileTypeName", parser.getValue(row, "FileTypeName"));
				track.put("LocalTrack", parser.getValue(row, "LocalTrack"));
				track.put("ArtistID", parser.getValue(row, "ArtistID"));
				track.put("ImageUrl", imageBaseUrl + parser.getValue(row, "ArtistID") + ".jpg");

				tracks.add(track);

			}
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

		try {

			progressDialog = ProgressDialog.show(this, "Loading", "Please Wait");

			String titleCategory = "Charts";
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				String requestedCategory = extras.getString("category");

				// The extra is matched ignoring case and then stored in the enum constant's
				// toString form, so "getchartstracklist" sets category to GetChartsTrackList's
				// string.
				if (requestedCategory.equalsIgnoreCase(AppState.TrackListCategory.GetChartsTrackList.toString())) {
					category = AppState.TrackListCategory.GetChartsTrackList.toString();
					titleCategory = "Charts";
				}else if (requestedCategory.equalsIgnoreCase(AppState.TrackListCategory.GetFeaturedTrackList.toString())) {
					category = AppState.TrackListCategory.GetFeaturedTrackList.toString();
					titleCategory = "Featured Tracks";
				}else if (requestedCategory.equalsIgnoreCase(AppState.TrackListCategory.GetNetworkHitsTrackList.toString())) {
					category = AppState.TrackListCategory.GetNetworkHitsTrackList.toString();
					titleCategory = "Network Hits";
				}else if (requestedCategory.equalsIgnoreCase(AppState.TrackListCategory.GetNewReleasesTrackList.toString())) {
					category = AppState.TrackListCategory.GetNewReleasesTrackList.toString();
					titleCategory = "New Releases";
				}else if (requestedCategory.equalsIgnoreCase(AppState.TrackListCategory.GetTopHereTrackList.toString())) {
					category = AppState.TrackListCategory.GetTopHereTrackList.toString();
					titleCategory = "Top Here";
				}
			}

			
			AppState.setActionBarTitle(this, titleCategory, true);
	
			
			// For example, category GetChartsTrackList, user 5 and location "1,234" give base +
			// that category + "/5?bid=1234".
			listUrl = AppState.getBaseUrl(getApplicationContext()) + category + "/" + AppState.loggedInUserId
					+ "?bid=" + AppState.getCheckedInLocation().trim().replace(",", "");

			playUrl = AppState.getBaseUrl(getApplicationContext()) + "PlayTrack/" + AppState.loggedInUserId
					+ "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/";

			imageBaseUrl = AppState.getImagesUrl(getApplicationContext());

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

				StrictMode.setThreadPolicy(policy);
			}
		} catch (Exception ex) {
		}

		try {
			loadTask = null;

			loadTask = new LoadTracksTask(this);

			// This activity is passed as the task parameter, but fetchTracks ignores it; toasts
			// use the context given to the constructor.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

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
		AppState.appContext = this;
		AppState.refreshHomeHeader(this);
		super.onResume();
		
		AppState.redirectIfNotLoggedIn(this);

		try{
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent intent = new Intent(this, MapViewV2.class);
					
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                      
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				               
				startActivity(intent);
			}
		}
		catch(Exception ex) {}
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		progressDialog.dismiss();
		super.onDestroy();
	}

	public class LoadTracksTask extends AsyncTask<Context, Void, Boolean> {

		/** Context used to show error messages */
		Context context;

		public LoadTracksTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Context... params) {
			return fetchTracks(params);
		}

		protected Boolean fetchTracks(Context... params) {
			// Maps loadTracks' result to a Boolean, and turns any exception into false.
			Boolean result = false;
			try {

				// load and parse data
				if (loadTracks())
					result = true;

				else
					result = false;

			} catch (Exception ex) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			loadTask = null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onTracksLoaded(result);
		}

		protected void onTracksLoaded(Boolean result) {
			try {
				// Cleared first, so a later onDestroy does not cancel a task that has already
				// finished.
				loadTask = null;
				if (result) {
					initList();
					progressDialog.dismiss();

				} else {
					AppState.showShortToast(context, "Unable to Connect to Server");
					progressDialog.dismiss();

				}
			} catch (Exception ex) {
			}
		}
	}
}
