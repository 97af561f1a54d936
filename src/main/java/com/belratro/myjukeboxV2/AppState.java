/*
 * Keeps the app's session in static fields that the screens read and write: customer id, credits
 * and check-in set at sign-in, the activity in front in appContext, and the now-playing title.
 * Every server URL is built from one base URL kept in the "baseUrl" preferences file, so changing
 * that one value moves the api, images and host URLs together. The view helpers draw the shared
 * header and now-playing bar of whichever activity appContext holds, and they route the shared
 * options menu items.
 */
package com.belratro.myjukeboxV2;

import java.lang.reflect.Field;
import java.util.ArrayList;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * App-wide session state and the helpers the screens share: the signed-in customer, the
 * checked-in jukebox, the server URLs derived from the base URL that SecretActivity stores, and
 * the header, now-playing bar and options menu common to the screens.
 */
public class AppState {

	public enum TrackListCategory {
		GetChartsTrackList, GetFeaturedTrackList, GetNetworkHitsTrackList, GetNewReleasesTrackList, GetTopHereTrackList
	}

	/**
	 * Returned by getStoredBaseUrl when no base URL has been saved; AccountJobsTest expects that
	 * saving an empty URL stores this value again.
	 */
	static final String defaultBaseUrl = "http://www.service-host.example/";
	/**
	 * Inserted between the base URL and "api/" or "images/", so both URL builders below change
	 * when this changes.
	 */
	public static String webServicePath = "NsmMobileWs/";
	public static String logTag = "NSM";

	// Timeouts in milliseconds.
	public static int connectTimeout = 15000;
	public static int readTimeout = 30000;
	public static int httpClientTimeout = 15000;
	public static int requestTimeout = 10000;

	// Credit costs: track play and play next, video play and play next.
	public static int trackPlayCost = 1;
	public static int trackPlayNextCost = 2;
	public static int videoPlayCost = 2;
	public static int videoPlayNextCost = 3;

	// Screen height in pixels, stored by NSM_home.
	public static int screenHeight = 0;

	/**
	 * Set by initialize and by screens in onResume, as Music_Search does; updateCreditsDisplay and
	 * updateNowPlayingBar draw into this activity and do nothing while it is null.
	 */
	public static Activity appContext;
	/**
	 * Music_Search puts this value in its request URLs, while redirectIfNotLoggedIn tests
	 * customerId instead, so sign-in has to set both.
	 */
	public static String loggedInUserId = "";
	public static String checkInName = "";
	public static String nowPlayingTrack = "";
	public static String userName = "";
	public static String cachedText = "";
	public static int signalRVersion = 1000;
	public static boolean offlineMode = false;
	public static ArrayList<EditText> editTexts;

	/**
	 * Kept as text because it is shown as-is in the header; AccountJobsTest expects "0" after the
	 * start screen resets the session.
	 */
	static String credits = "0";
	static String customerId = "";
	static String checkedInLocation = "";
	static String extraInfo = "";
	static String accountId = "";

	public static void initialize(Activity activity) {
		appContext = activity;
	}

	public static String getCredits() { return credits; }
	public static void setCredits(String value) { credits = value; }
	public static String getCustomerId() { return customerId; }
	public static void setCustomerId(String value) { customerId = value; }
	public static String getCheckedInLocation() { return checkedInLocation; }
	public static void setCheckedInLocation(String value) { checkedInLocation = value; }
	public static String getCheckInName() { return checkInName; }
	public static void setCheckInName(String value) { checkInName = value; }
	public static void setExtraInfo(String value) { extraInfo = value; }
	public static String getAccountId() { return accountId; }
	public static void setAccountId(String value) { accountId = value; }

	// PayPal settings handed to the payment stand-in.
	public static String getApiKey() { return ""; }
	public static String getCurrencyCode() { return "USD"; }
	public static String getCurrencySymbol() { return "$"; }

	/** The base URL SecretActivity stored, always ending in "/". */
	public static String getStoredBaseUrl(Context context) {
		// Reads key "baseUrl" from the private preferences file of the same name, which
		// AccountJobsTest also writes; the default applies only when the key is absent.
		String url = context.getSharedPreferences("baseUrl", Context.MODE_PRIVATE)
				.getString("baseUrl", defaultBaseUrl);
		return url.endsWith("/") ? url : url + "/";
	}

	public static String getBaseUrlPlain(Context context) {
		return getStoredBaseUrl(context);
	}

	public static String getBaseUrl(Context context) {
		return getStoredBaseUrl(context) + webServicePath + "api/";
	}

	public static String getImagesUrl(Context context) {
		return getStoredBaseUrl(context) + webServicePath + "images/";
	}

	public static String getServerHost(Context context) {
		String url = getStoredBaseUrl(context);
		return url.substring(0, url.length() - 1);
	}

	public static void showShortToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void hideKeyboard(Context context, View view) {
		// The view only supplies a window token, so it can be any view attached to the window that
		// holds the keyboard.
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void setActionBarTitle(Activity activity, String title, boolean homeAsUp) {
		ActionBar actionBar = activity.getActionBar();
		// Screens without an action bar get a null here and are left unchanged.
		if (actionBar != null) {
			actionBar.setTitle(title);
			actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
		}
	}

	/** Shows the overflow button in the action bar even on devices with a menu key. */
	public static void forceOverflowMenuButton(Activity activity) {
		// Clears the private menu-key flag through reflection. Any failure here, such as the field
		// not existing, is ignored and leaves the setting as it was.
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			menuKeyField.setAccessible(true);
			menuKeyField.setBoolean(config, false);
		} catch (Exception e) {
		}
	}

	public static boolean isHomeIntercepted(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_HOME;
	}

	/** Sends the user to Login when no customer is signed in, except from the sign-in screens. */
	public static void redirectIfNotLoggedIn(Activity activity) {
		// An empty customerId means nobody is signed in; the four sign-in screens are exempt so
		// that they can be shown without a session.
		if (!customerId.isEmpty() || activity instanceof Login || activity instanceof Signup
				|| activity instanceof ForgotPassword || activity instanceof EmailVerifyMessage)
			return;
		Intent intent = new Intent(activity, Login.class);
		// CLEAR_TOP reuses a Login already on the back stack and closes the screens above it;
		// finish also removes the current screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/** Shows the credits and the checked-in jukebox in the screen's header. */
	public static void refreshHomeHeader(Context context) {
		// The context must be an Activity or the cast throws; missing header views are skipped, so
		// screens without a header are unaffected.
		Activity activity = (Activity) context;
		TextView creditsView = (TextView) activity.findViewById(R.id.txtHeaderCredits);
		TextView locationView = (TextView) activity.findViewById(R.id.txtHeaderLocation);
		if (creditsView != null)
			creditsView.setText("Credits: " + credits);
		if (locationView != null)
			locationView.setText(checkInName.isEmpty() ? "" : "Checked in at: " + checkInName);
	}

	public static void updateCreditsDisplay() {
		if (appContext != null)
			refreshHomeHeader(appContext);
	}

	/** Shows the now-playing title in the current screen's scrolling bar. */
	public static void updateNowPlayingBar() {
		if (appContext == null)
			return;
		TextView bar = (TextView) appContext.findViewById(R.id.txtNowPlaying);
		if (bar != null) {
			bar.setText(nowPlayingTrack.isEmpty() ? "" : "Now playing: " + nowPlayingTrack);
			// A marquee TextView only scrolls while it is selected, so without this a long title
			// would stay cut off.
			bar.setSelected(true);
		}
	}

	/** Handles the items of R.menu.menu and the action bar's home-as-up. */
	public static boolean handleMenuSelection(int itemId, Activity activity) {
		// Returns true when the item was handled and false otherwise, which callers return from
		// onOptionsItemSelected so unhandled items fall through.
		if (itemId == android.R.id.home) {
			activity.finish();
		} else if (itemId == R.id.faq) {
			activity.startActivity(new Intent(activity, FAQ.class));
		} else if (itemId == R.id.favourites) {
			activity.startActivity(new Intent(activity, MyFavouritesNew.class));
		} else if (itemId == R.id.Exit) {
			Intent goToHome = new Intent(activity, NSM_home.class);
			goToHome.putExtra("exit", "0");
			// NEW_TASK with CLEAR_TASK empties the back stack, so NSM_home becomes the only
			// screen, and it receives the "exit" extra.
			goToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(goToHome);
			activity.finish();
		} else {
			return false;
		}
		return true;
	}

	public static String stripNonAlphanumeric(String text) {
		// Keeps only ASCII letters, digits and spaces, e.g. "AC/DC!" becomes "ACDC" and "Hello,
		// World" becomes "Hello World".
		return text.replaceAll("[^A-Za-z0-9 ]", "");
	}

	public static String unescapeHtml(String text) {
		// Turns HTML entities and tags into plain text, e.g. "Rock &amp; Roll" becomes "Rock &
		// Roll".
		return Html.fromHtml(text).toString();
	}
}
