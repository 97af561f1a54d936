/*
 * Main menu shown after check-in, with buttons that open credit transfer, music browsing and the
 * location map. onResume refreshes shared state and the header, then sends the user back to the
 * map screen when no location is checked in. The back key uses two presses within 500 ms to exit
 * the app.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public class MainMenu extends Activity {

	int pressCount = 0;
	private Handler handler = new Handler();
	/**
	 * Runs 500 ms after the first back press and resets the count, so a slower second press only
	 * repeats the warning.
	 */
	private final Runnable resetPressCount = new Runnable(){
		public void run(){
			pressCount =0;
				
		}
	};
	public void onAddCreditsClick(View v) {
		Intent goToaddCredits = new Intent(MainMenu.this, TransfercreditNew.class);
		startActivity(goToaddCredits);
	}

	public void onBrowseMusicClick(View v) {

		Intent goToBrowseMusic = new Intent(MainMenu.this, BrowseMusic.class);
		startActivity(goToBrowseMusic);
	}

	public void onChangeLocationClick(View v) {
		Intent goToChangeLocation = new Intent(MainMenu.this, MapViewV2.class);
		startActivity(goToChangeLocation);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		AppState.forceOverflowMenuButton(MainMenu.this);
		AppState.setActionBarTitle(MainMenu.this, "Main Menu",false);
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0){
			// A second press within the window clears the checked-in location, starts home with
			// exit "true" and ends the process.
			if(pressCount>=1){
				MainMenu.this.finish();
				AppState.setCheckedInLocation(null);
				Intent goToHome = new Intent(MainMenu.this,
						NSM_home.class);
				goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				goToHome.putExtra("exit", "true");
				startActivity(goToHome);
				System.exit(0);
			}else 
				{
				handler.postDelayed(resetPressCount, 500); //causes the pressCount to reset to 0 after 500 milliseconds.
				pressCount++;
				AppState.showShortToast(MainMenu.this, "Click Twice to Close.");
			}
		  return true; //block event
		}
		
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), MainMenu.this);
	}

	@Override
	protected void onResume() {
		// super.onResume runs first here; the login redirect, now-playing bar and header refresh
		// then run before the location check.
		super.onResume();
		AppState.appContext = this;
		
		
		AppState.redirectIfNotLoggedIn(MainMenu.this);
		AppState.updateNowPlayingBar();
		AppState.refreshHomeHeader(MainMenu.this);
		try
		{
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent goToMapView = new Intent(MainMenu.this,
						MapViewV2.class);
				goToMapView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// setFlags replaces the CLEAR_TOP just added, leaving NEW_TASK and CLEAR_TASK,
				// which clear the task before the map screen opens.
				goToMapView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(goToMapView);
			}
			

		}catch(Exception ex){}

	}

}
