/*
 * Shows a map of jukeboxes near the user's position and lets the user check into one. onResume
 * starts location updates, GPS first and then the network provider, guarded by a CountDownTimer.
 * Whichever comes first moves the camera and loads jukebox markers from the web service: a real
 * fix, or the timer running out and falling back to a saved or IP-based position. Tapping a marker
 * checks the box status on a background AsyncTask, then shows either a check-in dialog or an
 * inactive-box dialog. The fields latitude, longitude, boxId and the jukebox description and title
 * are written by the location and marker paths and read by the dialogs and the status request. A
 * confirmed check-in saves the marker position for the next fallback and opens TrackListType.
 */
package com.belratro.myjukeboxV2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapViewV2Old extends Activity {
	private GoogleMap googleMap;

    /**
     * Set to this in onCreate; used as the context for the marker progress dialog and by the back
     * key handler.
     */
    Activity activity = null;
	/**
	 * locationManager is only used to ask whether GPS is enabled; activeLocationManager is the
	 * instance that location updates are registered on and removed from.
	 */
	LocationManager locationManager, activeLocationManager;
	LocationUpdateListener locationListener;
	/**
	 * Fallback timer from startLocationUpdates; the listener cancels it on the first fix so the
	 * saved or approximate location does not replace a real one.
	 */
	CountDownTimer locationTimer = null;
	/**
	 * Rebuilt by isBoxActive on every status check.
	 */
	static String boxStatusUrl = "";
	Dialog dialog = null;

	/**
	 * True once a real fix arrived; moveCameraTo reads it to choose the zoom, and onResume resets
	 * it.
	 */
	Boolean locationFound = false;
	/**
	 * Tells onResume to start location updates: true when GPS was already on in onCreate, or after
	 * the user chose to open the location settings.
	 */
	Boolean returnedFromSettings = false;

	/*fields to save map markers information*/
	private String boxId = null;
	/**
	 * Filled from the tapped marker's snippet and title; the check-in button reads them when the
	 * user confirms.
	 */
	private String jukeboxDescription = null;
	private String jukeboxTitle = null;
	private String markerTitle = null;
    /**
     * Shown while the map loads and during the box status check; several paths dismiss it, so it
     * is null-checked or the dismissal is wrapped in a try.
     */
    public ProgressDialog progressDialog = null;

	/* remembers the tapped marker and checks the box status before showing the check-in dialog */
	GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Dismissed in BoxStatusTask.onPostExecute once the status is known.
			progressDialog = ProgressDialog.show(activity, "Connecting to Jukebox.", "Please Wait");
			// BoxStatusTask reads this marker afterwards to open the check-in dialog.
			selectedMarker = marker;
			// The snippet must contain '#'. The part before it becomes the jukebox description and the
			// part after it the box id; without '#', split[1] throws.
			String[] split = marker.getSnippet().split("#");
			jukeboxDescription = split[0].trim();
			jukeboxTitle = marker.getTitle().trim();
			AppState.setCheckInName(jukeboxTitle);
			boxId = split[1].trim();
			new BoxStatusTask().execute();
			// Returning true consumes the click, so the map does not run its default marker
			// behaviour of showing the info window and moving the camera.
			return true;
		}
	};

	/**
	 * Last tapped marker, set before BoxStatusTask starts.
	 */
	Marker selectedMarker = null;
	/**
	 * Position used for the distance check in onMarkerSelected; it stays 0,0 until a fix or the
	 * fallback sets it.
	 */
	double latitude = 0.0;
	double longitude = 0.0;
	
	/**
	 * Degree and radian conversions used by distanceBetween.
	 */
	private double toRadians(double x){
		  return x * Math.PI / 180;
		}private double toDegrees(double x){
		  return x * 180 / Math.PI;
		}
	
	
	/**
	 * Great-circle distance by the spherical law of cosines. Any unit other than 'K' or 'N'
	 * returns statute miles. Example: two points one degree of arc apart give 60 * 1 * 1.1515 =
	 * 69.09 miles, or about 111.19 km with 'K'.
	 */
	private double distanceBetween(double myLat, double myLong, double destinationLat, double destinationLong,char unit)
	{
			double cosMyLat = Math.cos(toRadians(myLat));
			double cosDestinationLat = Math.cos(toRadians(destinationLat));
			double sinMyLat = Math.sin(toRadians(myLat));
			double sinDestinationLat = Math.sin(toRadians(destinationLat));
			double cosLongDifference = Math.cos(toRadians(myLong - destinationLong));
			// The central angle in degrees times 60 is nautical miles, and 1.1515 turns that into
			// statute miles. Clamping the cosine to [-1, 1] stops rounding for identical points
			// from making acos return NaN.
			double distance = 60 * toDegrees(
					Math.acos(Math.max(-1, Math.min(1,
							cosMyLat * cosDestinationLat * cosLongDifference + sinMyLat * sinDestinationLat
							)))
					) * 1.1515;
			if (unit == 'K') {
			   distance = distance * 1.609344;
			  } else if (unit == 'N') {
				  distance = distance * 0.8684;
			    }
			
			return distance;
	}
	
	
	/**
	 * Returns false while the map is not ready yet; the map-ready callback then shows this position
	 * and loads its markers itself.
	 */
	private boolean moveCameraTo(final double latitude, final double longitude){
		/*checking google map service primarily*/

		if (googleMap == null) {
			((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback(){
				@Override
				public void onMapReady(GoogleMap map) {					
					// The map is stored before the recursive call so that call skips this branch;
					// the latitude and longitude used are those captured when the map was found
					// missing.
					googleMap = map;
					if(googleMap != null){ 
						moveCameraTo(latitude, longitude);
						addJukeboxMarkers(latitude, longitude);
						googleMap.setOnMarkerClickListener(markerClickListener);
					}
				}

			});
			
			if (googleMap == null) {
				AppState.showShortToast(
						getApplicationContext(),
						"Sorry! unable to create maps");
			}
			return false;
		}
		
		// Exceptions while building or animating the camera are ignored, and the map settings
		// below are still applied.
		try{
			// The zoom is an offset from the maximum zoom level: 6 below it normally, and 20 below
			// when no fix was found and the fallback gave exactly 0,0.
			CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(googleMap.getMaxZoomLevel()-6).build();
		 
			if(!locationFound){
				if(latitude == 0 && longitude == 0){

					// Example: with a maximum zoom of 21, the normal zoom is 15 and the 0,0
					// fallback zoom is 1, a near world-wide view.
					cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(googleMap.getMaxZoomLevel()-20).build();
				}
			}
			
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}catch(Exception ex){
			
		}
		
		// Reapplied on every call that has a map: the user's location layer and the compass are
		// on, while the built-in location button and zoom controls are hidden.
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setMyLocationButtonEnabled(false);
		return true;
	}

	/*
	 * Loads the jukeboxes near the given latitude and longitude and adds them
	 * to the map as markers.
	 */
	private void addJukeboxMarkers(double latitude, double longitude) {

		// Request and parsing run on the calling thread, and the map, timer and location callbacks
		// that call this run on the main thread; onCreate's StrictMode permitAll policy lets
		// network calls run there.
		try {
			XmlParser serviceParser = new XmlParser();

			// Example: the 0,0 fallback builds a path ending in "/GetJukeBoxLocation/0.0/0.0",
			// since String.valueOf formats doubles with a decimal part.
			URI uri = new URI(AppState.getBaseUrl(getApplicationContext())
					+ "/GetJukeBoxLocation/" + String.valueOf(latitude)
					+ "/" + String.valueOf(longitude));

			TimeoutHttpClient httpClient = new TimeoutHttpClient();
			HttpGet getRequest = new HttpGet(uri);
			getRequest.setHeader("Accept", "application/xml");
			getRequest.setHeader("Content-type", "application/xml");

			HttpResponse res = httpClient.execute(getRequest);
			HttpEntity resEntity = res.getEntity();

			String jukeboxInfoXML = EntityUtils.toString(resEntity);

			Document doc = serviceParser.parse(jukeboxInfoXML);

			NodeList nodes;
			Element row;
			// Each Table1 element is one jukebox with Latitude, Longitude, Name and Description
			// children. A non-numeric coordinate throws into the catch below, and markers added
			// before it stay on the map.
			nodes = doc.getElementsByTagName("Table1");
			
			if(nodes.getLength() > 0){
			for (int i = 0; i < nodes.getLength(); i++) {
				row = (Element) nodes.item(i);
				double boxLatitude = Double.parseDouble(serviceParser.getValue(row,
						"Latitude"));
				double boxLongitude = Double.parseDouble(serviceParser.getValue(
						row, "Longitude"));
				
				MarkerOptions marker = new MarkerOptions()
						.position(new LatLng(boxLatitude, boxLongitude))
						.title(serviceParser.getValue(row, "Name") + "\n")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.jb)).snippet(serviceParser.getValue(row, "Description"));						

					googleMap.addMarker(marker);
			}
			}else{
				
				// An empty result shows a non-cancelable error dialog whose OK button finishes the
				// activity; the cancel button is hidden, so OK is the only way out.
				final Dialog inactiveDialog = new Dialog(MapViewV2Old.this);
				
				inactiveDialog.setCancelable(false);
				
				inactiveDialog.setContentView(R.layout.custombox);
				inactiveDialog.setTitle("Error");
				
				 // set the custom dialog components - text, image and button
				inactiveDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);						
				TextView text = (TextView) inactiveDialog.findViewById(R.id.jbdescription);
				text.setText("Your GPS seems to be disabled, Do you want to enable it?");
				// Only this second text stays visible, because it overwrites the first.
				text.setText("Some Error Occurred while trying to load some required components.");
				ImageView image = (ImageView) inactiveDialog.findViewById(R.id.image);
				image.setImageResource(R.drawable.jb);							
	 
				TextView dialogButton = (TextView) inactiveDialog.findViewById(R.id.dialogButtonOK);
				// if button is clicked, close the custom dialog
				
				dialogButton.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						inactiveDialog.dismiss();
						finish();
					}
				});
				
				TextView dialogButtonCanceled = (TextView) inactiveDialog.findViewById(R.id.dialogButtonCancel);
				
				dialogButtonCanceled.setVisibility(View.GONE);//disable cancel button
				inactiveDialog.setCanceledOnTouchOutside(false);

				inactiveDialog.show();		
			}

		} catch (Exception e) {
			
			// Any failure in the request, parsing or marker creation shows the same dialog as an
			// empty result and likewise closes the activity on OK.
			final Dialog inactiveDialog = new Dialog(MapViewV2Old.this);
			
			inactiveDialog.setCancelable(false);
			
			inactiveDialog.setContentView(R.layout.custombox);
			inactiveDialog.setTitle("Error");
			
			 // set the custom dialog components - text, image and button
			inactiveDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);						
			TextView text = (TextView) inactiveDialog.findViewById(R.id.jbdescription);
			text.setText("Your GPS seems to be disabled, Do you want to enable it?");
			text.setText("Some Error Occurred while trying to load some required components.");
			ImageView image = (ImageView) inactiveDialog.findViewById(R.id.image);
			image.setImageResource(R.drawable.jb);							
 
			TextView dialogButton = (TextView) inactiveDialog.findViewById(R.id.dialogButtonOK);
			// if button is clicked, close the custom dialog
			
			dialogButton.setOnClickListener(new OnClickListener() {							
				@Override
				public void onClick(View v) {
					inactiveDialog.dismiss();
					finish();
				}
			});
			
			TextView dialogButtonCanceled = (TextView) inactiveDialog.findViewById(R.id.dialogButtonCancel);
			
			dialogButtonCanceled.setVisibility(View.GONE);//disable cancel button
			inactiveDialog.setCanceledOnTouchOutside(false);

			inactiveDialog.show();	
		}
	}

	
/**
 * Asks a public IP geolocation service for an approximate position and returns it as
 * "latitude,longitude", the format getSavedLocation stores. Any exception from the request or
 * parsing returns an empty string, which callers treat as no position.
 */
private String fetchApproximateLocation(){
	String approximateLocation = "";
	
	try{
		XmlParser parser = new XmlParser();
		HttpGet getRequest = new HttpGet("http://freegeoip.net/xml/");
		TimeoutHttpClient httpClient = new TimeoutHttpClient();

		getRequest.setHeader("Accept", "application/xml");
		getRequest.setHeader("Content-type", "application/xml");

		HttpResponse getResponse = httpClient.execute(getRequest);
		HttpEntity entityResponse = getResponse.getEntity();

		String locationXML = EntityUtils.toString(entityResponse);

		Document doc = parser.parse(locationXML);
		NodeList responseList = doc.getElementsByTagName("Response");

		Element responseElement = (Element) responseList.item(0);
		
		String Latitude = parser.getValue(responseElement, "Latitude");
		String Longitude = parser.getValue(responseElement, "Longitude");
		approximateLocation = Latitude+","+Longitude;
		
		
	}catch(Exception ex){}
	
	return approximateLocation;
}

/**
 * Prefers the position of the last checked-in jukebox, saved under LastJukeboxLocation by
 * onMarkerSelected, and only queries the approximate location when nothing is stored. Returns ""
 * when both are unavailable.
 */
private String getSavedLocation(){
	
	SharedPreferences settings = getApplicationContext()
			.getSharedPreferences("SavedData",
					Context.MODE_PRIVATE);
	String savedLocation = settings.getString("LastJukeboxLocation", "");
	
	if(savedLocation.isEmpty()){
		savedLocation = fetchApproximateLocation();
	}
	
	return savedLocation;
}
	
	/**
	 * OK opens the system location settings and sets returnedFromSettings so that onResume starts
	 * updates on return. The other button starts updates at once, and these take the network
	 * provider branch because GPS is still off. Exceptions while building the dialog are
	 * swallowed, which leaves no prompt and no updates started.
	 */
	private void promptEnableLocation(){
		
		try{

		final Dialog endDialog = new Dialog(MapViewV2Old.this);
		
		endDialog.setCancelable(false);
		
		endDialog.setContentView(R.layout.custombox);
		endDialog.setTitle("Enable Location Services");
		
		 // set the custom dialog components - text, image and button
		endDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);						
		TextView text = (TextView) endDialog.findViewById(R.id.jbdescription);
		text.setText("Your GPS seems to be disabled, You need to enable it to use this application.\n Go to Settings to enable it?");

		ImageView image = (ImageView) endDialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.jb);							

		TextView dialogButton = (TextView) endDialog.findViewById(R.id.dialogButtonOK);
		// if button is clicked, open the location settings
		
		dialogButton.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				endDialog.dismiss();
				// Must be set before startActivity: this activity pauses, and on return onResume
				// checks the flag.
				returnedFromSettings = true;
				Intent viewIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
				startActivity(viewIntent); // launch activity 
			}
		});
		
		TextView dialogButtonCanceled = (TextView) endDialog.findViewById(R.id.dialogButtonCancel);
		
		dialogButtonCanceled.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				endDialog.dismiss();
				startLocationUpdates();
			}
		});
		
		endDialog.setCanceledOnTouchOutside(false);//touching outside of the dialog does not dismiss it

		endDialog.show();
		
		}catch(Exception ex){}
	}
	
	
	/**
	 * Requires locationManager from onCreate. With GPS on, it listens to GPS and about five
	 * seconds in switches to the network provider for the rest of a 20-second window; with GPS
	 * off, it listens to the network provider for 5 seconds. Without a fix, onFinish falls back to
	 * getSavedLocation or to 0,0; a fix cancels the timer through LocationUpdateListener.
	 */
	public void startLocationUpdates(){

      progressDialog = ProgressDialog.show(MapViewV2Old.this, "Loading Map", "Please Wait");
		
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			
			activeLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationListener = new LocationUpdateListener(MapViewV2Old.this, activeLocationManager);
			// A 200 ms minimum interval and a 0 m minimum distance ask for updates as often as the
			// provider delivers them.
			activeLocationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 200, 0, locationListener);
			
			try{
			 // falls back to the network provider, then to the saved or approximate location
			 locationTimer = new CountDownTimer(20000, 1000) {

				public void onTick(long millisUntilFinished) {
						
					// Ticks come about once a second; from the first tick under 15000 ms, about 5
					// s in, each tick removes the listener and registers it again on the network
					// provider instead of GPS.
					if (millisUntilFinished  < 15000) {
						activeLocationManager.removeUpdates(locationListener);
						activeLocationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 200, 0, locationListener);
						
					} else{
						if(millisUntilFinished  < 1000){
							activeLocationManager.removeUpdates(locationListener);
						}
					}

				}

				public void onFinish() {
					
					try{
						
						// Stopping updates before the fallback means no later fix reaches the
						// listener and moves the camera again.
						activeLocationManager.removeUpdates(locationListener);
						String savedLocation = getSavedLocation();
						
						if(progressDialog != null){progressDialog.dismiss();}
						if(!savedLocation.isEmpty()){
							// Example: a saved "12.5,77.25" gives latitude 12.5 and longitude
							// 77.25; a malformed value throws, and the catch leaves the map
							// unmoved.
							latitude = Double.parseDouble(savedLocation.split(",")[0]);
							longitude = Double.parseDouble(savedLocation.split(",")[1]);
						}else{
							// 0,0 together with locationFound false makes moveCameraTo use the
							// far-out zoom.
							latitude = 0;
							longitude = 0;
						}


						// False means the map was still loading; its ready callback then adds the
						// markers and listener, so they are not added twice.
						if (moveCameraTo(latitude, longitude)) {
							addJukeboxMarkers(latitude, longitude);
							googleMap.setOnMarkerClickListener(markerClickListener);
						}

					}catch(Exception ex){}
					
				}
			}.start();
			
			}catch(Exception ex){
				
			}
		} else {

			activeLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			locationListener = new LocationUpdateListener(MapViewV2Old.this, activeLocationManager);
			activeLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 200, 0, locationListener);
			
			// Network-only path: a 5 s window with half-second ticks and the same fallback in
			// onFinish as the GPS path.
			locationTimer = new CountDownTimer(5000, 500) {

				public void onTick(long millisUntilFinished) {
						
					if (millisUntilFinished < 500) {
					
						activeLocationManager.removeUpdates(locationListener);
					
					}
					
				}

				public void onFinish() {
					
					try{
						activeLocationManager.removeUpdates(locationListener);
						String savedLocation = getSavedLocation();
					
						if(progressDialog != null){progressDialog.dismiss();}
						if(!savedLocation.isEmpty()){
							latitude = Double.parseDouble(savedLocation.split(",")[0]);
							longitude = Double.parseDouble(savedLocation.split(",")[1]);
						}else{
							latitude = 0;
							longitude = 0;
						}

						if (moveCameraTo(latitude, longitude)) {
							addJukeboxMarkers(latitude, longitude);
							googleMap.setOnMarkerClickListener(markerClickListener);
						}
						
					}catch(Exception ex){}
					
				}
			}.start();

		}
		}

	public void onMarkerSelected(Marker marker) {
		
		// Measures the distance in kilometres from the stored position to the marker and allows
		// check-in within 10000 km. Example: from 0,0 (no fix) to a jukebox at 10,10 the cosine is
		// about 0.9698, the angle about 14.1 degrees, giving about 974 miles or 1568 km, which
		// passes.
		double checkDistance = distanceBetween(latitude, longitude, marker.getPosition().latitude, marker.getPosition().longitude, 'K');
		
		if(checkDistance <= 10000){
			
			final String latString = String.valueOf(marker.getPosition().latitude);
			final String lngString = String.valueOf(marker.getPosition().longitude);
			
			final Dialog checkinDialog = new Dialog(MapViewV2Old.this);
			
			checkinDialog.setContentView(R.layout.custombox);
			checkinDialog.setTitle("Check in");

			/*apply round corner background drawable*/
			
			 checkinDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
			
		    TextView text = (TextView) checkinDialog.findViewById(R.id.text);
		    
		    TextView descriptionText = (TextView) checkinDialog.findViewById(R.id.jbdescription);
		    
		    TextView descriptionText2 = (TextView) checkinDialog.findViewById(R.id.text2);
		    
			ImageView image = (ImageView) checkinDialog.findViewById(R.id.image);
 
			TextView dialogButton = (TextView) checkinDialog.findViewById(R.id.dialogButtonOK);
	
			// The marker is parsed again here with the same description#id rule as the click listener, so
			// the check-in uses this marker's values.
			this.markerTitle = marker.getTitle();
			String boxInfo = marker.getSnippet();
			String[] split = boxInfo.split("#");
			jukeboxDescription = split[0].trim();
			jukeboxTitle = marker.getTitle().toString().trim();
			AppState.setCheckInName(jukeboxTitle);
			boxId = split[1].trim();
	       
			descriptionText2.setText("Are you sure you want to check into this Jukebox?");
			
			text.setText(markerTitle.toUpperCase());
			descriptionText.setText(jukeboxDescription);
			image.setImageResource(R.drawable.jb);								
			
			dialogButton.setOnClickListener(new OnClickListener() {							
				@Override
				public void onClick(View v) {
					// Stores the box id, description and name in AppState before TrackListType
					// starts.
					AppState.setCheckedInLocation(boxId.trim());
				    AppState.setExtraInfo(jukeboxDescription); 			    	
			    	AppState.setCheckInName(jukeboxTitle);
			    	
			    	Intent TracklisttypeIntent = new Intent(MapViewV2Old.this,TrackListType.class);
			    	// With CLEAR_TOP, if TrackListType is already in the back stack, the
			    	// activities above it are removed.
			    	TracklisttypeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    	
			    	startActivity(TracklisttypeIntent);
			    	checkinDialog.dismiss();
			    	   
			    	SharedPreferences settings = v.getContext().getApplicationContext()
							.getSharedPreferences("SavedData",
									Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = settings.edit();

					// Saves the marker's position, not the user's, as "latitude,longitude";
					// getSavedLocation uses it as the fallback when no fix arrives next time.
					editor.putString("LastJukeboxLocation", latString+","+lngString);
					editor.commit();
			    	
			    	finish();
				}
			});
			
			TextView dialogButtonCanceled = (TextView) checkinDialog.findViewById(R.id.dialogButtonCancel);
			
			dialogButtonCanceled.setOnClickListener(new OnClickListener() {							
				@Override
				public void onClick(View v) {
					checkinDialog.dismiss();
				}
			});

			checkinDialog.show();
			
		}else{
			
			// Beyond the distance limit, only an informational dialog with a single OK button is
			// shown.
			final Dialog cantSelectDialog = new Dialog(MapViewV2Old.this);
			
			cantSelectDialog.setContentView(R.layout.customess);
			cantSelectDialog.setTitle("Select Jukebox");

			 //apply round corner background drawable
			 
			 cantSelectDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
			 
		    TextView descriptionText = (TextView) cantSelectDialog.findViewById(R.id.messagedescription);
			
		    descriptionText.setText("You can not select this Jukebox.\n Please select a nearby Jukebox.");
				
			ImageView image = (ImageView) cantSelectDialog.findViewById(R.id.image);
			image.setImageResource(R.drawable.jb);							

			TextView dialogButton = (TextView) cantSelectDialog.findViewById(R.id.dialogButtonOK);
			
			dialogButton.setOnClickListener(new OnClickListener() {							
				@Override
				public void onClick(View v) {
					cantSelectDialog.dismiss();
				}
			});

			TextView dialogButtonCancel = (TextView) cantSelectDialog.findViewById(R.id.dialogButtonCancel);

			dialogButtonCancel.setVisibility(View.GONE);//disable cancel button

			cantSelectDialog.show();
			
		}

	}
	
    /**
     * Listener which does something when the current location changes.
     * 
     */
	class LocationUpdateListener implements LocationListener {

		Context context = null;
		public LocationManager locationManager = null;

		LocationUpdateListener(Context context, LocationManager lm) {
			this.context = context;
			this.locationManager = lm;
		}

		/**
		 * The first fix ends the search. It cancels the fallback timer and sets locationFound so
		 * moveCameraTo keeps the normal zoom. It unregisters this listener so later fixes do not
		 * reload the markers. It stores the position on the activity for the distance check.
		 */
		@Override
		public void onLocationChanged(Location location) {
            
			if(locationTimer != null){locationTimer.cancel();}
			locationFound = true;
			locationManager.removeUpdates(this);
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();

			MapViewV2Old.this.latitude = latitude;
			MapViewV2Old.this.longitude = longitude;

			if (moveCameraTo(latitude, longitude)) {
				addJukeboxMarkers(latitude, longitude);
				googleMap.setOnMarkerClickListener(markerClickListener);
			}

			try{progressDialog.dismiss();}catch(Exception ex){}
		}

		/**
		 * Provider state changes are ignored; the timer fallback covers a provider that never
		 * reports.
		 */
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	 /** Checks whether the selected jukebox is active.
     * 
     */

	public class BoxStatusTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs isBoxActive off the main thread; onPostExecute, back on the main thread, dismisses
		 * the progress dialog and opens the check-in flow for selectedMarker or the inactive
		 * dialog.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			return isBoxActive();
		}

		@Override
		protected void onPostExecute(Boolean boxActiveStatus) {

			if(progressDialog != null){progressDialog.dismiss();}
			if (boxActiveStatus) {
				onMarkerSelected(selectedMarker); //on map marker select
			} else {
				showInactiveDialog();
			}

			super.onPostExecute(boxActiveStatus);
		}
	}

	/**
	 * Uses boxId set by the marker click, so it must run after that listener. Example: a box id
	 * "12,3" builds "?bid=box123", since commas are stripped. Any network or parse exception
	 * reports the box as inactive.
	 */
	public boolean isBoxActive() {

		boolean boxIsActive = false;
		try {
			/* Call Service GetBoxStatus */

			boxStatusUrl = AppState.getBaseUrl(getApplicationContext())
					+ "GetBoxStatus/" + AppState.loggedInUserId + "?bid=box"
					+ boxId.trim().replace(",", "");

			XmlParser jboxparser = new XmlParser();
			HttpGet getRequest = new HttpGet(boxStatusUrl);
			TimeoutHttpClient httpClient = new TimeoutHttpClient();

			getRequest.setHeader("Accept", "application/xml");
			getRequest.setHeader("Content-type", "application/xml");

			HttpResponse getResponse = httpClient.execute(getRequest);
			HttpEntity entityResponse = getResponse.getEntity();

			String statusXML = EntityUtils.toString(entityResponse);

			Document doc = jboxparser.parse(statusXML);
			NodeList jlist = doc.getElementsByTagName("NewDataSet");

			// any parsable response counts as an active box
			jlist.getLength();
			boxIsActive = true;

		} catch (Exception ex) {
			boxIsActive = false;
		}

		return boxIsActive;
	}

	/**
	 * Informational only: OK closes the dialog and the map stays open, unlike the load-error
	 * dialog.
	 */
	public void showInactiveDialog() {

		final Dialog inactiveDialog = new Dialog(MapViewV2Old.this);
		
		inactiveDialog.setCancelable(false);
		
		inactiveDialog.setContentView(R.layout.custombox);
		inactiveDialog.setTitle("Inactive Jukebox");
		
		 // set the custom dialog components - text, image and button
		inactiveDialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
		TextView text = (TextView) inactiveDialog.findViewById(R.id.jbdescription);
		text.setText("It seems that this Jukebox is inactive, please try again after sometime or log into some other Jukebox.");
		
		ImageView image = (ImageView) inactiveDialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.jb);							

		TextView dialogButton = (TextView) inactiveDialog.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		
		dialogButton.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				inactiveDialog.dismiss();
			}
		});
		
		TextView dialogButtonCancel = (TextView) inactiveDialog.findViewById(R.id.dialogButtonCancel);

		dialogButtonCancel.setVisibility(View.GONE);//disable cancel button
		inactiveDialog.setCanceledOnTouchOutside(false);

		inactiveDialog.show();
	}

	/**
	 * Location updates are not started here. onResume starts them when returnedFromSettings is
	 * true; otherwise the GPS prompt's buttons lead there. StrictMode permitAll lets the
	 * synchronous HTTP calls in addJukeboxMarkers and the fallback path run on the main thread.
	 */
	@Override
	 protected void onCreate(Bundle savedInstanceState) {
	   
	  super.onCreate(savedInstanceState);
	  
	  setContentView(R.layout.mapview_v2);

	  AppState.initialize(this);

	   activity = this;

	   ActionBar actionBar = getActionBar();
  actionBar.setDisplayHomeAsUpEnabled(true);
  actionBar.setDisplayShowTitleEnabled(false);

	  if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	           StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	           StrictMode.setThreadPolicy(policy);  
	  }
  
  locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
  
  if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
  	 returnedFromSettings = false;
  	 promptEnableLocation();
  }else{
  	 returnedFromSettings = true;
  }
	  
	 }
    
    /**
     * The back key closes the activity directly instead of using the default handling.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	activity.finish();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  
		return super.onCreateOptionsMenu(menu);
		
	}

	/**
	 * Menu selections are handled by AppState, with this activity as the context.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return AppState.handleMenuSelection(item.getItemId(), MapViewV2Old.this);
	}
	
    /**
     * Closes the open dialogs when the activity leaves the foreground.
     */
    @Override
	protected void onPause() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if(progressDialog != null){progressDialog.dismiss();}
		super.onPause();
	}
    
    /**
     * Clearing returnedFromSettings before starting updates keeps a later resume from starting
     * another round of updates. locationFound is reset so the zoom choice only reflects fixes from
     * this round.
     */
    @Override
	protected void onResume() {
		AppState.appContext = MapViewV2Old.this;
		if(returnedFromSettings){
			returnedFromSettings = false;
            startLocationUpdates();		
		}
		locationFound = false;
		super.onResume();
	}
}
