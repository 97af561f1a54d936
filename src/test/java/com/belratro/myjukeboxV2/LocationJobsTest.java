/*
 * Exercises MapViewV2 (nearby list, map markers, favourites, location fallback),
 * SelectedjukeboxDetails, MainMenu and its options menu and header. reset puts AppState into a
 * signed-in state for customer 101 with 10 credits and saves the default uncaught exception
 * handler, so restoreHandler can put it back after each test. openMap builds the activity step by
 * step so the shadow LocationManager can be configured after create and before the remaining
 * lifecycle steps run. Results are read from the adapters, the next started intent and the latest
 * dialog, polling with waitFor where loading is asynchronous.
 */
package com.belratro.myjukeboxV2;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

/** Nearby jukeboxes, jukebox details, main menu, options menu and header. */
public class LocationJobsTest extends AppTestBase {

	static final String DETAILS = SelectedjukeboxDetails.class.getName();
	/**
	 * The default handler before each test, put back after it so screens that set their own cannot
	 * leak into later tests.
	 */
	Thread.UncaughtExceptionHandler savedHandler;
	/**
	 * The LocationManager shadow of the screen from the last openMap call.
	 */
	ShadowLocationManager locations;

	@Before
	public void reset() {
		savedHandler = Thread.getDefaultUncaughtExceptionHandler();
		AppState.userName = "";
		AppState.setCustomerId("101");
		AppState.setCredits("10");
		// This static survives between tests; resetting it to 0 means the check for 51.5080 proves
		// the current run set it.
		SelectedjukeboxDetails.currentLatitude = 0;
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(savedHandler);
	}

	static Location fix(String provider, double lat, double lng) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Opens the map with GPS on or off and, unless lat is null, a cached GPS fix there. */
	ActivityController<MapViewV2> openMap(boolean gps, Double lat, Double lng) {
		// Only create runs here, so provider state and the cached fix are in place before start
		// and resume.
		ActivityController<MapViewV2> c = Robolectric.buildActivity(MapViewV2.class, new Intent(app, MapViewV2.class)).create();
		locations = shadowOf((LocationManager) c.get().getSystemService(LocationManager.class));
		locations.setProviderEnabled(GPS_PROVIDER, gps);
		if (lat != null)
			locations.setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, lat, lng));
		return c.start().postCreate(null).resume().visible();
	}

	static ListView loadedList(Activity a) {
		ListView list = a.findViewById(R.id.listViewNearbyJukeboxes);
		// Waits for an adapter holding exactly 4 rows, the number of jukeboxes these tests expect
		// near central London.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return list;
	}

	static String row(ListView list, int i, int id) {
		// Builds the row view straight from the adapter with no recycled view, so no layout pass
		// is needed.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString();
	}

	static String next(Activity a) {
		// Throws NullPointerException if nothing was started, which fails the test.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	static String dialogTitle() {
		// ProgressDialog spinners are skipped, so this waits for a real dialog that is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	static void clickDialog(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	static void addFavourite(String id, String name, String user) {
		// Values are, in order, id, name, description, coordinates and owning user id.
		NSM_home.controller.database.execSQL("insert into Fav_Jukeboxes values (?,?,?,?,?)",
				new Object[] { id, name, "desc", "51.5155,-0.0922", user });
	}

	@Test
	public void nearbyListsJukeboxesInMilesAndMarkersOpenDetails() {
		// The fix at 51.5080,-0.1290 is about 0.1 miles from Blue Anchor Bar at 51.5074,-0.1278.
		MapViewV2 a = openMap(true, 51.5080, -0.1290).get();
		ListView list = loadedList(a);
		assertEquals("Blue Anchor Bar", row(list, 0, R.id.txtJukeBoxName));
		assertEquals("High Street bar", row(list, 0, R.id.txtJukeBoxLocation));
		assertEquals("0.1 miles", row(list, 0, R.id.txtDistance));
		assertEquals("Old Mill Inn", row(list, 3, R.id.txtJukeBoxName));
		assertEquals("4.0 miles", row(list, 3, R.id.txtDistance));
		assertEquals(51.5080, SelectedjukeboxDetails.currentLatitude, 1e-9);
		// Row 1 is Station Cafe, id 4, so a click opens its details with that id.
		list.performItemClick(null, 1, 0);
		assertEquals(DETAILS, next(a));
		assertEquals("4", SelectedjukeboxDetails.jukeboxId);

		// The second tab hides the list and shows the map.
		a.findViewById(R.id.tab2).performClick();
		assertEquals(View.INVISIBLE, list.getVisibility());
		GoogleMap[] map = new GoogleMap[1];
		((MapFragment) a.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> map[0] = g);
		Marker blue = null;
		for (Marker m : map[0].getMarkers())
			if (m.getTitle().trim().equals("Blue Anchor Bar"))
				blue = m;
		assertTrue(map[0].clickMarker(blue));
		assertEquals(DETAILS, next(a));
		assertEquals("1", SelectedjukeboxDetails.jukeboxId);
		assertEquals("High Street bar", SelectedjukeboxDetails.jukeboxDescription);
		assertEquals("51.5074,-0.1278", SelectedjukeboxDetails.coordinates);

		// A second jukebox at the same spot: the marker offers a chooser.
		Element first = (Element) a.nearbyJukeboxNodes.item(0);
		// The clone keeps the first jukebox's coordinates and gets id 9 and name Twin Bar;
		// appended to the same parent, it is in the node list the marker click reads.
		Element twin = (Element) first.cloneNode(true);
		twin.getElementsByTagName("id").item(0).setTextContent("9");
		twin.getElementsByTagName("Name").item(0).setTextContent("Twin Bar");
		first.getParentNode().appendChild(twin);
		map[0].clickMarker(blue);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// With two jukeboxes at one spot the chooser lists both, and picking item 1 opens Twin
		// Bar.
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		shadowOf(chooser).clickOnItem(1);
		assertEquals(DETAILS, next(a));
		assertEquals("9", SelectedjukeboxDetails.jukeboxId);
		assertEquals("Twin Bar", SelectedjukeboxDetails.jukeboxName);
	}

	@Test
	public void favouritesTabShowsAndDeletesOwnFavourite() {
		// The same jukebox is a favourite of customers 101 and 102; only 101's appears, and
		// deleting it leaves 102's row, so one row remains.
		addFavourite("2", "Harbour Tavern", "101");
		addFavourite("2", "Harbour Tavern", "102");
		MapViewV2 a = openMap(true, 51.5080, -0.1290).get();
		ListView favs = a.findViewById(R.id.listViewMyFavourites);
		assertEquals(View.VISIBLE, favs.getVisibility());
		assertEquals("Harbour Tavern", row(favs, 0, R.id.txtJukeBoxName));
		favs.performItemClick(null, 0, 0);
		assertEquals(DETAILS, next(a));
		assertEquals("2", SelectedjukeboxDetails.jukeboxId);
		favs.getAdapter().getView(0, null, favs).findViewById(R.id.deleteFromFav).performClick();
		assertEquals(0, favs.getAdapter().getCount());
		assertEquals(1, NSM_home.controller.database.rawQuery("select * from Fav_Jukeboxes", null).getCount());
	}

	@Test
	public void noJukeboxesNearOrNoConnectionGiveDialogs() throws Exception {
		// New York has no jukebox nearby, so a dialog appears and its OK button finishes the
		// screen.
		MapViewV2 far = openMap(true, 40.7128, -74.0060).get();
		assertEquals("No Jukeboxes Available Near You", dialogTitle());
		clickDialog(R.id.dialogButtonOK);
		assertTrue(far.isFinishing());

		// With a favourite saved, the same far position gives a toast instead of the dialog.
		addFavourite("1", "Blue Anchor Bar", "101");
		openMap(true, 40.7128, -74.0060);
		assertEquals("No jukeboxes are currently online near you.", waitForToast());

		int closed;
		// The socket is closed before the port is used, so nothing listens there and requests fail
		// to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		app.getSharedPreferences("baseUrl", 0).edit().putString("baseUrl", "http://127.0.0.1:" + closed + "/").commit();
		// Clears earlier dialogs so dialogTitle finds the one from this opening.
		ShadowDialog.reset();
		openMap(true, 51.5080, -0.1290);
		assertEquals("Unable to Connect to Our Servers", dialogTitle());
	}

	@Test
	public void withoutCachedFixWaitsForUpdatesThenFallsBack() {
		MapViewV2 a = openMap(true, null, null).get();
		// Without a cached fix the screen waits on one GPS listener.
		assertEquals(1, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
		// After 16 seconds the GPS listener has been replaced by a network one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertEquals(0, locations.getLocationUpdateListeners(GPS_PROVIDER).size());
		assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size());
		// After 15 more seconds, 31 in all, the screen asks for high accuracy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("Enable High Accuracy", dialogTitle());

		// A fix arriving later still loads the list, with distances.
		locations.simulateLocation(fix(GPS_PROVIDER, 51.5080, -0.1290));
		ListView list = loadedList(a);
		// The distance column shows once a fix is known.
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.txtDistance).getVisibility());
	}

	@Test
	public void gpsOffPromptsOnceThenUsesNetworkLocation() {
		// With GPS off the screen prompts, and OK opens the location settings.
		ActivityController<MapViewV2> c = openMap(false, null, null);
		assertEquals("Enable Location Services", dialogTitle());
		clickDialog(R.id.dialogButtonOK);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(c.get()).getNextStartedActivity().getAction());
		// Back from the settings with GPS still off: no second prompt, the network provider is used.
		c.pause().resume();
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing() && !(d instanceof ProgressDialog));
		// A network fix is enough to load the list.
		locations.simulateLocation(fix(NETWORK_PROVIDER, 51.5080, -0.1290));
		loadedList(c.get());
	}

	@Test
	public void fallbackAfterTimeoutLeavesNoSpinnerUp() {
		openMap(true, null, null);
		// 31 seconds covers both waits seen above, 16 then 15.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("Enable High Accuracy", dialogTitle());
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
	}

	SelectedjukeboxDetails openDetails(String id, String name, String desc, String coordinates) {
		// The details screen reads its jukebox from these statics, so they must be set before
		// start.
		SelectedjukeboxDetails.jukeboxId = id;
		SelectedjukeboxDetails.jukeboxName = name;
		SelectedjukeboxDetails.jukeboxDescription = desc;
		SelectedjukeboxDetails.coordinates = coordinates;
		return start(SelectedjukeboxDetails.class);
	}

	@Test
	public void checkInThroughDialogOpensMainMenu() {
		SelectedjukeboxDetails d = openDetails("1", "Blue Anchor Bar", "High Street bar", "51.5074,-0.1278");
		d.findViewById(R.id.imgCheckin).performClick();
		assertEquals("Check in", dialogTitle());
		clickDialog(R.id.dialogButtonOK);
		assertEquals("1", AppState.getCheckedInLocation());
		assertEquals("Blue Anchor Bar", AppState.getCheckInName());
		// Check-in raises signalRVersion from the 1000 set in the base setup to 2000.
		assertEquals(2000, AppState.signalRVersion);
		assertEquals(MainMenu.class.getName(), next(d));
		// Stored as "lng,lat", -0.1278,51.5074, the reverse of the coordinates passed in.
		assertEquals("-0.1278,51.5074", app.getSharedPreferences("SavedData", 0).getString("LastJukeboxLocation", ""));
		// The offline flag turns on later, after the background status check for box 1.
		waitFor(() -> AppState.offlineMode);
	}

	@Test
	public void detailsRules() {
		// Box 3 has no favourites feature: the offline flag stays off.
		AppState.offlineMode = true;
		// Box 3 is opened with the offline flag on; once the status task finishes the flag is off.
		SelectedjukeboxDetails d = openDetails("3", "Old Mill Inn", "Riverside inn", "51.47,-0.2");
		d.findViewById(R.id.imgCheckin).performClick();
		dialogTitle();
		clickDialog(R.id.dialogButtonOK);
		waitFor(() -> d.statusTask.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(AppState.offlineMode);

		// Checked in here: check out clears the location and shows Check In again.
		SelectedjukeboxDetails here = openDetails("3", "Old Mill Inn", "Riverside inn", "51.47,-0.2");
		here.findViewById(R.id.imgCheckout).performClick();
		assertEquals("", AppState.getCheckedInLocation());
		assertEquals("Checked out successfully", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, here.findViewById(R.id.imgCheckin).getVisibility());

		ShadowDialog.reset();
		// Box 4 is inactive, so check in shows the Inactive Jukebox dialog.
		SelectedjukeboxDetails inactive = openDetails("4", "Station Cafe", "Closed for refit", "51.53,-0.124");
		inactive.findViewById(R.id.imgCheckin).performClick();
		assertEquals("Inactive Jukebox", dialogTitle());

		// Adding to favourites also finishes the screen; a second add from a new screen reports
		// the duplicate.
		inactive.findViewById(R.id.btnAddToFav).performClick();
		assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast());
		assertTrue(inactive.isFinishing());
		openDetails("4", "Station Cafe", "Closed for refit", "51.53,-0.124").findViewById(R.id.btnAddToFav).performClick();
		assertEquals("This jukebox is already in Favourites", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainMenuOpensScreensAndWarnsOnBack() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		MainMenu m = start(MainMenu.class);
		// Each button starts one screen, and next reads them in click order.
		m.findViewById(R.id.btnAddCredits).performClick();
		assertEquals(TransfercreditNew.class.getName(), next(m));
		m.findViewById(R.id.btnBrowseMusic).performClick();
		assertEquals(BrowseMusic.class.getName(), next(m));
		m.findViewById(R.id.btnChangeLocation).performClick();
		assertEquals(MapViewV2.class.getName(), next(m));
		// One back press only shows the toast and leaves the screen open.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Click Twice to Close.", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());

		AppState.setCheckedInLocation("");
		// Without a checked-in location MainMenu sends the user straight to MapViewV2.
		assertEquals(MapViewV2.class.getName(), next(start(MainMenu.class)));
	}

	@Test
	public void optionsMenuOpensScreensAndExits() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		MainMenu m = start(MainMenu.class);
		// onOptionsItemSelected returns true when the menu item is handled.
		assertTrue(m.onOptionsItemSelected(new RoboMenuItem(R.id.faq)));
		assertEquals(FAQ.class.getName(), next(m));
		m.onOptionsItemSelected(new RoboMenuItem(R.id.favourites));
		assertEquals(MyFavouritesNew.class.getName(), next(m));
		// The home item finishes the menu.
		m.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(m.isFinishing());

		// On both screens Exit starts NSM_home and finishes; NSM_home started with that intent
		// then finishes too.
		for (Activity a : new Activity[] { start(MainMenu.class), start(Privacy_policy.class) }) {
			a.onOptionsItemSelected(new RoboMenuItem(R.id.Exit));
			Intent home = shadowOf(a).getNextStartedActivity();
			assertEquals(NSM_home.class.getName(), home.getComponent().getClassName());
			assertTrue(a.isFinishing());
			assertTrue(start(NSM_home.class, home).isFinishing());
		}
	}

	@Test
	public void headerShowsCreditsAndCheckedInName() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		// Kept as a controller so the screen can be paused and resumed.
		ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class, new Intent(app, MainMenu.class)).setup();
		TextView credits = c.get().findViewById(R.id.txtHeaderCredits);
		assertEquals("Credits: 10", credits.getText().toString());
		assertEquals("Checked in at: Blue Anchor Bar", ((TextView) c.get().findViewById(R.id.txtHeaderLocation)).getText().toString());
		// The header picks up the new balance on resume, from 10 to 7.
		AppState.setCredits("7");
		c.pause().resume();
		assertEquals("Credits: 7", credits.getText().toString());
	}
}
