/*
 * Shows two tabs over one list view: the customer's favourite jukeboxes (tab 1) and favourite
 * tracks (tab 2), both read from local tables. updateTabView runs on every resume and every tab
 * click. It picks the tab by tab1Active, restyles the list divider, and then either reloads
 * jukeboxes or builds the track URLs, reloads favouriteTracks and installs a TrackListAdapter.
 * Tapping a track in offline mode starts a TrackAvailabilityTask, which asks the server whether
 * the track is playable at the checked-in location. On success it opens PlayConfirmation with the
 * track's details and playUrl. Deleting a favourite jukebox switches to tab 1 and reloads it.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class MyFavouritesNew extends Activity {

	Context context;
	ListView favouritesList;
	View tab1Indicator;
	View tab2Indicator;

	boolean tab1Active = true;

	TrackListAdapter trackAdapter;

	public ArrayList<HashMap<String, String>> jukeboxes = null;

	public ProgressDialog progressDialog = null;

	/**
	 * Holds the most recent availability check, so the next tap can cancel it before starting
	 * another.
	 */
	TrackAvailabilityTask validationTask = null;

	/**
	 * Static, so shared by every instance of the activity. initTrackUrls sets playUrl and
	 * imageBaseUrl before tracks load, and isTrackValid rebuilds validationUrl on each check.
	 */
	static String validationUrl = "", playUrl = "", imageBaseUrl = "";
	/**
	 * Static and shared. loadTracks clears and refills it, and both the track adapter and the
	 * track click handler index into it by list position.
	 */
	static ArrayList<HashMap<String, String>> favouriteTracks = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_favourites_new);
		context = this;

		AppState.forceOverflowMenuButton(this);

		AppState.setActionBarTitle(this, "My Favourite Tracks", true);
		
		favouritesList = (ListView) findViewById(R.id.listViewFavourites);

		tab1Indicator = findViewById(R.id.tab1Selected);
		tab2Indicator = findViewById(R.id.tab2Selected);
		
		// Set here so that the first onResume, which calls updateTabView, opens the favourite
		// tracks tab even though the field starts true.
		tab1Active = false;
	}

	/**
	 * Runs isTrackValid for one track on a worker thread and reports the result on the UI thread.
	 * The track is kept in a field so onPostExecute can pass it to openPlayConfirmation.
	 */
	public class TrackAvailabilityTask extends AsyncTask<HashMap<String, String>, Void, Boolean>
	{
		HashMap<String, String> track;
		@Override
		protected Boolean doInBackground(HashMap<String, String>... tracks) {
			track = tracks[0];			
			return isTrackValid(track.get("TrackID"));
		}
		protected void onPostExecute(Boolean result) {
			try
			{
				// The dialog is closed before any toast or navigation. An exception from dismiss
				// is ignored so that the result is still reported.
				if(progressDialog != null) progressDialog.dismiss();
			}
			catch(Exception e)
			{}
			
			// A null result means isTrackValid caught an exception, true opens the confirmation
			// screen, and false means the server's first value said "false".
			if(result == null)
				AppState.showShortToast(context, "Unable to Connect to Server");
			else if(result)
				openPlayConfirmation(track);
			else
			{
				AppState.showShortToast(context, "Selected track is not available on this jukebox.");
			}			
			super.onPostExecute(result);
		}
	}


	/**
	 * Asks the server whether the track is available at the checked-in location. Commas are
	 * removed from the location, so "12,345" is sent as bid=12345. Both timeouts use
	 * AppState.requestTimeout. Any network, parse or missing-node error returns null.
	 */
	private Boolean isTrackValid(String trackId)
	{
		try
		{
			// Example: with trackId "77" and location "12,345", the path after the base URL is
			// "isTrackValid/77?bid=12345".
			validationUrl = AppState.getBaseUrl(getApplicationContext()) + "isTrackValid/" + trackId + "?bid=" + AppState.getCheckedInLocation().replace(",", "");

			XmlParser parser = new XmlParser();

			HttpGet httpGet = new HttpGet(validationUrl);

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, AppState.requestTimeout);

			HttpClient client = new DefaultHttpClient(httpParameters);
			httpGet.setHeader("Accept", "application/xml");
			httpGet.setHeader("Content-type", "application/xml");

			HttpResponse httpResponse = client.execute(httpGet);

			String xml = EntityUtils.toString(httpResponse.getEntity());
			// Each check builds its own client, and its connection manager is shut down once the
			// body has been read into a string, before parsing.
			client.getConnectionManager().shutdown();

			Document doc = parser.parse(xml);
			
			// the track counts as valid unless the first value of the result set says "false"
			if(doc.getElementsByTagName("NewDataSet").item(0).getChildNodes().item(0).getNodeValue().toLowerCase().contains("false") == false)
				return true;
		}
		catch(Exception e){return null;}
		
		// Reached only when the first value contains "false" in any letter case, because it is
		// lowercased first; for example "False" gives false here.
		return false;
	}
	

	/**
	 * Copies the track map's values into the extra keys PlayConfirmation reads. The play URL is
	 * the shared playUrl built by initTrackUrls, and isLocal comes from the LocalTrack column.
	 */
	private void openPlayConfirmation(HashMap<String, String> selectedTrack) {
		try {
			Intent intent = new Intent(MyFavouritesNew.this, PlayConfirmation.class);
			intent.putExtra("artist_image", selectedTrack.get("ImageUrl"));
			intent.putExtra("artist_name", selectedTrack.get("ArtistName"));
			intent.putExtra("track", selectedTrack.get("TrackID"));
			intent.putExtra("track_name", selectedTrack.get("TrackName"));
			intent.putExtra("track_type", selectedTrack.get("FileTypeName"));
			intent.putExtra("isLocal", selectedTrack.get("LocalTrack"));
			intent.putExtra("url_playsong", playUrl);
			intent.putExtra("artist_id", selectedTrack.get("ArtistID"));
			startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	private void updateTabView() {
		try {
			// The jukebox tab draws a one-pixel divider and the tracks tab a three-pixel one with
			// different colours, because both tabs share the same ListView.
			if (tab1Active) {
				favouritesList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, new int[] { 0x99FFFFFF, 0x99FFFFFF, 0x99FFFFFF }));
				favouritesList.setDividerHeight(1);

				showJukeboxes();
			} else {
				favouritesList.setDivider(new GradientDrawable(Orientation.RIGHT_LEFT, new int[] { 0, 0, 0 }));
				favouritesList.setDividerHeight(3);

				// Rebuilds the URLs from the current check-in each time the tracks tab is shown,
				// then reloads the tracks and replaces the adapter.
				initTrackUrls();
			}
		} catch (Exception e) {
		}
	}

	private void loadJukeboxes() {
		try {

			jukeboxes = null;
			jukeboxes = new ArrayList<HashMap<String, String>>();

			SQLiteDatabase database = NSM_home.controller.database;
			Cursor cursor = database.query("Fav_Jukeboxes", null, "UserId = ?",
					new String[] { AppState.getCustomerId() }, null, null, null);

			// An empty result leaves the list empty. Otherwise each row is copied once, and
			// columns are looked up by name.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					HashMap<String, String> jukebox = new HashMap<String, String>();
					jukebox.put("id", cursor.getString(cursor.getColumnIndex("id")));
					jukebox.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
					jukebox.put("Description", cursor.getString(cursor.getColumnIndex("Description")));
					jukebox.put("Coordinates", cursor.getString(cursor.getColumnIndex("Coordinates")));

					jukeboxes.add(jukebox);

					cursor.moveToNext();
				}
			}
			cursor.close();

		} catch (Exception e) {
		}
	}

	private void initTrackUrls() {
		// Example: a checked-in location of "12,345 " is trimmed and stripped of commas, giving
		// base + "PlayTrack/" + user id + "/12345/".
		playUrl = AppState.getBaseUrl(getApplicationContext()) + "PlayTrack/" + AppState.loggedInUserId + "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/";
		// Must be set before loadTracks, because each track's ImageUrl is built from it.
		imageBaseUrl = AppState.getImagesUrl(getApplicationContext()).toString();

		// The list is filled first so the adapter created in setupTrackList sees the loaded
		// tracks.
		loadTracks();
		setupTrackList();
	}

	public void showJukeboxes() {
		loadJukeboxes();

		FavouriteJukeboxAdapter jukeboxAdapter = new FavouriteJukeboxAdapter();
		favouritesList.setAdapter(jukeboxAdapter);
		favouritesList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> jukebox = jukeboxes.get(position);
				// Only the id is trimmed. The values reach SelectedjukeboxDetails through its
				// static fields, so they are set before the activity starts.
				SelectedjukeboxDetails.jukeboxId = jukebox.get("id").trim();
				SelectedjukeboxDetails.jukeboxName = jukebox.get("Name");
				SelectedjukeboxDetails.jukeboxDescription = jukebox.get("Description");
				SelectedjukeboxDetails.coordinates = jukebox.get("Coordinates");
				Intent jukeboxDetail = new Intent(context, SelectedjukeboxDetails.class);
				context.startActivity(jukeboxDetail);
			}
		});
	}

	public boolean loadTracks() {
		try {
			// Cleared first so that repeated resumes and tab switches don't duplicate rows in the
			// shared static list.
			favouriteTracks.clear();

			String[] id = { AppState.getCustomerId() };

			SQLiteDatabase database = NSM_home.controller.database;

			Cursor cursor = database.query("Fav_Tracks", null, "UserId = ?", id, null, null, null);

			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					try {
						HashMap<String, String> track = new HashMap<String, String>();

						// Columns are read by position: 1 TrackID, 2 TrackName, 3 ArtistID, 4
						// ArtistName, 5 FileTypeName, 6 LocalTrack. The Fav_Tracks column order
						// must match this. NoOfPlays is always blank here.
						track.put("TrackID", cursor.getString(1));
						track.put("TrackName", cursor.getString(2));
						track.put("ArtistName", cursor.getString(4));
						track.put("NoOfPlays", "");
						track.put("FileTypeName", cursor.getString(5));
						track.put("LocalTrack", cursor.getString(6));
						track.put("ArtistID", cursor.getString(3));
						// Example: an imageBaseUrl of "img/" and ArtistID "42" give "img/42.jpg".
						track.put("ImageUrl", imageBaseUrl + cursor.getString(3) + ".jpg");

						favouriteTracks.add(track);
						cursor.moveToNext();
					} catch (Exception e) {
						// A row that throws is skipped, but the cursor still advances, so the loop
						// still covers getCount rows and the later rows load.
						cursor.moveToNext();
					}
				}

			}
			cursor.close();
		} catch (Exception e) {
			// Returns false only when the query or the cursor handling outside the per-row block
			// throws. Skipped rows don't change the result.
			return false;
		}
		return true;
	}

	public void setupTrackList() {
		trackAdapter = new TrackListAdapter(this, favouriteTracks, true);
		favouritesList.setAdapter(trackAdapter);
		favouritesList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Availability is checked only when AppState.offlineMode is set. Otherwise a toast
				// asks the user to check in if no location is stored, or says the feature is
				// unavailable.
				if (AppState.offlineMode) {
					
					// Shown before the task starts. TrackAvailabilityTask.onPostExecute dismisses
					// it.
					progressDialog = ProgressDialog.show(context, "Checking track avalaibility on jukebox.", "Please Wait");
					
					checkTrackAvailability(favouriteTracks.get(position));					
				} else {
					if (AppState.getCheckedInLocation().isEmpty())
						AppState.showShortToast(context, "You need to checkin to a jukebox to use this feature.");
					else
						AppState.showShortToast(context, "This feature is not available on this jukebox.");
				}
			}
		});
	}

	public class FavouriteJukeboxAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public FavouriteJukeboxAdapter() {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return jukeboxes.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.listitem_jukebox_fav, null);

			}
			ImageView imgDeleteFav = (ImageView) view.findViewById(R.id.deleteFromFav);

			imgDeleteFav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						SQLiteDatabase database = NSM_home.controller.database;
						// The position captured at bind time picks the id, and UserId restricts
						// the delete to this customer.
						database.delete("Fav_Jukeboxes", "id = ? AND UserId = ?", new String[] {
								jukeboxes.get(position).get("id"), AppState.getCustomerId() });

						// Forces the jukebox tab so that updateTabView reloads the jukeboxes and
						// installs a fresh adapter without the deleted row.
						tab1Active = true;
						updateTabView();

					} catch (Exception e) {

					}

				}

			});

			try {
				TextView jukeName = (TextView) view.findViewById(R.id.txtJukeBoxName);
				TextView jukeLocation = (TextView) view.findViewById(R.id.txtJukeBoxLocation);

				HashMap<String, String> jukebox = jukeboxes.get(position);

				jukeName.setText(jukebox.get("Name"));
				jukeLocation.setText(jukebox.get("Description"));
			} catch (Exception e) {
			}
			return view;
		}
	}

	private void checkTrackAvailability(HashMap<String, String> selectedTrack) {
		try
		{
			if(validationTask != null)
			{
				// With cancel(true), the earlier task gets onCancelled instead of onPostExecute,
				// so only the latest tap can open a confirmation or show a toast.
				validationTask.cancel(true);
			}
			
			validationTask = new TrackAvailabilityTask();
			// THREAD_POOL_EXECUTOR runs the check alongside other AsyncTasks instead of queuing it
			// behind them on the default serial executor.
			validationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedTrack);
			
		}
		catch(Exception ex)
		{			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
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
		AppState.refreshHomeHeader(this);
		AppState.redirectIfNotLoggedIn(this);
		// Reloads the active tab on every resume, so favourites or a check-in changed on another
		// screen show up when the user returns here.
		updateTabView();
	}

	/**
	 * Marks tab 1's indicator, hides tab 2's, and reloads the list as favourite jukeboxes;
	 * tab2Click mirrors this for tracks.
	 */
	public void tab1Click(View v) {
		tab1Indicator.setVisibility(View.VISIBLE);
		tab2Indicator.setVisibility(View.INVISIBLE);

		tab1Active = true;
		updateTabView();
	}

	public void tab2Click(View v) {
		tab1Indicator.setVisibility(View.INVISIBLE);
		tab2Indicator.setVisibility(View.VISIBLE);

		tab1Active = false;
		updateTabView();
	}
}
