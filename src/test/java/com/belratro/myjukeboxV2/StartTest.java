/*
 * Starts the NSM_home launcher through the AppTestBase helpers and checks where it leads. It goes
 * on to Login both normally and when the stored base URL cannot be reached. When the server
 * reports Android version 2, it instead blocks with an update dialog that cannot be cancelled. The
 * version test changes shared server state and puts it back in a finally block. The last test
 * compares AppState.loggedInUserId across two starts with different ANDROID_ID values.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher screen. Also the README's start command: it prints the screen NSM_home
 * reaches on the backend replacement.
 */
public class StartTest extends AppTestBase {

	@Test
	public void startShowsVersionAndOpensLogin() {
		NSM_home home = start(NSM_home.class);
		assertEquals("VERSION: 1.0", ((TextView) home.findViewById(R.id.txtVersion)).getText().toString());
		Intent next = waitForNextActivity(home);
		System.out.println("NSM_home reached: " + next.getComponent().getShortClassName());
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		// Once it has started Login, the launcher is expected to finish itself.
		assertTrue(home.isFinishing());
	}

	@Test
	public void newerServerVersionBlocksWithUpdateDialog() {
		server.setAndroidVersion(2);
		try {
			NSM_home home = start(NSM_home.class);
			// The dialog can only appear after the version reply arrives, so the test waits for it
			// before reading it.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("You need to update to latest version to use this app. Update?",
					shadowOf(dialog).getMessage().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			// While the dialog is up, no activity has been started, so Login is not reached.
			assertNull(shadowOf(home).getNextStartedActivity());
			// Ok opens the store page and the dialog stays up.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals("market://details?id=com.belratro.myjukeboxV2",
					shadowOf(home).getNextStartedActivity().getDataString());
			// Clicking Ok must not dismiss the dialog, so an outdated install stays blocked even
			// after visiting the store.
			assertTrue(dialog.isShowing());
		} finally {
			// This puts back version 1, which the other tests expect from the same server object,
			// even when an assertion above fails.
			server.setAndroidVersion(1);
		}
	}

	@Test
	public void unreachableServerStillOpensLogin() {
		// commit() writes synchronously before start, so the launcher reads this address. Port 1
		// on loopback fails to connect, and the assertion below shows that the failure still leads
		// to Login.
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		NSM_home home = start(NSM_home.class);
		assertEquals(Login.class.getName(), waitForNextActivity(home).getComponent().getClassName());
	}

	@Test
	public void devicesReportingThePlaceholderMacGetDifferentIds() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c01d4e5b677");
		start(NSM_home.class);
		String first = AppState.loggedInUserId;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "8b1e7d2c9a0f4536");
		start(NSM_home.class);
		// Both starts report the same placeholder MAC, so only the differing ANDROID_ID can
		// separate the two ids.
		assertNotEquals(first, AppState.loggedInUserId);
	}
}
