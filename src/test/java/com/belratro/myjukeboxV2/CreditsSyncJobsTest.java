/*
 * Drives the credit purchase screen, credit history, the older transfer screen, the three sync
 * receivers and the crash handler against the local jukebox server started by the base class.
 * Results are checked in three places: the app's SQLite tables through db, the server's own state
 * through server.credits, server.paymentStatus and serverGet, and the in-memory AppState. Each
 * test first seeds the customer and checked-in box with signInAndCheckIn, because the screens and
 * receivers read them from AppState. Sync results arrive after onReceive returns, so those tests
 * poll with waitFor until no row is left pending.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Add credits, credit history, the older transfer screen, background sync, crash restart. */
public class CreditsSyncJobsTest extends AppTestBase {

	/**
	 * Casts whatever view has this id under root, so an id that is not a TextView fails with
	 * ClassCastException rather than an assertion message.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first column of the first row as a string, or null when nothing matches; count
	 * queries therefore come back as "0", never null. The try-with-resources closes the cursor
	 * before the caller asserts on the value.
	 */
	String db(String sql, String... args) {
		try (Cursor c = NSM_home.controller.database.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Calls the server API directly, mostly to create server state such as a play before a
	 * receiver runs. The "\A" delimiter makes Scanner return the whole reply body as a single
	 * token.
	 */
	String serverGet(String path) throws Exception {
		try (Scanner s = new Scanner(new URL("http://127.0.0.1:" + server.port() + "/NsmMobileWs/api/" + path).openStream())) {
			return s.useDelimiter("\\A").next();
		}
	}

	/** Clicks a credit pack and returns its payment id, after running the PayPal stand-in on the started screen. */
	String buyPack(TransfercreditNew screen, int pack) {
		// populateItems lays out the adapter's rows so that getChildAt(pack) returns a real row
		// view instead of null.
		ListView list = screen.findViewById(R.id.listcredit);
		shadowOf(list).populateItems();
		// The pack index is passed as view position and as row id alike.
		list.performItemClick(list.getChildAt(pack), pack, pack);
		Intent pay = waitForNextActivity(screen);
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		// The payment screen is built from the exact intent the screen sent, so it sees the same
		// extras; its result code and intent are then fed back through receiveResult, which
		// reaches the screen's onActivityResult.
		PaymentActivity stand = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
		shadowOf(screen).receiveResult(pay, shadowOf(stand).getResultCode(), shadowOf(stand).getResultIntent());
		// The screen keeps the id of the payment it created in this static field; tests use it to
		// find the matching PayPal_Log row and server record.
		return TransfercreditNew.paymentId;
	}

	@Test
	public void addCreditsUnpaidMarksPaymentCancelledAndHistoryListsIt() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		int before = server.credits("101");
		// A row for user 998 is inserted first, so the history count of 1 below shows that only
		// customer 101's rows are listed.
		NSM_home.controller.database.execSQL("insert into PayPal_Log (PaymentID, Userid, AmountRequsted, CreditRequested) values ('1', '998', '2.00', '5')");
		TransfercreditNew screen = start(TransfercreditNew.class);
		ListView list = screen.findViewById(R.id.listcredit);
		shadowOf(list).populateItems();
		// Pack 0 is 5 credits for $2.00 and pack 1 is 13 credits for $5.00; the purchase below
		// uses pack 1.
		assertEquals("5 Credits", text(list.getChildAt(0), R.id.creditheading));
		assertEquals("this shall cost $2.00", text(list.getChildAt(0), R.id.creditcost));
		assertEquals("13 Credits", text(list.getChildAt(1), R.id.creditheading));
		assertEquals("this shall cost $5.00", text(list.getChildAt(1), R.id.creditcost));

		// No paid answer is prepared here, so the payment screen comes back cancelled: the local
		// row is marked Cancelled while the server still reports Pending and the balance stays as
		// it was.
		String id = buyPack(screen, 1);
		assertEquals("Your payment was cancelled.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The columns are joined with '|' so a single assertion covers user, amount, credits and
		// status, here "101|5.00|13|Cancelled".
		assertEquals("101|5.00|13|Cancelled", db("select Userid||'|'||AmountRequsted||'|'||CreditRequested||'|'||TransactionStatus from PayPal_Log where PaymentID = ?", id));
		assertEquals("Pending", server.paymentStatus(id));
		assertEquals(before, server.credits("101"));

		screen.findViewById(R.id.btnCreditHistory).performClick();
		// Robolectric records the started intent without launching anything, so the history screen
		// is started by the test from that captured intent.
		CreditHistory history = start(CreditHistory.class, waitForNextActivity(screen));
		ListView rows = history.findViewById(R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		shadowOf(rows).populateItems();
		assertEquals("13 credits for $5.00 - Cancelled", text(rows.getChildAt(0), android.R.id.text1));
	}

	@Test
	public void addCreditsPaidAddsThePackOnceAndStoresTheDetails() {
		// AppState starts at the server's current balance, so the later check can compare both
		// against the same before + 5.
		signInAndCheckIn("101", String.valueOf(server.credits("101")), "1", "Blue Anchor Bar");
		int before = server.credits("101");
		TransfercreditNew screen = start(TransfercreditNew.class);
		// Makes the next payment screen report success with transaction id PAY-77.
		PaymentActivity.answerPaidForTest("PAY-77");
		String id = buyPack(screen, 0);
		assertEquals("Your payment was successfull.", waitForToast());
		// Pack 0 is worth 5 credits, so a starting balance of, say, 20 must end at exactly 25 on
		// the server and in AppState.
		assertEquals(before + 5, server.credits("101"));
		assertEquals(String.valueOf(before + 5), AppState.getCredits());
		assertEquals("Completed", server.paymentStatus(id));
		// SyncStatus S, not the P that PaypalSyncReceiver treats as pending, shows the row needs
		// no later sync.
		assertEquals("S|PAY-77|Completed|2.00", db("select SyncStatus||'|'||TransactionId||'|'||TransactionStatus||'|'||PaypalAmount from PayPal_Log where PaymentID = ?", id));
	}

	@Test
	public void addCreditsForUnknownCustomerGetsNoPaymentId() {
		// Customer 999 gets no payment id from the server, so no payment screen is started and no
		// log row is written.
		signInAndCheckIn("999", "0", "1", "Blue Anchor Bar");
		TransfercreditNew screen = start(TransfercreditNew.class);
		ListView list = screen.findViewById(R.id.listcredit);
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("Unable to connect to server. Please try after sometime.", waitForToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals("0", db("select count(*) from PayPal_Log where Userid = '999'"));
	}

	@Test
	public void olderTransferScreenStepsWithinBalanceAndSendsUpdatecredit() {
		// The balance is 1, which bounds how far the counter can be raised.
		signInAndCheckIn("102", "1", "1", "Blue Anchor Bar");
		Tranfercredit screen = start(Tranfercredit.class);
		View inc = screen.findViewById(R.id.inc_credit_button), dec = screen.findViewById(R.id.dec_credit_button);
		// Decrementing shows "0", and transferring 0 credits only shows a toast.
		dec.performClick();
		assertEquals("0", text(screen.getWindow().getDecorView(), R.id.creditview));
		screen.findViewById(R.id.transferbutton).performClick();
		assertEquals("Please add credit to transfer", ShadowToast.getTextOfLatestToast());
		// Two increments still show "1": the counter stops at the balance of 1.
		inc.performClick();
		inc.performClick();
		assertEquals("1", text(screen.getWindow().getDecorView(), R.id.creditview));
		screen.findViewById(R.id.transferbutton).performClick();
		// After the transfer the server holds 0 credits for customer 102.
		assertEquals(0, server.credits("102"));
	}

	@Test
	public void playSyncStoresEachPendingPlaysStatusAndCredits() throws Exception {
		signInAndCheckIn("101", "0", "1", "Blue Anchor Bar");
		// Registers play 7001 on the server; 7999 is never registered, so its reply ends up stored
		// as Not Played.
		serverGet("PlayTrack/7001/301/101/-1/1/device-1");
		NSM_home.controller.addPlayed("301", "1", false, "7001", "Golden Hour", "Amber Skies", "Blue Anchor Bar");
		NSM_home.controller.addOfflineplayed("301", "1", false, "7001", "Golden Hour", "Amber Skies", "Blue Anchor Bar", "201", "Audio", "true");
		NSM_home.controller.addPlayed("303", "1", false, "7999", "Northbound", "Aurora Lane", "Blue Anchor Bar");
		new PlayTrackSyncReceiver().onReceive(app, new Intent(app, PlayTrackSyncReceiver.class));
		// No Pending row left means every queued play has had its reply stored.
		waitFor(() -> "0".equals(db("select count(*) from PlayTrack_Log where Status = 'Pending'")));
		assertEquals("Played", db("select Status from PlayTrack_Log where PlayId = '7001'"));
		assertEquals("Played", db("select Status from Track_History where PlayId = '7001'"));
		assertEquals("Not Played", db("select Status from PlayTrack_Log where PlayId = '7999'"));
		// The credits in the replies replace the 0 that AppState started with.
		assertEquals(String.valueOf(server.credits("101")), AppState.getCredits());
	}

	@Test
	public void playSyncStoresTheStatusOfAReplyWithoutCredits() {
		signInAndCheckIn("101", "3", "1", "Blue Anchor Bar");
		NSM_home.controller.addPlayed("303", "1", false, "7301", "Northbound", "Aurora Lane", "Blue Anchor Bar");
		NSM_home.controller.addOfflineplayed("303", "1", false, "7301", "Northbound", "Aurora Lane", "Blue Anchor Bar", "202", "Audio", "true");
		// The receiver's static current id and last reply are set by hand and updatePlayStatus is
		// called directly, so no request is made; an error reply without credits stores Not Played
		// in both tables and leaves AppState at 3 credits.
		PlayTrackSyncReceiver.currentPlayId = "7301";
		PlayTrackSyncReceiver.lastResponse = "Error: play not found";
		new PlayTrackSyncReceiver().updatePlayStatus();
		assertEquals("Not Played", db("select Status from PlayTrack_Log where PlayId = '7301'"));
		assertEquals("Not Played", db("select Status from Track_History where PlayId = '7301'"));
		assertEquals("3", AppState.getCredits());
	}

	@Test
	public void paypalSyncSendsEachPendingPaymentAndStoresTheDetails() {
		signInAndCheckIn("101", "0", "1", "Blue Anchor Bar");
		TransfercreditNew screen = start(TransfercreditNew.class);
		// These are set before both ids are generated; the paid payment later adds 5 credits on
		// the server.
		TransfercreditNew.creditsUsed = 5;
		AppState.setAccountId("2.00");
		String paid = screen.generatePaymentId(), cancelled = screen.generatePaymentId();
		int before = server.credits("101");
		// Two pending P rows: one with pay key PAY-88 and status Success, one with an empty key
		// and status Cancelled.
		NSM_home.controller.database.execSQL("insert into PayPal_Log (PaymentID, Userid, SyncStatus, PayKey, PaypalStatus) values (?, '101', 'P', 'PAY-88', 'Success'), (?, '101', 'P', '', 'Cancelled')", new Object[] { paid, cancelled });
		new PaypalSyncReceiver().onReceive(app, new Intent(app, PaypalSyncReceiver.class));
		waitFor(() -> "0".equals(db("select count(*) from PayPal_Log where SyncStatus = 'P'")));
		// The pay key becomes the transaction id of the completed payment.
		assertEquals("PAY-88|Completed", db("select TransactionId||'|'||TransactionStatus from PayPal_Log where PaymentID = ?", paid));
		assertEquals("Cancelled", db("select TransactionStatus from PayPal_Log where PaymentID = ?", cancelled));
		assertEquals("Cancelled", server.paymentStatus(cancelled));
		// Only the paid row adds credits: the balance rises by 5, not 10.
		assertEquals(before + 5, server.credits("101"));
		assertEquals(String.valueOf(before + 5), AppState.getCredits());
	}

	@Test
	public void nowPlayingSyncShowsTheCheckedInJukeboxTitle() throws Exception {
		signInAndCheckIn("101", "10", "2", "Harbour Tavern");
		Tranfercredit screen = start(Tranfercredit.class);
		TextView bar = screen.findViewById(R.id.txtNowPlaying);
		// The screen's now-playing bar is a ScrollingTextView.
		assertTrue(bar instanceof ScrollingTextView);
		// Registers play 7101 at box 2, the box the test checked into.
		serverGet("PlayTrack/7101/310/101/-1/2/device-1");
		new NowPlayingSyncing().onReceive(app, new Intent(app, NowPlayingSyncing.class));
		waitFor(() -> bar.getText().length() > 0);
		assertEquals("Now playing: Hollow Hills - Echo Valley", bar.getText().toString());
	}

	/**
	 * The checked-in location "box 5" contains a space; the play was registered under box 5 and
	 * the direct fetch still returns its track.
	 */
	@Test
	public void nowPlayingSyncSendsALocationWithASpace() throws Exception {
		signInAndCheckIn("101", "10", "box 5", "Northern Lights Club");
		serverGet("PlayTrack/7102/306/101/-1/5/device-1");
		NowPlayingSyncing sync = new NowPlayingSyncing();
		sync.context = app;
		assertEquals("Tin Roof - Brass Monkeys", sync.fetchNowPlayingTrack());
	}

	@Test
	public void crashSchedulesRestartAndHomeShowsTheExceptionThenCarriesOn() {
		MapViewV2.appContext = null;
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Handling the exception schedules an alarm whose PendingIntent relaunches NSM_home.
		new CrashHandler(app, MapViewV2.class).uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
		Intent relaunch = shadowOf(restart.operation).getSavedIntent();
		assertEquals(NSM_home.class.getName(), relaunch.getComponent().getClassName());

		// The controller is cleared so the test can see that the relaunched home leaves the
		// database closed until the dialog is confirmed.
		NSM_home.controller = null;
		NSM_home home = start(NSM_home.class, relaunch);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the message of the exception that was passed in, "boom".
		assertEquals("exception : excep msg: boom", shadowOf(dialog).getMessage().toString());
		assertNull(NSM_home.controller);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the dialog opens the database and schedules the sync alarms checked below.
		waitFor(() -> NSM_home.controller != null && NSM_home.controller.database.isOpen());
		List<String> receivers = new ArrayList<>();
		// Short class names of every scheduled alarm's target; all three sync receivers must be
		// among them.
		for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
			receivers.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
		assertTrue(receivers.toString(), receivers.containsAll(List.of(".PlayTrackSyncReceiver", ".PaypalSyncReceiver", ".NowPlayingSyncing")));
		// After that, home moves on to the Login screen.
		assertEquals(Login.class.getName(), waitForNextActivity(home).getComponent().getClassName());
	}
}
