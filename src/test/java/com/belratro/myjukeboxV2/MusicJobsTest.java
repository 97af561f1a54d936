/*
 * Drives the music screens under Robolectric against a test server on the local host. It covers
 * the browse hub, the category track lists, the artist browser with its letter bar, paging, text,
 * voice and suggestion search, an artist's track list, music search and song requests. Each test
 * starts a screen and waits for its list adapter, dialog or toast. It then checks rows and the
 * intent a tap produces. holdTasks and runHeld must be called in that order: the first parks
 * background tasks and the second finishes them off the UI thread, so a test can look between a
 * task's result and its delivery.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Browsing and searching the checked-in jukebox's music, and requesting a song. */
public class MusicJobsTest extends AppTestBase {

	/**
	 * Runs before every test: signs in as customer 101, checks in at jukebox 1, then resets the
	 * static screen state that would otherwise carry over from an earlier test in the same
	 * process.
	 */
	@Before
	public void checkIn() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		TrackList.category = "";
		ArtistBrowser.artistCount = 0;
		ArtistBrowser.charRowMap.clear();
	}

	/**
	 * Waits for the adapter to exist and hold exactly rows items, so a caller waits for one
	 * particular load. For example, after a one-result search, passing 1 returns only once the
	 * 8-row list has been replaced.
	 */
	static ListView loadedList(Activity a, int id, int rows) {
		ListView list = (ListView) a.findViewById(id);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	/**
	 * Casts without a check, so v must be a TextView.
	 */
	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * Builds a fresh row view with no recycled view, so the text read comes from the adapter's
	 * data for that position, not from what is laid out on screen.
	 */
	static String rowText(ListView list, int pos, int viewId) {
		return text(list.getAdapter().getView(pos, null, list).findViewById(viewId));
	}

	/**
	 * Passes the built row view, with the position doubling as the item id, then returns the
	 * intent of whatever activity the click started.
	 */
	static Intent clickRow(Activity a, ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		return waitForNextActivity(a);
	}

	/** Asserts the screen an intent opens and its extras, given as key, value pairs. */
	static void assertOpens(Class<?> screen, Intent i, String... extras) {
		// extras holds key and expected-value pairs at even and odd indexes, so it must have an
		// even length; the key doubles as the assertion message.
		assertEquals(screen.getName(), i.getComponent().getClassName());
		for (int n = 0; n < extras.length; n += 2)
			assertEquals(extras[n], extras[n + 1], i.getStringExtra(extras[n]));
	}

	/** Waits for a dialog other than before that holds the given view (not a progress dialog). */
	static Dialog waitForDialog(Dialog before, int viewId) {
		// Compares by identity against before, so passing null accepts the first dialog of any
		// kind; requiring viewId skips progress dialogs that lack that view.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Taps a side-bar letter as a finger would: down, then up, with no move. */
	static void tapLetter(ViewGroup bar, int index) {
		// Each event is dispatched straight to the letter view at index, at the bar's horizontal
		// middle and y 0; with no ACTION_MOVE between down and up it counts as a tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			bar.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() / 2, 0, 0));
	}

	/** Scrolls the artist list to its last row as a finger would, which pages when more artists exist. */
	static void scrollToEnd(ListView rows) {
		// The list's private scroll listener is read by reflection so its state callbacks can be
		// called directly, framing the jump to the last row as a touch scroll that then goes idle.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(rows, "mOnScrollListener");
		scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		rows.setSelection(rows.getCount() - 1);
		// Idles the main looper so the selection's layout and onScroll calls land before the idle
		// state is reported.
		shadowOf(Looper.getMainLooper()).idle();
		scroll.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Background tasks started after holdTasks wait here until runHeld runs them. */
	final List<Runnable> held = new ArrayList<>();

	void holdTasks() {
		// Each task is only added to held, so its background work and its UI-thread result are
		// both postponed.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	/** Runs the held tasks to their end on another thread, leaving their results queued for the UI thread. */
	void runHeld() throws InterruptedException {
		// The override is cleared first, so tasks started after this point run through the normal
		// executor again.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Runs the held tasks in the order they were started on one separate thread; join returns
		// once all have finished, while their results stay posted to the main looper until it is
		// idled or waited on.
		Thread t = new Thread(() -> held.forEach(Runnable::run));
		t.start();
		t.join();
	}

	@Test
	public void browseHubOpensEachList() {
		BrowseMusic hub = start(BrowseMusic.class);
		// buttons[n] must open a TrackList whose category extra is categories[n]; the two arrays
		// are matched by index.
		int[] buttons = { R.id.btnCharts, R.id.btnNetworkHits, R.id.btnNewReleases, R.id.btnTopHere };
		String[] categories = { "GetChartsTrackList", "GetNetworkHitsTrackList", "GetNewReleasesTrackList", "GetTopHereTrackList" };
		for (int n = 0; n < buttons.length; n++) {
			hub.findViewById(buttons[n]).performClick();
			assertOpens(TrackList.class, waitForNextActivity(hub), "category", categories[n]);
		}
		hub.findViewById(R.id.btnBrowseArtists).performClick();
		assertOpens(ArtistBrowser.class, waitForNextActivity(hub));
		hub.findViewById(R.id.btnSearch).performClick();
		assertOpens(Music_Search.class, waitForNextActivity(hub));
	}

	/** Checks in at a jukebox on its details screen, as the user does, and waits for GetFavStatus. */
	void checkInThroughDetails(String boxId, String name) {
		// These statics are set before the screen starts so it opens on this jukebox.
		SelectedjukeboxDetails.jukeboxId = boxId;
		SelectedjukeboxDetails.jukeboxName = name;
		SelectedjukeboxDetails.coordinates = "51.5,-0.12";
		SelectedjukeboxDetails details = start(SelectedjukeboxDetails.class);
		// Remembered so that waitForDialog skips any dialog already shown and waits for the
		// check-in dialog holding text2.
		Dialog before = ShadowDialog.getLatestDialog();
		details.onCheckInClick(null);
		waitForDialog(before, R.id.text2).findViewById(R.id.dialogButtonOK).performClick();
		// Waiting for the status task to finish means a BrowseMusic started afterwards sees this
		// jukebox's status.
		waitFor(() -> details.statusTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	@Test
	public void favouritesAndHistoryOnlyWhereTheJukeboxHasThem() {
		// Jukebox 1 shows the favourites and history block and jukebox 3 hides it. A new hub is
		// started after the second check-in, because the visibility is checked only on a newly
		// started hub.
		checkInThroughDetails("1", "Blue Anchor Bar");
		BrowseMusic hub = start(BrowseMusic.class);
		assertEquals(View.VISIBLE, hub.findViewById(R.id.layoutFavAndHistory).getVisibility());
		hub.findViewById(R.id.btnMyFavouriteTracks).performClick();
		assertOpens(FavouriteTracks.class, waitForNextActivity(hub));
		hub.findViewById(R.id.btnTrackHistory).performClick();
		assertOpens(TrackHistory.class, waitForNextActivity(hub));

		checkInThroughDetails("3", "Old Mill Inn");
		hub = start(BrowseMusic.class);
		assertEquals(View.GONE, hub.findViewById(R.id.layoutFavAndHistory).getVisibility());
	}

	@Test
	public void trackListTapOpensPlayConfirmation() {
		TrackList list = start(TrackList.class, new Intent().putExtra("category", "GetTopHereTrackList"));
		// The Top Here list from the test server has 3 rows.
		ListView rows = loadedList(list, R.id.list, 3);
		assertEquals("Top Here", list.getActionBar().getTitle());
		assertEquals("Golden Hour", rowText(rows, 0, R.id.title));
		assertEquals("5 plays", rowText(rows, 0, R.id.txtPlays));
		// The image and play URLs in the extras are built on the server's base URL; row 2 (Night
		// Drive) is a local audio track by artist 204.
		String base = "http://127.0.0.1:" + server.port() + "/NsmMobileWs/";
		assertOpens(PlayConfirmation.class, clickRow(list, rows, 2), "track", "307", "track_name", "Night Drive", "artist_name", "Cobalt Drive",
				"artist_id", "204", "track_type", "Audio", "isLocal", "true", "artist_image", base + "images/204.jpg",
				"url_playsong", base + "api/PlayTrack/device-1/1/");
	}

	@Test
	public void eachCategoryHasItsOwnList() {
		// Each case is category extra, expected action bar title and first row title.
		String[][] cases = { { "GetChartsTrackList", "Charts", "Golden Hour" }, { "GetNetworkHitsTrackList", "Network Hits", "Hollow Hills" },
				{ "GetNewReleasesTrackList", "New Releases", "Night Drive" }, { "GetFeaturedTrackList", "Featured Tracks", "Banana Shuffle" } };
		for (String[] c : cases) {
			TrackList list = start(TrackList.class, new Intent().putExtra("category", c[0]));
			ListView rows = (ListView) list.findViewById(R.id.list);
			// Waits only for an adapter to appear, since the row counts differ between categories.
			waitFor(() -> rows.getAdapter() != null);
			assertEquals(c[1], list.getActionBar().getTitle());
			assertEquals(c[2], rowText(rows, 0, R.id.title));
		}
	}

	@Test
	public void trackListServerFailureShowsToast() {
		// Port 1 on the local host has no test server, so the load fails: a toast, a closed
		// progress dialog and no adapter at all.
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		TrackList list = start(TrackList.class, new Intent().putExtra("category", "GetChartsTrackList"));
		assertEquals("Unable to Connect to Server", waitForToast());
		assertFalse(list.progressDialog.isShowing());
		assertEquals(null, ((ListView) list.findViewById(R.id.list)).getAdapter());
	}

	@Test
	public void trackListKeepsItsRowsWhileAnotherListLoads() {
		TrackList first = start(TrackList.class, new Intent().putExtra("category", "GetTopHereTrackList"));
		ListView rows = loadedList(first, R.id.list, 3);
		// A second TrackList loading a different category must not touch the first screen's rows.
		// Waiting for its progress dialog to close makes sure its load has ended before the first
		// list is checked.
		TrackList second = start(TrackList.class, new Intent().putExtra("category", "GetNetworkHitsTrackList"));
		waitFor(() -> !second.progressDialog.isShowing());
		assertEquals(3, rows.getAdapter().getCount());
		assertOpens(PlayConfirmation.class, clickRow(first, rows, 0), "track", "301", "track_name", "Golden Hour");
	}

	@Test
	public void trackListTypeMenuRoutesEachRow() {
		TrackListType menu = start(TrackListType.class);
		// The menu has 8 rows: five categories in the order below, then the map, my tracks and the
		// artist browser at positions 5, 6 and 7.
		ListView rows = loadedList(menu, R.id.listMain, 8);
		String[] categories = { "GetNetworkHitsTrackList", "GetTopHereTrackList", "GetFeaturedTrackList", "GetNewReleasesTrackList", "GetChartsTrackList" };
		for (int n = 0; n < categories.length; n++)
			assertOpens(TrackList.class, clickRow(menu, rows, n), "category", categories[n]);
		assertOpens(MapViewV2.class, clickRow(menu, rows, 5));
		assertOpens(MyTracks.class, clickRow(menu, rows, 6));
		assertOpens(ArtistBrowser.class, clickRow(menu, rows, 7));
	}

	@Test
	public void artistBrowserListsArtistsAndOpensOne() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		// 8 artists load, and artistCount records the total the jukebox reported. Row 3 is the
		// first B artist, so it carries the B letter header.
		ListView rows = loadedList(browser, R.id.listMain, 8);
		assertEquals(8, ArtistBrowser.artistCount);
		assertEquals("9 Lives", rowText(rows, 0, R.id.artistName));
		assertEquals("B", rowText(rows, 3, R.id.txtAlphaText));
		assertOpens(ArtistSelection.class, clickRow(browser, rows, 1), "artistID", "201", "artistName", "Amber Skies");
	}

	@Test
	public void artistBrowserPagesOnlyBelowTheArtistCount() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		ListAdapter first = rows.getAdapter();
		Dialog before = ShadowDialog.getLatestDialog();
		// With artistCount 8 equal to the 8 rows shown, scrolling to the end starts no load: no
		// new dialog and the same adapter.
		scrollToEnd(rows);
		assertSame(before, ShadowDialog.getLatestDialog()); // no page load started
		assertSame(first, rows.getAdapter());
		ArtistBrowser.artistCount = 100; // as if the jukebox held more artists than loaded
		scrollToEnd(rows);
		waitFor(() -> rows.getAdapter() != first);
		// The next page starts at offset 8, just past the rows already loaded.
		assertEquals(8, ArtistBrowser.pageOffset);
	}

	@Test
	public void artistBrowserLetterIndexGreysEmptyLettersAndSelects() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		ListAdapter first = rows.getAdapter();
		ViewGroup bar = (ViewGroup) browser.findViewById(R.id.layout_alphaslider);
		// Tapping M loads the letters' initials and M's artists, which again moves the offset to
		// 8.
		tapLetter(bar, 13); // 'M'
		waitFor(() -> rows.getAdapter() != first);
		assertEquals(8, ArtistBrowser.pageOffset);
		GridLayout grid = (GridLayout) browser.findViewById(R.id.gridLayoutAlphaChars);
		for (int n = 0; n < grid.getChildCount(); n++) {
			TextView letter = (TextView) grid.getChildAt(n);
			// Only letters that start a loaded artist name stay clickable and keep a colour other
			// than grey; every other letter is grey and unclickable.
			boolean used = "#ABCDEM".contains(letter.getText());
			assertEquals(letter.getText().toString(), used, letter.isClickable());
			assertEquals(letter.getText().toString(), used, letter.getCurrentTextColor() != Color.GRAY);
		}
	}

	@Test
	public void artistBrowserSearchesTextVoiceAndSuggests() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		AutoCompleteTextView box = (AutoCompleteTextView) browser.findViewById(R.id.autoCompleteTextView);
		// A two-letter search is refused with a toast and leaves the 8 rows in place.
		box.setText("am");
		browser.findViewById(R.id.btnSearchArtist).performClick();
		assertEquals("Enter 3 or more characters ", waitForToast());
		assertEquals(8, rows.getAdapter().getCount());

		// A four-letter search replaces the list with the single match, and the suggestion
		// dropdown also ends with that one entry.
		box.setText("ambe");
		browser.findViewById(R.id.btnSearchArtist).performClick();
		loadedList(browser, R.id.listMain, 1);
		assertEquals("Amber Skies", rowText(rows, 0, R.id.artistName));
		waitFor(() -> box.getAdapter().getCount() == 1);
		assertEquals("Amber Skies", text(box.getAdapter().getView(0, null, rows)));

		AppState.signalRVersion = 2000; // set from the Blue Anchor Bar's SignalRVersion at check-in
		browser.findViewById(R.id.btnMic).performClick();
		Intent voice = shadowOf(browser).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		// The recognizer returns two candidates; only the first, river, goes into the box and is
		// searched, giving the single artist Aurora Lane.
		shadowOf(browser).receiveResult(voice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("river", "rover"))));
		assertEquals("river", box.getText().toString());
		waitFor(() -> rows.getAdapter().getCount() == 1 && "Aurora Lane".equals(rowText(rows, 0, R.id.artistName)));
	}

	@Test
	public void artistSelectionListsFiltersAndScrolls() {
		ArtistSelection artist = start(ArtistSelection.class, new Intent().putExtra("artistID", "203").putExtra("artistName", "Brass Monkeys"));
		// Artist 203 has 2 tracks; row 1, Tin Roof, starts the T group, so it shows the T header
		// and its cost of 2 credits.
		ListView rows = loadedList(artist, R.id.list, 2);
		assertEquals("2 Songs", text(artist.findViewById(R.id.txtTracksount)));
		View tinRoof = rows.getAdapter().getView(1, null, rows);
		assertEquals(View.VISIBLE, tinRoof.findViewById(R.id.txtAlphaText).getVisibility());
		assertEquals("T", text(tinRoof.findViewById(R.id.txtAlphaText)));
		assertEquals("2 CR", text(tinRoof.findViewById(R.id.creditsCost)));
		assertOpens(PlayConfirmation.class, clickRow(artist, rows, 1), "track", "306", "track_type", "Video", "isLocal", "false", "artist_id", "203");

		ViewGroup bar = (ViewGroup) artist.findViewById(R.id.layout_alphaslider);
		// Letters with no track, such as A at index 1, turn grey once the letter bar is built,
		// while B, which has a track, does not.
		waitFor(() -> ((TextView) bar.getChildAt(1)).getCurrentTextColor() == Color.GRAY);
		assertTrue(((TextView) bar.getChildAt(2)).getCurrentTextColor() != Color.GRAY); // 'B'
		tapLetter(bar, 20); // 'T'
		// Tapping T moves the list to row 1; Math.max accepts either a selection or a scroll,
		// whichever the tap produced.
		assertEquals(1, Math.max(rows.getSelectedItemPosition(), rows.getFirstVisiblePosition()));

		((EditText) artist.findViewById(R.id.edittxt_trackfilter)).setText("TI");
		// Typing TI narrows the list to the one title containing it; the filtered row still opens
		// track 306.
		ListView filtered = loadedList(artist, R.id.list, 1);
		assertEquals("Tin Roof", rowText(filtered, 0, R.id.title));
		assertEquals("306", clickRow(artist, filtered, 0).getStringExtra("track"));
	}

	@Test
	public void musicSearchFindsByArtistOrTrackAndRequests() {
		Music_Search search = start(Music_Search.class);
		EditText text = (EditText) search.findViewById(R.id.txtSearch);
		// The search button is found as the second child of the text field's parent rather than by
		// id.
		View searchButton = ((ViewGroup) text.getParent()).getChildAt(1);
		text.setText("amber");
		searchButton.performClick();
		ListView rows = loadedList(search, R.id.list, 2);
		assertEquals("Golden Hour", rowText(rows, 0, R.id.title));
		// Searching amber in artist mode finds two tracks; row 1 carries the artist name and the
		// play URL on the test server.
		assertOpens(PlayConfirmation.class, clickRow(search, rows, 1), "track", "302", "track_name", "Paper Kites", "artist_name", "Amber Skies",
				"url_playsong", "http://127.0.0.1:" + server.port() + "/NsmMobileWs/api/PlayTrack/device-1/1/");

		((RadioButton) search.findViewById(R.id.radioTrack)).setChecked(true);
		text.setText("river");
		searchButton.performClick();
		waitFor(() -> rows.getAdapter().getCount() == 1 && "Slow River".equals(rowText(rows, 0, R.id.title)));

		// A search with no results shows a toast, and the last child of the list's parent opens
		// RequestSong.
		text.setText("Blue Moon");
		searchButton.performClick();
		assertEquals("No music found. You can request it.", waitForToast());
		ViewGroup root = (ViewGroup) rows.getParent();
		root.getChildAt(root.getChildCount() - 1).performClick(); // "Request a song"
		Intent request = waitForNextActivity(search);
		assertOpens(RequestSong.class, request, "searchtext", "Blue Moon");
		// Mode 6 puts the search text in the track field and leaves the artist field empty, while
		// requestSongSendsTheRequest uses mode 5, which fills the artist field.
		assertEquals(6, request.getIntExtra("searchmode", 0));
		RequestSong song = start(RequestSong.class, request);
		assertEquals("Blue Moon", text(song.findViewById(R.id.autoCompleteTextViewTrack)));
		assertEquals("", text(song.findViewById(R.id.autoCompleteTextViewArtist)));
	}

	@Test
	public void requestSongSendsTheRequest() {
		// Mode 5 puts Amber Skies in the artist field; the test supplies only the track.
		RequestSong song = start(RequestSong.class, new Intent().putExtra("searchmode", 5).putExtra("searchtext", "Amber Skies"));
		((TextView) song.findViewById(R.id.autoCompleteTextViewTrack)).setText("Blue Moon");
		song.findViewById(R.id.btnRequestSong).performClick();
		Dialog done = waitForDialog(null, R.id.jbdescription);
		assertEquals("Song request has been submitted successfully.", text(done.findViewById(R.id.jbdescription)));
		// The request is recorded by the server as jukebox 1, customer 101, artist and track,
		// joined by bars.
		assertTrue(server.songRequests().contains("1|101|Amber Skies|Blue Moon"));
		done.findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(song.isFinishing());
	}

	@Test
	public void requestSongRefusesEmptyFieldsAndReportsFailure() {
		// The count before the test lets the end check that the failed request sent nothing.
		int sent = server.songRequests().size();
		RequestSong song = start(RequestSong.class);
		TextView artist = (TextView) song.findViewById(R.id.autoCompleteTextViewArtist);
		TextView track = (TextView) song.findViewById(R.id.autoCompleteTextViewTrack);
		track.setText("Blue Moon");
		song.onRequestSongClick(null);
		assertEquals("please enter artist name.", ShadowToast.getTextOfLatestToast());
		artist.setText("Amber Skies");
		// A track of one space is refused like an empty one, so blank input counts as missing;
		// neither refusal opens a dialog.
		track.setText(" ");
		song.onRequestSongClick(null);
		assertEquals("please enter track name.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, ShadowDialog.getLatestDialog());

		// Once the server cannot be reached, the failure is reported in a dialog rather than a
		// toast, and the server's request count stays the same.
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		track.setText("Blue Moon");
		song.onRequestSongClick(null);
		assertEquals("Unable to connect to server", text(waitForDialog(null, R.id.jbdescription).findViewById(R.id.jbdescription)));
		assertEquals(sent, server.songRequests().size());
	}

	/** The rows the artist list shows change only when a load ends; a failed page load keeps them and says so. */
	@Test
	public void artistBrowserRowsChangeOnlyWhenALoadEnds() throws Exception {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		ListAdapter first = rows.getAdapter();
		// A page load that cannot connect shows a toast and keeps the 8 rows loaded before it.
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		ArtistBrowser.artistCount = 100;
		scrollToEnd(rows);
		assertEquals("Unable to Connect to Server", waitForToast());
		assertEquals(8, rows.getAdapter().getCount());

		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:" + server.port() + "/").commit();
		holdTasks();
		((TextView) browser.findViewById(R.id.autoCompleteTextView)).setText("ambe");
		browser.findViewById(R.id.btnSearchArtist).performClick();
		// The old adapter still holding 8 items shows the background work did not change the shown
		// rows; only after the main looper delivers the result does the list show 1 row.
		runHeld(); // the search has its result; the list has not been told yet
		assertEquals(8, first.getCount());
		loadedList(browser, R.id.listMain, 1);
	}

	/** A search refused for being short leaves paging by scroll working. */
	@Test
	public void artistBrowserShortSearchKeepsPaging() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		ListAdapter first = rows.getAdapter();
		((TextView) browser.findViewById(R.id.autoCompleteTextView)).setText("am");
		browser.findViewById(R.id.btnSearchArtist).performClick();
		assertEquals("Enter 3 or more characters ", waitForToast());
		// After the refused search, raising artistCount above the loaded rows must still let a
		// scroll to the end fetch another page.
		ArtistBrowser.artistCount = 100;
		scrollToEnd(rows);
		waitFor(() -> rows.getAdapter() != first);
	}

	/** A quick second tap cancels the first load; its cancel closes its own dialog and leaves the newer load's. */
	@Test
	public void artistBrowserSecondTapKeepsTheNewerLoad() throws Exception {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListAdapter first = loadedList(browser, R.id.listMain, 8).getAdapter();
		// Holding tasks keeps both searches pending, so the second tap happens while the first
		// load is still open.
		holdTasks();
		((TextView) browser.findViewById(R.id.autoCompleteTextView)).setText("ambe");
		View search = browser.findViewById(R.id.btnSearchArtist);
		search.performClick();
		Dialog firstDialog = browser.progressDialog;
		search.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first load's dialog is closed by its cancel, while the dialog of the load that
		// replaced it stays open.
		assertFalse(firstDialog.isShowing());
		assertTrue(browser.progressDialog.isShowing());

		ViewGroup bar = (ViewGroup) browser.findViewById(R.id.layout_alphaslider);
		// The same holds for two quick letter taps: the A tap replaces the load the M tap started.
		tapLetter(bar, 13); // 'M', whose initials load starts
		firstDialog = browser.progressDialog;
		tapLetter(bar, 1); // 'A'
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(firstDialog.isShowing());
		assertTrue(browser.progressDialog.isShowing());
		// Once the held tasks finish, the newest load fills the list and closes its dialog.
		runHeld();
		waitFor(() -> ((ListView) browser.findViewById(R.id.listMain)).getAdapter() != first && !browser.progressDialog.isShowing());
	}

	/** Leaving during the first load and coming back loads the list; a closed screen is not reloaded. */
	@Test
	public void artistBrowserResumeRestartsTheFirstLoad() throws Exception {
		// Tasks are held so the first load is still pending when the screen pauses and resumes;
		// after they run, the list still reaches 8 rows.
		holdTasks();
		ActivityController<ArtistBrowser> c = Robolectric.buildActivity(ArtistBrowser.class, new Intent()).setup();
		c.pause().resume();
		runHeld();
		loadedList(c.get(), R.id.listMain, 8);

		c.pause().stop().destroy();
		Dialog last = ShadowDialog.getLatestDialog();
		// Once the screen is destroyed, reloadArtists shows no new dialog.
		ArtistBrowser.reloadArtists();
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	/** The artist suggestions count what the box was given, not what a newer fetch holds. */
	@Test
	public void artistBrowserSuggestionCountMatchesItsItems() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		AutoCompleteTextView box = (AutoCompleteTextView) browser.findViewById(R.id.autoCompleteTextView);
		box.setText("ambe");
		waitFor(() -> box.getAdapter().getCount() == 1);
		// false stops this setText from filtering, so the adapter keeps the one suggestion from
		// ambe.
		box.setText("a", false);
		Filter next = ((Filterable) box.getAdapter()).getFilter(); // a newer fetch, not yet published
		// Calls the filter's background step by reflection with nothing published; the count must
		// still match the 1 item the box was last given.
		ReflectionHelpers.callInstanceMethod(next, "performFiltering", ReflectionHelpers.ClassParameter.from(CharSequence.class, "a"));
		assertEquals(1, box.getAdapter().getCount());
	}

	/** Closing the artist screen while its tracks load closes the dialog and drops the load. */
	@Test
	public void artistSelectionClosedWhileLoading() throws Exception {
		holdTasks();
		// The screen is destroyed while its track load is held, and its progress dialog is already
		// closed by then.
		ArtistSelection artist = Robolectric.buildActivity(ArtistSelection.class, new Intent().putExtra("artistID", "203")).setup().pause().stop().destroy().get();
		assertFalse(artist.progressDialog.isShowing());
		runHeld();
		shadowOf(Looper.getMainLooper()).idle();
		// Running the load after destroy and idling the looper still leaves the list without an
		// adapter.
		assertEquals(null, ((ListView) artist.findViewById(R.id.list)).getAdapter());
	}

	/** After the letters' initials fail to load, the next letter loads them and its artists. */
	@Test
	public void artistBrowserLettersWorkAfterAFailedInitialsLoad() {
		ArtistBrowser browser = start(ArtistBrowser.class);
		ListView rows = loadedList(browser, R.id.listMain, 8);
		ListAdapter first = rows.getAdapter();
		ViewGroup bar = (ViewGroup) browser.findViewById(R.id.layout_alphaslider);
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:1/").commit();
		// The first M tap fails against port 1 and closes its dialog; with the real port back, the
		// next M tap loads both the initials and M's artists, at offset 8.
		tapLetter(bar, 13); // 'M'
		waitFor(() -> !browser.progressDialog.isShowing());
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:" + server.port() + "/").commit();
		tapLetter(bar, 13);
		waitFor(() -> rows.getAdapter() != first);
		assertEquals(8, ArtistBrowser.pageOffset);
	}
}
