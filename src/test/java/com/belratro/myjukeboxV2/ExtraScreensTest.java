/*
 * Exercises MapViewV2Old and PlaytrackLocalActivity under Robolectric. openMap grants location
 * permissions, sets the GPS provider, starts the screen and, with GPS on, delivers one fix and
 * then reads the markers from the map fragment's GoogleMap, keeping it in the google field for
 * tap. Taps go through GoogleMap.clickMarker and results are read from the latest dialog's views
 * through dialogText. The player tests register a three-minute duration for the file path the
 * player opens, so ShadowMediaPlayer can prepare and play it.
 */
package com.belratro.myjukeboxV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The older map screen (MapViewV2Old) and the local track player (PlaytrackLocalActivity). */
public class ExtraScreensTest extends AppTestBase {

	/**
	 * The screen opened by the last openMap call.
	 */
	MapViewV2Old map;
	/**
	 * Set by the getMapAsync callback in openMap and used by tap.
	 */
	GoogleMap google;

	/** Opens MapViewV2Old with GPS on or off; with a fix, delivers it and returns the map's markers. */
	List<Marker> openMap(boolean gps, double lat, double lng) {
		// With these granted, permission checks return granted, so no runtime prompt is involved.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		map = start(MapViewV2Old.class);
		if (!gps)
			return null;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		shadowOf(lm).simulateLocation(fix);
		// An always-true condition makes waitFor idle the main looper exactly once, letting the
		// delivered fix and the work it posts run before the markers are read.
		waitFor(() -> true);
		((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> google = g);
		return google.getMarkers();
	}

	/** Taps the marker and waits for the dialog the box status check leads to. */
	String tap(Marker marker) {
		// clickMarker returns true when the screen's marker listener consumed the click.
		assertTrue(google.clickMarker(marker));
		// The status check answers asynchronously, so this polls until the dialog's description is
		// filled in.
		waitFor(() -> !dialogText(R.id.jbdescription).isEmpty());
		return dialogText(R.id.jbdescription);
	}

	/**
	 * Returns "" when there is no dialog or no such view, so waitFor can poll it before the dialog
	 * exists.
	 */
	static String dialogText(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView v = d == null ? null : d.findViewById(id);
		return v == null ? "" : v.getText().toString();
	}

	@Test
	public void mapLoadsNearbyJukeboxesAndChecksIntoOne() {
		// The checked-in location starts empty, so the check-in below is visible in AppState.
		signInAndCheckIn("101", "10", "", "");
		List<Marker> markers = openMap(true, 51.5074, -0.1278);
		List<String> names = new ArrayList<>();
		for (Marker m : markers)
			names.add(m.getTitle().trim());
		// Titles are trimmed before comparing, and the four markers come in this order.
		assertEquals(List.of("Blue Anchor Bar", "Station Cafe", "Harbour Tavern", "Old Mill Inn"), names);
		assertEquals(51.5074, markers.get(0).getPosition().latitude, 1e-9);
		assertEquals(-0.1278, markers.get(0).getPosition().longitude, 1e-9);

		assertEquals("High Street bar", tap(markers.get(0)));
		assertEquals("Are you sure you want to check into this Jukebox?", dialogText(R.id.text2));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertEquals("1", AppState.getCheckedInLocation());
		assertEquals("Blue Anchor Bar", AppState.getCheckInName());
		// The screen stores the coordinates as "lat,lng".
		assertEquals("51.5074,-0.1278", app.getSharedPreferences("SavedData", 0).getString("LastJukeboxLocation", ""));
		assertEquals(TrackListType.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	@Test
	public void mapSaysWhenAJukeboxIsInactiveAndClosesWhenNoneIsNear() {
		signInAndCheckIn("101", "10", "", "");
		List<Marker> markers = openMap(true, 51.5074, -0.1278);
		// The second marker, Station Cafe, is inactive; tapping it leaves the checked-in location
		// empty.
		assertTrue(tap(markers.get(1)).startsWith("It seems that this Jukebox is inactive"));
		assertEquals("", AppState.getCheckedInLocation());

		// At 10,10 no jukebox is near, so there are no markers and an error dialog whose OK button
		// closes the screen.
		assertTrue(openMap(true, 10.0, 10.0).isEmpty());
		assertEquals("Some Error Occurred while trying to load some required components.", dialogText(R.id.jbdescription));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		assertTrue(map.isFinishing());
	}

	@Test
	public void mapWithGpsOffAsksToEnableLocation() {
		signInAndCheckIn("101", "10", "", "");
		openMap(false, 0, 0);
		assertTrue(dialogText(R.id.jbdescription).startsWith("Your GPS seems to be disabled"));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
		// With GPS off, OK opens the system location settings.
		assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(map).getNextStartedActivity().getAction());
	}

	/** Where the player looks for "Golden Hour"; the storage folder is new in each test. */
	static String localTrack() {
		// A fresh external storage directory per test means the file does not really exist; the
		// registered media info below is what lets it play.
		return Environment.getExternalStorageDirectory() + "/NSM/Golden Hour.mp3";
	}

	/** Opens the local player on a three-minute audio file for "Golden Hour". */
	PlaytrackLocalActivity startLocalPlayer() {
		signInAndCheckIn("101", "10", "1", "Blue Anchor Bar");
		// MediaInfo(180000, 0) is a 180000 ms (three-minute) duration with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localTrack()), new ShadowMediaPlayer.MediaInfo(180000, 0));
		return start(PlaytrackLocalActivity.class,
				new Intent().putExtra("track", "Golden Hour").putExtra("audioORvideo", "audio"));
	}

	@Test
	public void localAudioPlaysTheNamedFileAndTheButtonTogglesPause() {
		PlaytrackLocalActivity player = startLocalPlayer();
		// The player is held in a private field, read here through reflection.
		MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
		assertEquals(DataSource.toDataSource(localTrack()), shadowOf(media).getDataSource());
		assertTrue(media.isPlaying());
		Button button = player.findViewById(R.id.btn_play);
		button.performClick();
		assertFalse(media.isPlaying());
		assertEquals("Play", button.getText().toString());
		button.performClick();
		assertTrue(media.isPlaying());
		assertEquals("Pause", button.getText().toString());
	}

	@Test
	public void localAudioPlaysAgainAfterTheTrackEnds() {
		PlaytrackLocalActivity player = startLocalPlayer();
		MediaPlayer media = ReflectionHelpers.getField(player, "mediaPlayer");
		// Advancing 181 seconds, past the 180-second duration, lets the track complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		assertFalse(media.isPlaying());
		Button button = player.findViewById(R.id.btn_play);
		button.performClick();
		// Replaying is polled because playback may restart only after more looper work.
		waitFor(media::isPlaying);
		assertEquals("Pause", button.getText().toString());
	}
}
