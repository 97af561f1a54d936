package com.belratro.myjukeboxV2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.JukeboxServer;

/**
 * Runs the app under Robolectric against the backend replacement from stubs/server, started on a
 * free port of this machine, with the app's base URL setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	static JukeboxServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = JukeboxServer.start(0, "stubs/server/jukebox-data.txt");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	Application app;

	@Before
	public void pointAppAtServer() {
		app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("baseUrl", 0).edit()
				.putString("baseUrl", "http://127.0.0.1:" + server.port() + "/").commit();
		NSM_home.controller = new DatabaseHolder(app);
		NSM_home.controller.open();
		AppState.setCustomerId("");
		AppState.setCredits("0");
		AppState.setCheckedInLocation("");
		AppState.setCheckInName("");
		AppState.loggedInUserId = "device-1";
		AppState.signalRVersion = 1000;
		AppState.offlineMode = false;
		AppState.nowPlayingTrack = "";
	}

	/** Signs in as the given customer and checks in at the given jukebox. */
	void signInAndCheckIn(String customerId, String credits, String boxId, String boxName) {
		AppState.setCustomerId(customerId);
		AppState.setCredits(credits);
		AppState.setCheckedInLocation(boxId);
		AppState.setCheckInName(boxName);
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("condition not reached in time");
	}

	static <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent());
	}

	static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), activityClass);
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		return controller.get();
	}

	/** Waits for the activity to start another screen and returns that screen's intent. */
	static Intent waitForNextActivity(Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static String waitForToast() {
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
