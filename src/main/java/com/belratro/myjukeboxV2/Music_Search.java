/*
 * Builds a SearchMusic request URL from the typed text, the user id, the check-in location and the
 * search mode. The request runs in a background AsyncTask, and the XML reply is parsed into a map
 * of fields per "default" element. On the UI thread the results replace the contents of tracks,
 * which the TrackListAdapter shows directly. Tapping a row copies its fields into a
 * PlayConfirmation intent, and the request button sends the typed text to RequestSong.
 */
package com.belratro.myjukeboxV2;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

/**
 * Searches the checked-in jukebox's music by artist (mode 5) or track (mode 6). A result opens
 * PlayConfirmation; a song that is not found can be requested through RequestSong.
 */
public class Music_Search extends Activity {

	EditText searchBox;
	RadioButton artistMode;
	ListView listView;
	/**
	 * Shared with the adapter, which reads it live; it is only changed on the UI thread, and each
	 * change is followed by notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> tracks = new ArrayList<HashMap<String, String>>();
	TrackListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_search);
		AppState.forceOverflowMenuButton(this);
		AppState.setActionBarTitle(this, "Search", true);
		searchBox = (EditText) findViewById(R.id.txtSearch);
		artistMode = (RadioButton) findViewById(R.id.radioArtist);
		listView = (ListView) findViewById(R.id.list);
		// false hides the play count, since search results have none.
		adapter = new TrackListAdapter(this, tracks, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes tracks directly because the adapter shows that same list in
				// order.
				HashMap<String, String> track = tracks.get(position);
				Intent intent = new Intent(Music_Search.this, PlayConfirmation.class);
				intent.putExtra("artist_image", track.get("ImageUrl"));
				intent.putExtra("artist_name", track.get("ArtistName"));
				intent.putExtra("track", track.get("TrackID"));
				intent.putExtra("track_name", track.get("TrackName"));
				intent.putExtra("track_type", track.get("FileTypeName"));
				intent.putExtra("isLocal", track.get("LocalTrack"));
				// Trimming and then removing commas turns a location of " 12,5 " into "125" for
				// the path segment; Music_Search's search URL is built the same way.
				intent.putExtra("url_playsong", AppState.getBaseUrl(getApplicationContext()) + "PlayTrack/"
						+ AppState.loggedInUserId + "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/");
				intent.putExtra("artist_id", track.get("ArtistID"));
				startActivity(intent);
			}
		});
	}

	int searchMode() {
		// The numeric codes the search service takes: 5 searches by artist, 6 by track.
		return artistMode.isChecked() ? 5 : 6;
	}

	public void onSearchClick(View view) {
		AppState.hideKeyboard(this, searchBox);
		// Stripping runs before trimming, so " Hello, World! " becomes "Hello World" and text made
		// only of symbols ends up empty.
		final String text = AppState.stripNonAlphanumeric(searchBox.getText().toString()).trim();
		if (text.isEmpty()) {
			AppState.showShortToast(this, "Please enter text to search.");
			return;
		}
		// After stripping, only spaces need escaping in the path, e.g. "blue moon" in artist mode
		// ends in ".../blue%20moon/5/1".
		final String url = AppState.getBaseUrl(getApplicationContext()) + "SearchMusic/" + AppState.loggedInUserId
				+ "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/" + text.replace(" ", "%20") + "/"
				+ searchMode() + "/1";
		// Read on the UI thread and captured as a final, so the background task needs no Context.
		final String imageBaseUrl = AppState.getImagesUrl(getApplicationContext());
		new AsyncTask<Void, Void, ArrayList<HashMap<String, String>>>() {
			@Override
			protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
				try {
					HttpGet request = new HttpGet(url);
					request.setHeader("Accept", "application/xml");
					XmlParser parser = new XmlParser();
					// If the reply is not well-formed XML, parse returns null,
					// getElementsByTagName then throws, and the catch below turns that into the
					// "Unable to Connect" toast.
					NodeList rows = parser.parse(EntityUtils.toString(new TimeoutHttpClient().execute(request).getEntity()))
							.getElementsByTagName("default");
					ArrayList<HashMap<String, String>> found = new ArrayList<HashMap<String, String>>();
					for (int i = 0; i < rows.getLength(); i++) {
						Element row = (Element) rows.item(i);
						HashMap<String, String> track = new HashMap<String, String>();
						// A tag missing from a row becomes "" through getValue, so every map has
						// all six keys.
						for (String tag : new String[] { "TrackID", "TrackName", "ArtistName", "FileTypeName", "LocalTrack", "ArtistID" })
							track.put(tag, parser.getValue(row, tag));
						// The artist image is looked up by ID, e.g. ArtistID "42" gives the images
						// URL plus "42.jpg".
						track.put("ImageUrl", imageBaseUrl + track.get("ArtistID") + ".jpg");
						found.add(track);
					}
					return found;
				} catch (Exception e) {
					// Every failure, whether network, HTTP or parsing, ends in null, which
					// onPostExecute tells apart from an empty result.
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<HashMap<String, String>> found) {
				// Clearing comes first, so old results disappear even when the search fails or
				// finds nothing.
				tracks.clear();
				if (found == null)
					AppState.showShortToast(Music_Search.this, "Unable to Connect to Server");
				else if (found.isEmpty())
					AppState.showShortToast(Music_Search.this, "No music found. You can request it.");
				else
					tracks.addAll(found);
				// Without this call the ListView would keep drawing rows from the list as it was
				// before the change.
				adapter.notifyDataSetChanged();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Unlike onSearchClick, this passes the trimmed text without stripping special characters.
	 */
	public void onRequestClick(View view) {
		Intent intent = new Intent(this, RequestSong.class);
		intent.putExtra("searchmode", searchMode());
		intent.putExtra("searchtext", searchBox.getText().toString().trim());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the static header and now-playing helpers at this screen; the redirect check runs
		// before the header is drawn.
		AppState.appContext = this;
		AppState.redirectIfNotLoggedIn(this);
		AppState.refreshHomeHeader(this);
		AppState.updateNowPlayingBar();
	}
}
