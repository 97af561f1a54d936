/*
 * Menu screen that lists track sources and routes a tap to the matching screen according to the
 * tapped row's displayed text. onCreate builds eight rows: "Network Hits", "Top Here", then the
 * six entries of categories in order, all using the same icon. It binds them with a SimpleAdapter
 * and fills the credit and check-in header. The five server lists open TrackList with a category
 * extra, but only when the check-in location is non-null. The map row opens MapViewV2, "My Tracks"
 * opens MyTracks, and any other text opens ArtistBrowser. onResume refreshes the header and
 * redirects to the map when the location is empty.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TrackListType extends Activity {

	ListView listView;
	SharedPreferences prefs;
	ArrayList<String> items = new ArrayList<String>();
	int selectedIndex = 0;

	/**
	 * Row labels double as dispatch keys in the click handler, so renaming a label needs the
	 * matching string changed there too.
	 */
	String[] categories = new String[] { "Featured", "New Releases","Charts", "Jukebox near by location",
			"My Tracks", "Artist Browser" };
	/**
	 * Holds a single entry, which every row uses as its icon.
	 */
	int[] flagIcons = new int[] { R.drawable.flat };

	TextView amountText = null;
	TextView infoText = null;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		setContentView(R.layout.track_list_type);
		AppState.forceOverflowMenuButton(this);

		infoText = (TextView) findViewById(R.id.Info2);
		amountText = (TextView) findViewById(R.id.amount);

		LinearLayout amtBox = (LinearLayout) findViewById(R.id.amtbox);

		final ListView listMain = (ListView) findViewById(R.id.listMain);
		listView = listMain;

		prefs = getApplicationContext().getSharedPreferences("SavedUser", Context.MODE_PRIVATE);

		/**************** Create Custom Adapter *********/
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		HashMap<String, String> networkHitsRow = new HashMap<String, String>();
		networkHitsRow.put("txt", "Network Hits");
		networkHitsRow.put("flag", Integer.toString(flagIcons[0]));
		list.add(networkHitsRow);

		HashMap<String, String> topHereRow = new HashMap<String, String>();
		topHereRow.put("txt", "Top Here");
		topHereRow.put("flag", Integer.toString(flagIcons[0]));
		list.add(topHereRow);

		amtBox.setVisibility(View.VISIBLE);
		amountText.setText(String.valueOf(AppState.getCredits()));
		infoText.setText("Checked in at: " + AppState.getCheckInName());

		for (int i = 0; i < categories.length; i++) {
			HashMap<String, String> categoryRow = new HashMap<String, String>();
			categoryRow.put("txt", categories[i]);
			categoryRow.put("flag", Integer.toString(flagIcons[0]));
			list.add(categoryRow);

		}

		// Only the first two keys pair with view ids: "flag" binds to R.id.logo and "txt" to
		// R.id.txt. "flag" holds the drawable id as a decimal string, which SimpleAdapter loads as
		// an image resource.
		listMain
				.setAdapter(new SimpleAdapter(this.getBaseContext(), list,
						R.layout.mainlistitem, new String[] { "flag", "txt",
								"cur" }, new int[] { R.id.logo, R.id.txt }));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				try {
					
					// Assumes the mainlistitem root view is a RelativeLayout. Any exception in
					// this handler is swallowed, so the tap then does nothing.
					RelativeLayout viewClick = (RelativeLayout) view;
					TextView displayText = (TextView) viewClick
							.findViewById(R.id.txt);
					String trackListKey = displayText.getText().toString();

					if (trackListKey.equals("Login/Sign up")) {
						Intent intent = new Intent(TrackListType.this,
								Login.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						TrackListType.this.startActivity(intent);

					} else if (trackListKey
							.equals("Jukebox near by location")) {
						Intent intent = new Intent(TrackListType.this,
								MapViewV2.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						TrackListType.this.startActivity(intent);
					} else {

						if (trackListKey.equals("Top Here")) {

							// Checks for null only: an empty location passes here and still opens
							// TrackList.
							if (AppState.getCheckedInLocation() != null) {

								Intent intent = new Intent(TrackListType.this,
										TrackList.class);
								intent.putExtra("category",
										AppState.TrackListCategory.GetTopHereTrackList
												.toString());
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {

								AppState.showShortToast(getApplicationContext(),
										"Please Checkin To JukeBox");
							}

						} else if (trackListKey.equals("Charts")) {

							if (AppState.getCheckedInLocation() != null) {

								Intent intent = new Intent(TrackListType.this,
										TrackList.class);
								intent.putExtra("category",
										AppState.TrackListCategory.GetChartsTrackList
												.toString());
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {
								AppState.showShortToast(getApplicationContext(),
										"Please Checkin To JukeBox");

							}

						} else if (trackListKey.equals("New Releases")) {

							if (AppState.getCheckedInLocation() != null) {

								Intent intent = new Intent(TrackListType.this,
										TrackList.class);
								intent.putExtra("category",
										AppState.TrackListCategory.GetNewReleasesTrackList
												.toString());

								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {
								AppState.showShortToast(getApplicationContext(),
										"Please Checkin To JukeBox");

							}

						} else if (trackListKey.equals("Featured")) {

							if (AppState.getCheckedInLocation() != null) {

								Intent intent = new Intent(TrackListType.this,
										TrackList.class);
								intent.putExtra("category",
										AppState.TrackListCategory.GetFeaturedTrackList
												.toString());
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {
								AppState.showShortToast(getApplicationContext(),
										"Please Checkin To JukeBox");

							}

						}
						else if (trackListKey.equals("Network Hits")) {

							if (AppState.getCheckedInLocation() != null) {

								Intent intent = new Intent(TrackListType.this,
										TrackList.class);
								intent.putExtra("category",
										AppState.TrackListCategory.GetNetworkHitsTrackList
												.toString());
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {
								AppState.showShortToast(getApplicationContext(),
										"Please Checkin To JukeBox");

							}

						} else {

							if (trackListKey.equals("My Tracks")) {

								Intent intent = new Intent(TrackListType.this,
										MyTracks.class);

								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);
							} else {

								// "Artist Browser", and any text not matched above, ends up here.
								Intent intent = new Intent(TrackListType.this,
										ArtistBrowser.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								TrackListType.this.startActivity(intent);

							}
						}
					}

				} catch (Exception ex) {

				}
				

			}
		});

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
		// The credits and check-in name are refreshed on every resume, not only in onCreate.
		amountText.setText(String.valueOf(AppState.getCredits()));
		infoText.setText("Checked in at: " + AppState.getCheckInName());

		super.onResume();
		
		// The login redirect runs before the check-in check below.
		AppState.redirectIfNotLoggedIn(this);
		
		try{
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent intent = new Intent(this, MapViewV2.class);
					
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				                      
				// setFlags replaces the CLEAR_TOP flag set just above, so the map opens with only
				// NEW_TASK and CLEAR_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				               
				startActivity(intent);
			}
		}
		catch(Exception ex) {}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onStop() {

		super.onStop();
	}
}
