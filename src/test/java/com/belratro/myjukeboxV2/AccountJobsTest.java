/*
 * Robolectric tests of the account screens against a local test server: start, login, sign-up,
 * forgot password, hidden settings, privacy policy and FAQ. Each test starts screens with start,
 * types into fields, clicks, and then waits for the toast or started activity that the background
 * work produces. The base URL preference and statics such as EmailVerifyMessage.email live beyond
 * one test, so helpers set them explicitly and an @After method resets them.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, log in, sign up, forgot password, hidden settings, privacy policy and FAQ. */
public class AccountJobsTest extends AppTestBase {

	/**
	 * Port 1 on the loopback address is not expected to be listening, so requests fail quickly and
	 * screens take their failure path.
	 */
	static final String DEAD_URL = "http://127.0.0.1:1/";

	@After
	public void resetServerAndStatics() {
		server.setAndroidVersion(1);
		EmailVerifyMessage.email = "";
	}

	String serverUrl() {
		// Ends in "/", matching what getStoredBaseUrl returns for this server.
		return "http://127.0.0.1:" + server.port() + "/";
	}

	void setBaseUrl(String url) {
		// Writes the same file and key that AppState.getStoredBaseUrl reads; commit is
		// synchronous, so the next screen sees the new value at once.
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", url).commit();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Clicks the view and returns the toast it leads to (waiting for background tasks). */
	static String toastAfterClick(Activity a, int id) {
		// Resetting first makes waitForToast report the toast from this click, not an earlier one.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		return waitForToast();
	}

	Login loginWith(String user, String pwd) {
		Login login = start(Login.class);
		type(login, R.id.editText1, user);
		type(login, R.id.editText2, pwd);
		return login;
	}

	@Test
	public void startResetsSessionOpensDatabaseAndSchedulesThreeSyncAlarms() {
		// Signs in first so that the reset done by NSM_home can be seen in the assertions that
		// follow.
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		DatabaseHolder before = NSM_home.controller;
		NSM_home home = start(NSM_home.class);
		assertEquals("", AppState.getCustomerId());
		assertEquals("0", AppState.getCredits());
		assertEquals("", AppState.getCheckedInLocation());
		// A new DatabaseHolder instance shows that the start screen replaces the controller rather
		// than keeping the old one.
		assertNotSame(before, NSM_home.controller);
		assertTrue(NSM_home.controller.database.isOpen());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
		Set<String> receivers = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// Comparing sets checks that each of the three receivers has an alarm, regardless of
		// order.
		assertEquals(Set.of(PlayTrackSyncReceiver.class.getName(), PaypalSyncReceiver.class.getName(),
				NowPlayingSyncing.class.getName()), receivers);
		// The session was just cleared, so the start screen goes on to Login.
		assertEquals(Login.class.getName(), waitForNextActivity(home).getComponent().getClassName());
	}

	@Test
	public void goodLoginStoresSessionRemembersUserAndOpensMap() {
		Login login = loginWith("alice", "alice123");
		// The remember box starts checked on a fresh Login.
		assertTrue(((CheckBox) login.findViewById(R.id.chkBoxRemember)).isChecked());
		login.findViewById(R.id.loginButton).performClick();
		assertEquals(MapViewV2.class.getName(), waitForNextActivity(login).getComponent().getClassName());
		assertEquals("101", AppState.getCustomerId());
		assertEquals("10", AppState.getCredits());
		SharedPreferences saved = app.getSharedPreferences("SavedUser", 0);
		assertEquals("alice", saved.getString("UserId", ""));
		assertEquals("alice123", saved.getString("Password", ""));

		// The next Login is filled from the saved user; unticking "remember me" drops the password.
		Login again = start(Login.class);
		assertEquals("alice123", ((EditText) again.findViewById(R.id.editText2)).getText().toString());
		CheckBox remember = (CheckBox) again.findViewById(R.id.chkBoxRemember);
		assertTrue(remember.isChecked());
		remember.setChecked(false);
		type(again, R.id.editText1, "bob");
		type(again, R.id.editText2, "bob12345");
		again.findViewById(R.id.loginButton).performClick();
		waitForNextActivity(again);
		assertEquals("102", AppState.getCustomerId());
		assertEquals("bob", saved.getString("UserId", ""));
		// The default "x" tells a stored empty password apart from a missing key, so this checks
		// that the password was overwritten with "".
		assertEquals("", saved.getString("Password", "x"));
	}

	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		Login login = loginWith("", "alice123");
		// Each click fixes one field and exposes the next check: an empty user name comes first,
		// then a password of only spaces counts as empty, and then the server refuses the wrong
		// password.
		assertEquals("Enter Username or Email", toastAfterClick(login, R.id.loginButton));
		type(login, R.id.editText1, "alice");
		type(login, R.id.editText2, "  ");
		assertEquals("Enter Password", toastAfterClick(login, R.id.loginButton));
		type(login, R.id.editText2, "wrong");
		assertEquals("Invalid Username or Password", toastAfterClick(login, R.id.loginButton));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", AppState.getCustomerId());
	}

	@Test
	public void unverifiedUserReachesEmailVerifyMessage() {
		Login login = loginWith("carol", "carol123");
		login.findViewById(R.id.loginButton).performClick();
		Intent next = waitForNextActivity(login);
		assertEquals(EmailVerifyMessage.class.getName(), next.getComponent().getClassName());
		assertEquals("", AppState.getCustomerId());
		EmailVerifyMessage verify = start(EmailVerifyMessage.class, next);
		String shown = ((TextView) verify.findViewById(R.id.txtVerifyMessage)).getText().toString();
		// The message embeds EmailVerifyMessage.email, which here holds the user name typed at
		// login.
		assertTrue(shown, shown.contains(" for carol. "));
	}

	Signup fillSignup(String user) {
		Signup signup = start(Signup.class);
		type(signup, R.id.reg_firstname, "Erin");
		type(signup, R.id.reg_lastname, "Stone");
		type(signup, R.id.reg_username, user);
		type(signup, R.id.editText1, user + "@example.com");
		type(signup, R.id.reg_password, "secret1");
		type(signup, R.id.cnf_password, "secret1");
		((CheckBox) signup.findViewById(R.id.checkBoxAccept)).setChecked(true);
		return signup;
	}

	@Test
	public void signupLocalChecksEachGiveTheirToast() {
		Signup s = fillSignup("er/in");
		// Each fix exposes the next check. The order these toasts come in is special characters in
		// the user name, email format, password length, password match, first name, last name,
		// then an empty user name, and finally the privacy box.
		assertEquals("Please remove special characters from UserName.", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.reg_username, "");
		type(s, R.id.editText1, "erin@example");
		assertEquals("Invalid Email", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.editText1, "erin@example.com");
		type(s, R.id.reg_password, "12345");
		// "12345" is five characters and is refused, while "secret1" (seven) passes.
		assertEquals("Password too short", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.reg_password, "secret1");
		type(s, R.id.cnf_password, "secret2");
		assertEquals("Password Does Not Match", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.cnf_password, "secret1");
		type(s, R.id.reg_firstname, " ");
		assertEquals("Enter First Name", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.reg_firstname, "Erin");
		type(s, R.id.reg_lastname, "");
		assertEquals("Enter Last Name", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.reg_lastname, "Stone");
		assertEquals("Enter UserName", toastAfterClick(s, R.id.btnRegister));
		type(s, R.id.reg_username, "erin");
		((CheckBox) s.findViewById(R.id.checkBoxAccept)).setChecked(false);
		assertEquals("Please accept Melodia Privacy Policy.", toastAfterClick(s, R.id.btnRegister));
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void signupNewUserReachesEmailVerifyAndExistingUserIsRefused() {
		Signup signup = fillSignup("erin");
		signup.findViewById(R.id.btnRegister).performClick();
		Intent next = waitForNextActivity(signup);
		assertEquals(EmailVerifyMessage.class.getName(), next.getComponent().getClassName());
		// Sign-up finishes itself once it hands over to EmailVerifyMessage, and it stores the
		// address typed in for that screen.
		assertTrue(signup.isFinishing());
		assertEquals("erin@example.com", EmailVerifyMessage.email);

		Signup existing = fillSignup("alice");
		// The server's reply for a taken name is shown as a toast and no screen is started.
		assertEquals("User already exist.", toastAfterClick(existing, R.id.btnRegister));
		assertNull(shadowOf(existing).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordAnswersKnownUnknownAndFailure() {
		ForgotPassword forgot = start(ForgotPassword.class);
		type(forgot, R.id.editText1, "alice");
		assertEquals("Password sent to your registered email address.", toastAfterClick(forgot, R.id.btnSendPassword));
		type(forgot, R.id.editText1, "nobody");
		assertEquals("Username is incorrect.", toastAfterClick(forgot, R.id.btnSendPassword));
		setBaseUrl(DEAD_URL);
		// With the base URL moved to DEAD_URL, the request fails and the third message appears.
		assertEquals("Unable to send email. Please try again.", toastAfterClick(forgot, R.id.btnSendPassword));
	}

	@Test
	public void loginMenuTapsInTheCodesOrderOpenSecretActivity() {
		Login login = start(Login.class);
		// Six taps alternating version and home, which the screen does not accept as the sequence,
		// so no activity starts.
		int[] taps = { R.id.version, android.R.id.home, R.id.version, android.R.id.home, R.id.version, android.R.id.home };
		for (int id : taps)
			login.onOptionsItemSelected(new RoboMenuItem(id));
		assertNull(shadowOf(login).getNextStartedActivity());
		// The last six taps are now home, version, home, version, home, version.
		login.onOptionsItemSelected(new RoboMenuItem(R.id.version));
		assertEquals(SecretActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secretSettingsStoreUrlAndHomeUsesIt() {
		setBaseUrl(DEAD_URL);
		SecretActivity secret = start(SecretActivity.class);
		assertEquals(DEAD_URL, ((EditText) secret.findViewById(R.id.url_edit_text)).getText().toString());
		String url = "http://127.0.0.1:" + server.port();
		type(secret, R.id.url_edit_text, url);
		secret.findViewById(R.id.btnSaveSecret).performClick();
		// The URL is stored exactly as typed, without the trailing slash that getStoredBaseUrl
		// adds on read.
		assertEquals(url, app.getSharedPreferences("baseUrl", 0).getString("baseUrl", ""));
		Intent home = shadowOf(secret).getNextStartedActivity();
		assertEquals(NSM_home.class.getName(), home.getComponent().getClassName());
		// Only a reply from the server at the saved URL can bring up the update dialog.
		server.setAndroidVersion(2);
		start(NSM_home.class, home);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("update"));

		type(secret, R.id.url_edit_text, "");
		secret.findViewById(R.id.btnSaveSecret).performClick();
		// Saving an empty field stores the default base URL rather than an empty string.
		assertEquals(AppState.defaultBaseUrl, app.getSharedPreferences("baseUrl", 0).getString("baseUrl", ""));
	}

	@Test
	public void privacyPolicyOpensFromLoginAndSignup() {
		Login login = start(Login.class);
		login.findViewById(R.id.readprivacypolicy).performClick();
		Intent fromLogin = shadowOf(login).getNextStartedActivity();
		assertEquals(Privacy_policy.class.getName(), fromLogin.getComponent().getClassName());
		Signup signup = start(Signup.class);
		signup.findViewById(R.id.txtSignupPrivacyPolicy).performClick();
		assertEquals(Privacy_policy.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		Privacy_policy page = start(Privacy_policy.class, fromLogin);
		// This page address is fixed and does not follow the stored base URL.
		assertEquals("https://www.policyhost.example/MobileService/PrivacyPolicy.html",
				shadowOf((WebView) page.findViewById(R.id.webViewFAQ)).getLastLoadedUrl());
	}

	@Test
	public void faqOpensFromOptionsMenu() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		MainMenu menu = start(MainMenu.class);
		menu.onOptionsItemSelected(new RoboMenuItem(R.id.faq));
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(FAQ.class.getName(), next.getComponent().getClassName());
		FAQ faq = start(FAQ.class, next);
		// The FAQ page is loaded from the base URL plus the web service path, not from the api
		// path under it.
		assertEquals(serverUrl() + "NsmMobileWs/faq.html",
				shadowOf((WebView) faq.findViewById(R.id.webViewFAQ)).getLastLoadedUrl());
	}
}
