/*
 * Music menu screen where each click handler opens one destination activity; the four TrackList
 * entries differ only in the "category" extra taken from AppState.TrackListCategory. The
 * favourites and history section is visible only in AppState.offlineMode, checked at creation and
 * again on every resume. onResume also redirects away when the user is not logged in or not
 * checked in.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class BrowseMusic extends Activity {

	View favAndHistoryLayout;

	public void onBrowseArtistsClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, ArtistBrowser.class);
		// NO_ANIMATION opens the next screen without a transition.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void onChartsClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, TrackList.class);
		intent.putExtra("category", AppState.TrackListCategory.GetChartsTrackList.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_music);

		AppState.forceOverflowMenuButton(BrowseMusic.this);

		AppState.setActionBarTitle(BrowseMusic.this, "Browse Music", true);

		// Its visibility is set from AppState.offlineMode here and again in onResume.
		favAndHistoryLayout = findViewById(R.id.layoutFavAndHistory);

		if (AppState.offlineMode) {
			favAndHistoryLayout.setVisibility(View.VISIBLE);
		} else {
			favAndHistoryLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that AppState.isHomeIntercepted accepts are consumed here and never reach the
		// default handling.
		if (AppState.isHomeIntercepted(keyCode)) return true;
		return super.onKeyDown(keyCode, event);
	}

	public void onMyFavouritetracksClick(View view) {
		// A failure to start the screen is swallowed, leaving the user on this menu.
		try {
			Intent intent = new Intent(BrowseMusic.this, FavouriteTracks.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} catch (Exception ex) {

		}
	}

	public void onNetworkHitsClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, TrackList.class);
		intent.putExtra("category", AppState.TrackListCategory.GetNetworkHitsTrackList.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void onNewReleasesClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, TrackList.class);
		intent.putExtra("category", AppState.TrackListCategory.GetNewReleasesTrackList.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return AppState.handleMenuSelection(item.getItemId(), BrowseMusic.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen as AppState.appContext before the login redirect and header
		// refresh use it.
		AppState.appContext = BrowseMusic.this;

		AppState.redirectIfNotLoggedIn(BrowseMusic.this);

		AppState.updateNowPlayingBar();

		AppState.refreshHomeHeader(BrowseMusic.this);

		// Checked again on each resume, so a change to offlineMode made while another screen was
		// open shows on return.
		if (AppState.offlineMode) {
			favAndHistoryLayout.setVisibility(View.VISIBLE);
		} else {
			favAndHistoryLayout.setVisibility(View.GONE);
		}

		// Check if app already checked into one of the predefined POIs or not
		try {
			// With no checked-in location, MapViewV2 opens in a fresh task; setFlags replaces the
			// CLEAR_TOP added just before.
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent intent = new Intent(BrowseMusic.this, MapViewV2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		} catch (Exception ex) {

		}
	}

	public void onSearchClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, Music_Search.class);
		// Passes the literal "Search" rather than a TrackListCategory value, and uses no
		// NO_ANIMATION flag.
		intent.putExtra("category", "Search");
		startActivity(intent);
	}

	public void onTopHereClick(View view) {
		Intent intent = new Intent(BrowseMusic.this, TrackList.class);
		intent.putExtra("category", AppState.TrackListCategory.GetTopHereTrackList.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public void onTrackHistoryClick(View view) {
		try {
			Intent intent = new Intent(BrowseMusic.this, TrackHistory.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
		} catch (Exception ex) {

		}
	}
}
