/*
 * Splash activity that resets the shared AppState session, derives a device-based user id and, on
 * each normal resume, opens the shared database, schedules three repeating sync broadcasts and
 * starts a background version check. The check's result picks the next step. A server version
 * above the installed version code shows a blocking update dialog. An installed older package
 * shows a removal dialog. Otherwise, including any network or parse failure, the activity opens
 * Login and finishes. The static controller opened here is the database handle that the payment
 * sync receiver reads and writes.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class NSM_home extends Activity {

	/**
	 * Filled from the SavedUser preferences by openLogin, with "" when a key is absent.
	 */
	String userId = "";
	String password = "";
	SharedPreferences userPrefs;
	Context activity = null;
	/**
	 * Static so the broadcast receivers can reach the open database; it is replaced with a fresh,
	 * opened holder on each normal resume and on the exception dialog's Ok.
	 */
	public static DatabaseHolder controller;

	/**
	 * Non-null only while a version check runs; onPostExecute clears it.
	 */
	UpdateCheckTask updateTask = null;
	/**
	 * Outcome of the latest version check; only NewAvailable changes what onResume does.
	 */
	UpdateState updateState = UpdateState.NotChecked;

	public ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);

        activity = NSM_home.this;

		// Version
		TextView lblVersion = (TextView) findViewById(R.id.txtVersion);
		String versionName = "VERSION: ";
		try {
			// Falls back to the bare "VERSION: " label if the package lookup fails.
			versionName = ("VERSION: "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		lblVersion.setText(versionName);
		storeScreenHeight();

		// reset all data
		AppState.loggedInUserId = "";
		// Clears the session held in the static AppState, so a restart of this screen begins
		// logged out with zero credits.
		AppState.setCredits("0");
		AppState.setCheckedInLocation("");
		AppState.setCheckInName("");
        AppState.setExtraInfo("");
        AppState.setAccountId("");
        AppState.setCustomerId("");
		AppState.signalRVersion = 1000;
		// Runs after the reset above has cleared loggedInUserId, so the id derived here is the one
		// in use; if every source fails it stays "".
		initDeviceId(this);
	}

	/**
	 * Stores the display height in pixels in AppState.screenHeight. Any failure leaves the previous
	 * value.
	 */
	public void storeScreenHeight() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			AppState.screenHeight = metrics.heightPixels;
		}catch (Exception e){

		}
	}

    @Override
	protected void onResume() {
		super.onResume();
		// The exit extra closes this screen, except when the task was relaunched from recents,
		// where the old intent still carries the extra; the mask test gives 0 exactly when
		// FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is absent.
		if (getIntent().hasExtra("exit")
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) <= 0) {
			finish();
			TrackListAdapter.initialized = true;
		} else {
			// An exception text passed in the intent is shown first, and the normal startup then
			// runs from the dialog's Ok.
			if(getIntent().hasExtra("exception")){
				showExceptionDialog(getIntent().getExtras().getString("exception"));
			}else{
				controller = null;
				controller = new DatabaseHolder(this);
				controller.open();
				// Rescheduling on every resume still leaves one alarm per receiver, because
				// registering an alarm with an equal PendingIntent replaces the earlier one.
				scheduleSyncAlarms();
				// While the update dialog is up, a new check would stack a second one over it.
				if (updateState != UpdateState.NewAvailable)
					startLoading();
			}
		}
	}

	/**
	 * Shows the text with an Ok that repeats onResume's normal path; any failure building or
	 * showing the dialog is swallowed, leaving the splash with no check running.
	 */
	public void showExceptionDialog(String exception) {
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exception: ");
			builder.setMessage(exception)
					.setCancelable(true)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
                            controller = null;
                            controller = new DatabaseHolder(NSM_home.this);
                            controller.open();
                            scheduleSyncAlarms();
							startLoading();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception e){

		}
	}

	/**
	 * All three broadcasts use request code 0, but each intent names a different receiver class,
	 * so their PendingIntents stay distinct and don't overwrite each other. Each starts at 10000
	 * ms of elapsed realtime and wakes the device. Playback and payment syncing repeat about every
	 * 120000 ms (2 minutes) and now-playing about every 20000 ms; inexact repeating lets the
	 * system shift and batch deliveries.
	 */
	public void scheduleSyncAlarms(){
		Intent playTrackSyncReceiver = new Intent(this, PlayTrackSyncReceiver.class);
		PendingIntent recurringPlayTrackSyncing = PendingIntent.getBroadcast(this, 0, playTrackSyncReceiver, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(getApplicationContext().ALARM_SERVICE);
		alarmManager.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				10000, 120000, recurringPlayTrackSyncing);

		// Paypal payment syncing
		Intent paypalSyncReceiver = new Intent(this, PaypalSyncReceiver.class);
		PendingIntent recurringPaypalBackgroundSyncing = PendingIntent.getBroadcast(this, 0, paypalSyncReceiver, 0);
		AlarmManager paymentSyncAlarmManager = (AlarmManager)getSystemService(getApplicationContext().ALARM_SERVICE);
		paymentSyncAlarmManager.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				10000, 120000, recurringPaypalBackgroundSyncing);

		// now playing syncing
		Intent nowPlayingBackgroundSyncReceiver = new Intent(this, NowPlayingSyncing.class);
		PendingIntent recurringNowPlayingBackgroundSyncing = PendingIntent.getBroadcast(this, 0, nowPlayingBackgroundSyncReceiver, 0);
		AlarmManager npsAlarm = (AlarmManager)getSystemService(getApplicationContext().ALARM_SERVICE);
		npsAlarm.setInexactRepeating(
				AlarmManager.ELAPSED_REALTIME_WAKEUP,
				10000, 20000, recurringNowPlayingBackgroundSyncing);
	}

	/**
	 * Starts the version check on the thread pool, plus a progress animation that runs
	 * independently of it, so the bar's state says nothing about whether the check has finished.
	 */
	private void startLoading() {
		try{
			updateTask = new UpdateCheckTask();
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
					, (Void) null);

		}catch (Exception e){

		}

		final ProgressBar progress = (ProgressBar) findViewById(R.id.progressBar);
		progress.setProgress(0);
		Thread thread = new Thread() {
			@Override
			public void run() {
			}
		};
		thread.start();
		// Ticks every 50 ms for 5000 ms, about 100 ticks of +2 each; setProgress clamps at the
		// bar's max, so if the layout keeps the default max of 100 the bar reads full after about
		// 2.5 s.
		final CountDownTimer timer = new CountDownTimer(5000, 50) {
			@Override
			public void onTick(long millisUntilFinished) {
				progress.setProgress(progress.getProgress() + 2);
			}
			@Override
			public void onFinish() {
			}
		};

		timer.start();
	}

	/**
	 * Loads saved credentials into the fields, then opens Login above a cleared stack and finishes
	 * this activity; any failure is swallowed and leaves the splash showing.
	 */
	private void openLogin() {
		try {
			userPrefs = getApplicationContext().getSharedPreferences("SavedUser",
					Context.MODE_PRIVATE);
			userId = userPrefs.getString("UserId", "");
			password = userPrefs.getString("Password", "");
			if ((!userId.isEmpty()) && (!password.isEmpty())) {
				Intent intent = new Intent(getApplicationContext(), Login.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        finish();
			} else {
				Intent intent = new Intent(getApplicationContext(), Login.class);
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        startActivity(intent);
		        finish();
			}
		} catch (Exception e) {
		}
	}

	// Checks whether the old app is still installed
	private boolean isOldAppInstalled() {
		boolean isInstalled = false;
		PackageManager pm = getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which leaves
			// isInstalled false.
			pm.getPackageInfo("com.belratro.myjukebox",
					PackageManager.GET_ACTIVITIES);
			isInstalled = true;
		} catch (NameNotFoundException e) {
		}
		return isInstalled;
	}

	// Asks the user to remove the old app; Ok opens its store page
	private void showOldAppRemovalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Tidying up");
		builder.setMessage(
						"Looks like the no longer supported version of this app is still installed on your device. Would you like to remove it?")
				.setCancelable(false)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								openLogin();
							}
						})
				.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							// Only gives the dialog a positive button; the click handling is
							// replaced after show() below.
							public void onClick(DialogInterface dialog, int id) {
						}
				});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(false);
		alert.setCancelable(false);
		alert.show();
		// open the play store.
		Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		// Setting the button's own listener after show() replaces the dialog's handler, so Ok
		// opens the store but leaves the dialog up; getButton returns null before show().
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openPlayStore(true);
			}
		});
	}

	// Checks for updates in the background
	class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {

		/**
		 * Runs off the main thread because fetchServerVersion blocks on the network for up to the
		 * timeouts set there.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			return fetchServerVersion();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Cleared first so the task slot is free whichever branch follows.
			updateTask = null;
			if (result == -1) {
				updateState = UpdateState.ErrorWhileChecking;

				// We are not showing any network error
				// if Network issue, just continue to Login
				openLogin();
				
			} else if (result > getVersionCode()) {
				// Example: a server value of 12 with an installed version code of 11 shows the
				// blocking update dialog, while an equal or lower server value goes on to the
				// old-app check.
				updateState = UpdateState.NewAvailable;
				showUpdateOrRetryDialog(true);
			} else if (isOldAppInstalled()) {
				// points users that have the old version installed to remove it
				// before continuing...
				showOldAppRemovalDialog();
			} else {
				// all good
				updateState = UpdateState.AlreadyLatest;
				openLogin();
			}
		}
	}

	enum UpdateState {
		NewAvailable, AlreadyLatest, NotChecked, ErrorWhileChecking
	}

	// Called from UpdateTask
	private void showUpdateOrRetryDialog(boolean isUpdateNeeded) {
		// true builds the update prompt, whose Ok opens this app's store page and keeps the dialog
		// up; false builds a retry prompt, whose Ok reruns startLoading. In both, Cancel finishes
		// the activity, and neither back nor an outside touch dismisses the dialog.
		try {
			if (isUpdateNeeded) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Attention.");
				builder.setMessage(
								"You need to update to latest version to use this app. Update?")
						.setCancelable(false)
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										finish();
									}
								})
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {}
								});

				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);

				alert.show();

				// open the play store.
				Button btn = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				// Same button override as in showOldAppRemovalDialog: the dialog stays up after
				// Ok, so the user can't continue without updating.
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openPlayStore(false);
					}
				});
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Attention.");
				builder.setMessage("Unable to connect to server. Retry?")
						.setCancelable(false)
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										finish();
									}
								})
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										startLoading();
									}
								});

				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(false);
				alert.setCancelable(false);
				alert.show();
			}
		} catch (Exception e) {

		}
	}

	// Called from UpdateTask
	private Integer fetchServerVersion() {
		// Returns -1 for any failure, including timeouts, a missing element or non-numeric text;
		// onPostExecute treats -1 as a network error and goes straight to Login.
		try {
			String url = AppState.getBaseUrl(getApplicationContext())
					+ "GetVersion/android";
			XmlParser xmlParser = new XmlParser();
			HttpGet getMethod = new HttpGet(url);
			DefaultHttpClient httpClient = new DefaultHttpClient();

			HttpParams params = new BasicHttpParams();
			// Both limits are 5000 ms: one for opening the connection, one for the longest wait
			// between incoming data.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
			int timeoutSocket = 5000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			httpClient.setParams(params);

			getMethod.setHeader("Accept", "application/xml");
			getMethod.setHeader("Content-type", "application/xml");
			HttpResponse getResponse = httpClient.execute(getMethod);
			String XML = EntityUtils.toString(getResponse.getEntity());
			Document doc = xmlParser.parse(XML);
			// Takes the text of the first <string> element; for example, a body of
			// <string>12</string> yields 12.
			String versionText = doc.getElementsByTagName("string").item(0)
					.getChildNodes().item(0).getNodeValue();
			return Integer.parseInt(versionText);
		} catch (Exception ex) {
			return -1;
		}
	}

	private void openPlayStore(boolean openRemoveOldAppPage) {
		try {
			String packageName = getPackageName();

			// true shows the old package's page for the removal dialog; false shows this app's
			// page for updating.
			if (openRemoveOldAppPage) {
				packageName = "com.belratro.myjukebox";
			}
			try {
				// The market: URI needs a store app to handle it; without one,
				// ActivityNotFoundException falls through to the web page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ packageName)));
			}
		} catch (Exception ex) {

		}
	}

	public int getVersionCode() {
		// Defaults to 1 when this package can't be looked up, so any server version above 1 then
		// counts as an update.
		int appVersionCode = 1;
		try {
			appVersionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;

		} catch (NameNotFoundException e) {

		}

		return appVersionCode;
	}

	/**
	 * false when the service can't be reached or is in any state other than enabled, including
	 * while it is still enabling.
	 */
	private boolean isWifiEnabled() {
		boolean isWifiEnabled = false;
		try {
			WifiManager wifiMgr = (WifiManager) getBaseContext()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);

			if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				isWifiEnabled = true;
			} else {
				isWifiEnabled = false;
			}
		} catch (Exception ex) {

		}
		return isWifiEnabled;
	}

	private void enableWifi() {
		try {
			WifiManager wifiMgr = (WifiManager) getBaseContext()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			// Any failure is swallowed, and resolveDeviceId reads the connection info either way.
			wifiMgr.setWifiEnabled(true);
		} catch (Exception ex) {

		}
	}

	public String getTelephonyDeviceId(Context context){
		String id = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager)context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Returns "" when there is no device id or when the call throws.
			id = telephonyManager.getDeviceId() == null? "" : telephonyManager.getDeviceId();
		}catch (Exception e){}
		return id;
	}

	/**
	 * Tries the sources in order and stops at the first usable one: the telephony device id, then
	 * Build.SERIAL unless it is empty, zero or "unknown", then resolveDeviceId. The first two
	 * sources are hashed through toUuid, so the stored id is a UUID string rather than the raw
	 * value.
	 */
	public void initDeviceId(Context context){
		try{
			String telephonyId = getTelephonyDeviceId(context);
			if(!telephonyId.isEmpty() && !telephonyId.equalsIgnoreCase("unknown")){
				AppState.loggedInUserId = toUuid(telephonyId).toString();
			}else {
				if (Build.SERIAL.isEmpty()) {
					resolveDeviceId(context);
				} else {
					if (isSerialZero() || Build.SERIAL.equalsIgnoreCase("unknown")){
						resolveDeviceId(context);
					} else {
						AppState.loggedInUserId = toUuid(Build.SERIAL).toString();
					}
				}
			}
		}catch (Exception e){}
	}

	public boolean isSerialZero(){
		boolean serialZero = false;
		try{
			// Only numeric serials can count as zero: "0000" parses to 0 and returns true, while a
			// non-numeric or too-long serial throws and returns false.
			int serial = Integer.parseInt(Build.SERIAL);
			if(serial == 0){
				serialZero = true;
			}

		}catch (Exception e){}
		return serialZero;
	}

	private void resolveDeviceId(Context context) {
		try {
			// Wi-Fi is turned on first because the address is read from the Wi-Fi service's
			// connection info.
			if (!isWifiEnabled()) {
				enableWifi();
			}
			WifiManager wifiMan = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			String address = wifiInf.getMacAddress();
			// From API 23 every device reports this same placeholder MAC, so the Android id, when
			// there is one, is hashed in its place.
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// A null MAC makes this equals call throw; the catch swallows it and leaves
			// loggedInUserId unchanged.
			if (address.equals("02:00:00:00:00:00") && androidId != null)
				address = androidId;
			
			// In this fallback the device id, or else the serial, is stored raw instead of going
			// through toUuid as the other paths do.
			if(address.isEmpty() || address.equalsIgnoreCase("unavailable") || address.equalsIgnoreCase("unknown")){
				TelephonyManager telephonyManager = (TelephonyManager) getBaseContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				AppState.loggedInUserId = telephonyManager.getDeviceId();

				String deviceId = telephonyManager.getDeviceId();
				String serialCode = Build.SERIAL;
				if (deviceId != null && !deviceId.isEmpty()) {
					AppState.loggedInUserId = deviceId;
				} else {
					AppState.loggedInUserId = serialCode;
				}
			}else{
				AppState.loggedInUserId = toUuid(address).toString();
			}

			
		} catch (Exception ex) {
		}

	}

	/**
	 * Appends a fixed suffix and builds a name-based (MD5, version 3) UUID, so the same source
	 * yields the same id on every launch; getBytes uses the platform default charset. Returns null
	 * only if that throws.
	 */
	public static UUID toUuid(String source){

		UUID uuID = null;
		try{
			source = source + "nsm_4264";
			uuID = UUID.nameUUIDFromBytes(source.getBytes());
		}catch (Exception e){
		}
		return uuID;
	}
}
