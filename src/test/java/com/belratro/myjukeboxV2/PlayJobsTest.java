/*
 * Tests the play confirmation screen and the saved-data screens that lead back to it: favourite
 * tracks, favourites with jukeboxes, track history and my tracks. Each test signs in and checks
 * in, opens PlayConfirmation with the extras a track list sends, and taps play, play next or the
 * star. It then checks the test server's queue and credits, the toasts, and rows in the app's
 * SQLite tables through q. Favourites and history are stored either through the screen (favourite)
 * or directly through the controller and raw inserts. The list screens are then started and a row
 * is tapped, to check the intent they build for PlayConfirmation.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Play confirmation, favourite tracks, my favourites, play history, my tracks. */
public class PlayJobsTest extends AppTestBase {

	// id, name, artist id, artist, type, local
	static final String[] GOLDEN = { "301", "Golden Hour", "201", "Amber Skies", "Audio", "true" };
	/**
	 * Paper Kites is a video, so it costs more than the audio tracks: 2 credits to play and 3 to
	 * play next.
	 */
	static final String[] PAPER = { "302", "Paper Kites", "201", "Amber Skies", "Video", "true" };
	static final String[] SLOW = { "304", "Slow River", "202", "Aurora Lane", "Audio", "false" };
	/**
	 * Blue Engine is held by jukebox 2 only, so requests for it from jukebox 1 fail.
	 */
	static final String[] ENGINE = { "308", "Blue Engine", "204", "Cobalt Drive", "Video", "true" };
	static final String[] HOLLOW = { "310", "Hollow Hills", "206", "Echo Valley", "Audio", "true" };
	static final String[] NINTH = { "312", "Ninth Life", "208", "9 Lives", "Audio", "true" };

	/** Opens PlayConfirmation with the extras TrackList sends. */
	PlayConfirmation confirm(String[] t) {
		// url_playsong is left empty, and artist_image is the images URL plus the artist id, such
		// as 201.jpg for Golden Hour.
		Intent i = new Intent();
		i.putExtra("artist_image", AppState.getImagesUrl(app) + t[2] + ".jpg");
		i.putExtra("artist_name", t[3]);
		i.putExtra("track", t[0]);
		i.putExtra("track_name", t[1]);
		i.putExtra("track_type", t[4]);
		i.putExtra("isLocal", t[5]);
		i.putExtra("url_playsong", "");
		i.putExtra("artist_id", t[2]);
		return start(PlayConfirmation.class, i);
	}

	static String q(String sql, String... args) {
		// Returns the first column of the first row, or null when the query finds nothing;
		// try-with-resources closes the cursor. Callers here put their values into the SQL text
		// and pass no args.
		try (Cursor c = NSM_home.controller.database.rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int playNextVisibility(PlayConfirmation a) {
		return a.findViewById(R.id.layout_playnext).getVisibility();
	}

	static Intent clickRow(Activity a, ListView list, int position) {
		// The looper is idled first so the list is filled; the click passes no view and id 0, so
		// the screen must act on the position alone.
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(null, position, 0);
		return waitForNextActivity(a);
	}

	/**
	 * isLocal is passed separately because MyTracks sends none, and the test expects null there.
	 */
	static void assertOpens(Intent next, String[] t, String isLocal) {
		assertEquals(PlayConfirmation.class.getName(), next.getComponent().getClassName());
		assertEquals(t[0], next.getStringExtra("track"));
		assertEquals(t[1], next.getStringExtra("track_name"));
		assertEquals(t[2], next.getStringExtra("artist_id"));
		assertEquals(t[3], next.getStringExtra("artist_name"));
		assertEquals(t[4], next.getStringExtra("track_type"));
		assertEquals(isLocal, next.getStringExtra("isLocal"));
	}

	/** Stars the track on PlayConfirmation as the given customer at the given jukebox. */
	void favourite(String customer, String box, String[] t) {
		// Signs in again on each call, so one test can store favourites for several customers and
		// jukeboxes.
		signInAndCheckIn(customer, "10", box, "Box " + box);
		confirm(t).findViewById(R.id.img_favourite).performClick();
	}

	@Test
	public void playNowQueuesTrackLogsItPlayedAndCloses() {
		// Customer 101 at jukebox 1 with 10 local credits; Golden Hour is audio and costs 1 to
		// play and 2 to play next.
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		int before = server.credits("101");
		PlayConfirmation a = confirm(GOLDEN);
		assertEquals("This will cost 1 credit", text(a, R.id.txtview_credit_playtrack));
		assertEquals("This will cost 2 credits", text(a, R.id.txtview_credit_playnext));
		a.findViewById(R.id.layout_playtrack).performClick();
		waitFor(a::isFinishing);
		assertEquals("Your song will be played soon..", ShadowToast.getTextOfLatestToast());
		assertTrue(server.queuedTracks("1").contains("301"));
		// Playing takes 1 credit on the server, and the local balance follows it.
		assertEquals(before - 1, server.credits("101"));
		assertEquals(String.valueOf(before - 1), AppState.getCredits());
		assertEquals("Played", q("select Status from PlayTrack_Log where TrackId='301' and PlayNext='false'"));
		assertEquals("Played", q("select Status from Track_History where TrackID='301' and UserId='101'"));
	}

	@Test
	public void playNextGoesThroughPlayNextAndIsRefusedOnceOneIsSet() {
		// Version 2000 makes the screen fetch the play-next status, so the play-next option can
		// appear; the local balance starts at 0 on jukebox 2.
		AppState.signalRVersion = 2000;
		signInAndCheckIn("101", "0", "2", "Harbour Tavern");
		int before = server.credits("101");
		PlayConfirmation head = confirm(GOLDEN);
		waitFor(() -> playNextVisibility(head) == View.VISIBLE);
		head.findViewById(R.id.layout_playtrack).performClick();
		waitFor(head::isFinishing);
		PlayConfirmation next = confirm(HOLLOW);
		waitFor(() -> playNextVisibility(next) == View.VISIBLE);
		next.findViewById(R.id.layout_playnext).performClick();
		waitFor(next::isFinishing);
		assertEquals(List.of("301", "310"), server.queuedTracks("2"));
		// 1 credit for the played track plus 2 for play next gives 3 in all; the queue keeps them
		// in that order.
		assertEquals(before - 3, server.credits("101"));
		assertEquals("Played", q("select Status from PlayTrack_Log where TrackId='310' and PlayNext='true'"));

		// the status fetch now hides play next; a request made anyway is refused by the server
		PlayConfirmation third = confirm(NINTH);
		waitFor(() -> !third.progressDialog.isShowing());
		assertEquals(View.GONE, playNextVisibility(third));
		third.findViewById(R.id.layout_playnext).performClick();
		waitFor(() -> ShadowToast.showedToast("Can't Play this song Next.."));
		assertEquals("A Track Already in PlayNext", q("select Remark from PlayTrack_Log where TrackId='312' and Status='Error'"));
		assertFalse(third.isFinishing());
		assertEquals(List.of("301", "310"), server.queuedTracks("2"));
	}

	@Test
	public void creditsAndPlayNextStatusAreFetchedOnlyWhenTheDelaySaysSoForLocalTracks() {
		// Before the version is set to 2000, play next stays hidden and the local balance stays 0,
		// so nothing was fetched.
		signInAndCheckIn("101", "0", "1", "Blue Anchor Bar");
		PlayConfirmation quiet = confirm(GOLDEN);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, playNextVisibility(quiet));
		assertEquals("0", AppState.getCredits());

		AppState.signalRVersion = 2000;
		// At version 2000 a track that is not local still fetches nothing; only the local Golden
		// Hour shows play next and takes the server's balance.
		PlayConfirmation notLocal = confirm(SLOW);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, playNextVisibility(notLocal));
		assertEquals("0", AppState.getCredits());

		PlayConfirmation local = confirm(GOLDEN);
		waitFor(() -> playNextVisibility(local) == View.VISIBLE);
		assertEquals(String.valueOf(server.credits("101")), AppState.getCredits());
	}

	@Test
	public void tooFewCreditsShowsTheDialogWhoseOkOpensAddCredits() {
		// Customer 102 has 1 credit, below the 2 the video costs, so the dialog opens before any
		// request. Its OK button leads to TransfercreditNew, with no credit taken and no log row.
		signInAndCheckIn("102", "1", "1", "Blue Anchor Bar");
		PlayConfirmation a = confirm(PAPER);
		assertEquals("This will cost 2 credits", text(a, R.id.txtview_credit_playtrack));
		assertEquals("This will cost 3 credits", text(a, R.id.txtview_credit_playnext));
		a.findViewById(R.id.layout_playtrack).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Insufficient Credits", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TransfercreditNew.class.getName(), waitForNextActivity(a).getComponent().getClassName());
		assertEquals(1, server.credits("102"));
		assertNull(q("select PlayId from PlayTrack_Log"));
	}

	@Test
	public void serverRefusalsAndFailuresShowTheirMessagesAndKeepTheScreen() {
		// Three failures in turn: the server refuses for lack of credit, jukebox 1 lacks the
		// track, and the server cannot be reached. Each shows its own toast and keeps the screen
		// open; the last one writes no log row.
		signInAndCheckIn("104", "10", "1", "Blue Anchor Bar"); // stale local balance, server has 0
		PlayConfirmation broke = confirm(GOLDEN);
		broke.findViewById(R.id.layout_playtrack).performClick();
		waitFor(() -> ShadowToast.showedToast("You do not have sufficient credits."));
		assertEquals("0", AppState.getCredits());
		assertEquals("Insufficient Credits.", q("select Remark from PlayTrack_Log where Status='Error' and Userid='104'"));
		assertFalse(broke.isFinishing());

		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		PlayConfirmation elsewhere = confirm(ENGINE); // only on jukebox 2
		elsewhere.findViewById(R.id.layout_playtrack).performClick();
		waitFor(() -> ShadowToast.showedToast("Unable to Connect to Server"));
		assertEquals("Error", q("select Status from PlayTrack_Log where TrackId='308'"));
		assertFalse(elsewhere.isFinishing());

		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		PlayConfirmation offline = confirm(NINTH);
		offline.findViewById(R.id.layout_playtrack).performClick();
		waitFor(() -> ShadowToast.showedToast("Unable to connect to Server. Please try again ."));
		assertNull(q("select PlayId from PlayTrack_Log where TrackId='312'"));
	}

	@Test
	public void starAddsAndRemovesTheTrackInFavTracks() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		// Each tap on the star flips isFavourite and adds or deletes the Fav_Tracks row for this
		// customer, track and jukebox.
		PlayConfirmation a = confirm(GOLDEN);
		assertFalse(a.isFavourite);
		a.findViewById(R.id.img_favourite).performClick();
		assertTrue(a.isFavourite);
		assertEquals("101", q("select UserId from Fav_Tracks where TrackId='301' and boxid='1'"));
		a.findViewById(R.id.img_favourite).performClick();
		assertFalse(a.isFavourite);
		assertNull(q("select TrackId from Fav_Tracks"));
	}

	@Test
	public void favouriteTracksListsTheCustomersTracksAndOpensOnlyThoseHere() {
		// Stores three favourites: customer 101 at jukebox 2, 101 at jukebox 1, and 102 at jukebox
		// 1. Only the first two belong to 101, with the jukebox 2 track first.
		favourite("101", "2", ENGINE);
		favourite("101", "1", GOLDEN);
		favourite("102", "1", SLOW);
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		FavouriteTracks a = start(FavouriteTracks.class);
		ListView list = a.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("308", FavouriteTracks.tracks.get(0).get("TrackID"));
		assertOpens(clickRow(a, list, 1), GOLDEN, "true");
		// Row 0 was starred at jukebox 2, so from jukebox 1 it opens nothing and shows a toast.
		list.performItemClick(null, 0, 0);
		waitFor(() -> ShadowToast.showedToast("Selected track is not available on this jukebox."));
	}

	@Test
	public void myFavouritesNewListsTracksAndJukeboxesAndDeletesJukeboxes() {
		favourite("101", "1", PAPER);
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		ContentValues box = new ContentValues();
		box.put("id", "2");
		box.put("Name", "Harbour Tavern");
		box.put("Description", "Quayside pub");
		box.put("UserId", "101");
		NSM_home.controller.database.insert("Fav_Jukeboxes", null, box);
		// Per the comment, this flag enables the favourites feature; the tap at the end of the
		// test, with it false, is refused.
		AppState.offlineMode = true; // the jukebox has the favourites feature
		MyFavouritesNew a = start(MyFavouritesNew.class);
		ListView list = a.findViewById(R.id.listViewFavourites);
		assertEquals(1, list.getAdapter().getCount());
		assertOpens(clickRow(a, list, 0), PAPER, "true");

		// The first tab lists favourite jukeboxes; deleting the one row removes it from both the
		// list and the table.
		a.tab1Click(null);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Harbour Tavern", ((TextView) row.findViewById(R.id.txtJukeBoxName)).getText().toString());
		row.findViewById(R.id.deleteFromFav).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertNull(q("select id from Fav_Jukeboxes"));

		AppState.offlineMode = false;
		a.tab2Click(null);
		list.performItemClick(null, 0, 0);
		assertEquals("This feature is not available on this jukebox.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackHistoryListsTheCustomersPlaysMostPlayedFirst() {
		signInAndCheckIn("102", "1", "1", "Blue Anchor Bar");
		// Customer 102's play goes in first so the list can show that only 101's plays count.
		// Golden Hour is then stored twice and Paper Kites once for 101.
		NSM_home.controller.addOfflineplayed("304", "1", false, "7", "Slow River", "Aurora Lane", "Blue Anchor Bar", "202", "Audio", "false");
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		NSM_home.controller.addOfflineplayed("302", "2", false, "8", "Paper Kites", "Amber Skies", "Blue Anchor Bar", "201", "Video", "true");
		for (String playId : new String[] { "9", "10" })
			NSM_home.controller.addOfflineplayed("301", "1", false, playId, "Golden Hour", "Amber Skies", "Blue Anchor Bar", "201", "Audio", "true");
		TrackHistory a = start(TrackHistory.class);
		ListView list = a.findViewById(R.id.list);
		// Two rows for 101, with Golden Hour first because it was played twice; row 1 opens Paper
		// Kites.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Golden Hour", a.tracks.get(0).get("TrackName"));
		assertOpens(clickRow(a, list, 1), PAPER, "true");
	}

	@Test
	public void myTracksListsTrackHistoryAndOpensPlayConfirmation() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		// One stored play gives MyTracks one row, and the intent it builds has no isLocal.
		NSM_home.controller.addOfflineplayed("310", "1", false, "11", "Hollow Hills", "Echo Valley", "Blue Anchor Bar", "206", "Audio", "true");
		MyTracks a = start(MyTracks.class);
		waitFor(() -> !a.progressDialog.isShowing());
		ListView list = a.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertOpens(clickRow(a, list, 0), HOLLOW, null);
	}

	@Test
	public void myFavouritesListsAndDeletesFavouriteJukeboxes() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		// Each entry is id, name and owner; two of the three jukeboxes belong to 101, so the list
		// shows 2.
		for (String[] b : new String[][] { { "1", "Blue Anchor Bar", "101" }, { "2", "Harbour Tavern", "101" }, { "3", "Old Mill Inn", "102" } }) {
			ContentValues v = new ContentValues();
			v.put("id", b[0]);
			v.put("Name", b[1]);
			v.put("UserId", b[2]);
			NSM_home.controller.database.insert("Fav_Jukeboxes", null, v);
		}
		MyFavourites a = start(MyFavourites.class);
		ListView list = a.findViewById(R.id.listViewMyFavourites);
		assertEquals(2, list.getAdapter().getCount());
		// Deleting row 0 removes jukebox 1, so the remaining row 0 opens the details screen for
		// jukebox 2.
		list.getAdapter().getView(0, null, list).findViewById(R.id.deleteFromFav).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(q("select id from Fav_Jukeboxes where id='1'"));
		Intent next = clickRow(a, list, 0);
		assertEquals(SelectedjukeboxDetails.class.getName(), next.getComponent().getClassName());
		assertEquals("2", SelectedjukeboxDetails.jukeboxId);
	}
}
