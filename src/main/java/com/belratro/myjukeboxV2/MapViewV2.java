/*
 * Shows jukeboxes near the device on a Google map and in a list, next to a favourites list read
 * from the local database. onResume picks a location source: tryLastKnownLocation, or
 * requestLocationUpdates with a CountDownTimer fallback. A resolved position goes to moveCamera
 * and startNearbyLoader, whose AsyncTask runs fetchNearbyJukeboxes on a pool thread and stores the
 * parsed Table1 NodeLists in fields; onPostExecute then draws markers and the list or shows an
 * error dialog. Tapping a marker, a nearby row or a favourite copies that jukebox into static
 * fields of SelectedjukeboxDetails before starting it. The tab views, current coordinates, node
 * lists, showDistance and the progress dialog are shared state, touched by callbacks that run in
 * no fixed order.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Nearby and favourites screen that combines jukebox map lookup, list refresh, and tab navigation.
 */
public class MapViewV2 extends Activity {

	/**
	 * Set to this activity in onCreate.
	 */
	public static Context appContext=null;
	static String defaultText="";

	Activity activity = null;
	/**
	 * Set true in onCreate and onResume and false in onPause.
	 */
	boolean resumed=false;
	/**
	 * Only one location timeout runs at a time; it is cancelled before a new one is made, in
	 * moveCamera, when a fix arrives and in onDestroy.
	 */
	CountDownTimer timeoutTimer = null;

	/**
	 * Holds the location-settings prompt so onPause and a later prompt can dismiss it.
	 */
	Dialog dialog = null;
	Context context = null;
	/**
	 * Each entry maps id, Name, Description and Coordinates for one saved jukebox of the current
	 * customer; loadFavourites replaces the list on every call.
	 */
	public ArrayList<HashMap<String,String>> favourites = null;
	public static enum TabMode{
		nearBy,onMap,favourites
	}
	/**
	 * onResume uses this together with the favourites count to decide which tab to reveal.
	 */
	TabMode currentTab = TabMode.favourites;
	
	/**
	 * False when the position came from a timer fallback rather than a fix; the nearby adapter
	 * then hides the distance column.
	 */
	boolean showDistance = true;
	/**
	 * Counts back presses inside a 500 ms window; reaching 1 before the reset makes the next press
	 * exit.
	 */
	int backPressCount=0;
	private Handler handler = new Handler();
	
	private final Runnable resetBackPressTask = new Runnable() {
	    @Override
	    public void run() {
	        backPressCount = 0;
	    }
	};
	
	View nearbyTab1;
	View mapTab2; 
	View	favouritesTab3;
	
	ListView	nearbyList;
	ListView	favouritesList;
	/**
	 * Set true by a listener fix or a successful last-known lookup; moveCamera zooms out to world
	 * view when this is false and the target is 0,0.
	 */
	Boolean locationAvailable = false;
	/**
	 * Makes the GPS-to-network switch happen at most once per requestLocationUpdates call.
	 */
	boolean networkFallbackStarted = false;
	/**
	 * Lets onResume show the enable-location prompt once, then fall back to a lookup on later
	 * resumes.
	 */
	boolean settingsPromptShown = false;
	private String jukeboxSelected=null;
	private String jbdescription=null;
	private String jukeboxName=null;
	public ProgressDialog progress = null;
	
	/**
	 * One jukebox parsed from the XML, used to build the chooser when several markers sit close
	 * together.
	 */
	class JukeboxInfo
	{
		Double latitude;
		Double longitude;
		String name;
		String description;
		String id;
		
		public JukeboxInfo(String id,Double latitude, Double longitude, String name,
				String description) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.name = name;
			this.description = description;
			this.id = id;
		}
	}
	
	/**
	 * Collects every fetched jukebox within 100 m of the tapped marker. More than one opens a
	 * chooser; otherwise the marker's own title and snippet are used. The snippet is the server
	 * Description, which ends in "#id".
	 */
	GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
		
		@Override
		public boolean onMarkerClick(Marker clickedMarker) {
			// The tapped marker's own entry lies at distance zero, so the list normally holds at
			// least that one; an empty list also takes the else branch.
			final ArrayList<JukeboxInfo> jukeboxes = findNearbyJukeboxes(clickedMarker.getPosition());
			if (jukeboxes.size()>1)
			{
				
				AlertDialog.Builder builder = new AlertDialog.Builder(MapViewV2.this);
				builder.setIcon(R.drawable.jb);
				builder.setTitle("Select Jukebox to checkin:");
		
				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MapViewV2.this,android.R.layout.select_dialog_item);
				
				for (JukeboxInfo jukebox:jukeboxes)
				{
					arrayAdapter.add(jukebox.name);
				}
	
		
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int position) {
						// In the chooser the id comes from the separate id element, while the
						// description still has its "#id" suffix removed.
						jbdescription = getPartBeforeHash(jukeboxes.get(position).description);
						jukeboxName = jukeboxes.get(position).name.trim();
						AppState.setCheckInName(jukeboxName);
						jukeboxSelected = jukeboxes.get(position).id.trim();
						SelectedjukeboxDetails.jukeboxId = jukeboxSelected.trim();
						SelectedjukeboxDetails.jukeboxName = jukeboxName;
						SelectedjukeboxDetails.jukeboxDescription = jbdescription;
						// Coordinates are handed on as one "latitude,longitude" string.
						SelectedjukeboxDetails.coordinates  = jukeboxes.get(position).latitude+
								","+jukeboxes.get(position).longitude;
						Intent intent = new Intent(context,SelectedjukeboxDetails.class);
						context.startActivity(intent);
					}
				});
	
				builder.show();
			}
			else
			{
				jbdescription = getPartBeforeHash(clickedMarker.getSnippet());
				// The title was built with a trailing newline in showNearbyResults, which trim
				// removes.
				jukeboxName = clickedMarker.getTitle().trim();
				AppState.setCheckInName(jukeboxName);
				// For a snippet such as "Main Bar#42", the id is "42" and jbdescription is "Main
				// Bar".
				jukeboxSelected = getPartAfterHash(clickedMarker.getSnippet());
				SelectedjukeboxDetails.jukeboxId = jukeboxSelected.trim();
				SelectedjukeboxDetails.jukeboxName = jukeboxName;
				SelectedjukeboxDetails.jukeboxDescription = jbdescription;
				SelectedjukeboxDetails.coordinates  = String.valueOf(clickedMarker.getPosition().latitude)+","+String.valueOf(clickedMarker.getPosition().longitude);
				Intent intent = new Intent(context,SelectedjukeboxDetails.class);
				context.startActivity(intent);
			}
			// Returning true consumes the tap, so the map does not also open its default info
			// window or move the camera.
			return true;
		}
	};
	Marker marker = null;
	private GoogleMap map;
	
	private double degreesToRadians(double degrees) {
		  return degrees * Math.PI / 180;
		}

	private double radiansToDegrees(double radians) {
		  return radians / Math.PI * 180;
		}	

	/**
	 * Great-circle distance by the spherical law of cosines. The central angle in degrees times 60
	 * nautical miles per degree times 1.1515 gives statute miles; 'K' converts to kilometres and
	 * 'N' to nautical miles, and any other unit letter leaves miles. Example: two points one
	 * degree of latitude apart on one meridian give 1 × 60 × 1.1515 = 69.09 miles, or about 111.2
	 * km.
	 */
	private double distanceBetween(double lat1, double lon1, double lat2, double lon2, char unit) 
	{
		 double theta = lon1 - lon2;
		 double dist = Math.sin(degreesToRadians(lat1)) * Math.sin(degreesToRadians(lat2)) + 
				           Math.cos(degreesToRadians(lat1)) * Math.cos(degreesToRadians(lat2)) * 
				           Math.cos(degreesToRadians(theta));
		 // For identical points rounding can give a cosine slightly above 1, and acos would then
		 // return NaN; clamping makes that case yield 0.
		 dist = Math.acos(Math.max(-1, Math.min(1, dist)));
		 dist = radiansToDegrees(dist);
		 dist = dist * 60 * 1.1515;
		 if (unit == 'K') 
		 {
			 dist = dist * 1.609344;
		 }
		 else if (unit == 'N') 
		 {
			 dist = dist * 0.8684;
		 }
		 return (dist);
	}
	
	/**
	 * Scans nearbyJukeboxNodes for entries within 0.1 km of the given point. Any exception,
	 * including null nodes or an unparsable coordinate, ends the scan and returns whatever was
	 * collected so far, possibly an empty list.
	 */
	private ArrayList<JukeboxInfo> findNearbyJukeboxes (LatLng coordinates)
	{
		ArrayList<JukeboxInfo> found = new ArrayList<JukeboxInfo>();
		try
		{
			for (int i =0;i< nearbyJukeboxNodes.getLength();i++)
			{
				XmlParser parser = new XmlParser();
				Element element = (Element) nearbyJukeboxNodes.item(i);
				// The unit 'K' gives this distance in kilometres, so the 0.1 limit is 100 metres.
				double distance = distanceBetween(coordinates.latitude,coordinates.longitude,Double.valueOf(parser.getValue(element,"Latitude")),Double.valueOf(parser.getValue(element,"Longitude")),'K');
				
				// Inclusive limit, so a jukebox exactly 100 m away counts.
				if (distance <= .1)
				{
					found.add(new JukeboxInfo(
							parser.getValue(element,"id"),
							Double.valueOf(parser.getValue(element,"Latitude")),
							Double.valueOf(parser.getValue(element,"Longitude")),
							parser.getValue(element,"Name"),
							parser.getValue(element,"Description")));
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		return found;
	}
	
	/**
	 * Positions the map camera and initializes the map fragment if needed.
	 */
	private void moveCamera(double targetLatitude, double targetLongitude) 
	{
		// Cancelling the timeout here stops a pending fallback from overriding the position now in
		// use.
		try{
			try
			{
				if (timeoutTimer!=null)
					timeoutTimer.cancel();
			}
			catch(Exception ex)
			{
				
			}
		
			// Until the async callback has run, map is still null, so the builder below throws and
			// the outer catch ends the call; the callback then positions the camera itself from
			// the latitude and longitude fields.
			if (map==null){
                ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
					@Override
					public void onMapReady(GoogleMap googleMap) {	
						map = googleMap;
							
						if (map == null) {
							AppState.showShortToast(getApplicationContext(), "Sorry! unable to create maps");
						}
						if (map!= null){
							// The callback starts a loader of its own, so the first call can start
							// two fetches with the same coordinates.
							startNearbyLoader();
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						
							map.setMyLocationEnabled(true);
							map.getUiSettings().setZoomControlsEnabled(false);
							map.getUiSettings().setCompassEnabled(true);
							map.getUiSettings().setMyLocationButtonEnabled(false);
							
							// A 0,0 position means no location, so the camera is left where it is.
							if (latitude!=0 && longitude!=0){
								// Example: with a maximum zoom of 21 this gives zoom 13.
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude),map.getMaxZoomLevel()-8));
							
							}
						}
					}
				});
			}
		
			// Example: with a maximum zoom of 21 this gives zoom 15, a street-level view.
			CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(targetLatitude,targetLongitude))
			    .zoom(map.getMaxZoomLevel() - 6)
			    .build();

			// Without a location and with a 0,0 target the zoom drops by 20, e.g. from 21 to 1,
			// which shows roughly the whole world.
			if (!locationAvailable && targetLatitude==0 && targetLongitude ==0)
				cameraPosition = new CameraPosition.Builder()
				.target(new LatLng(targetLatitude,targetLongitude))
			    .zoom(map.getMaxZoomLevel() - 20)
			    .build();

			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Shows the custom dialog prompting for GPS or high-accuracy settings changes.
	 */
	private void showLocationDialog(boolean showTabs) 
	{
		// showTabs true asks for high accuracy, false asks to enable location services. Ok opens
		// the system location settings, Cancel finishes the activity, and the dialog cannot be
		// dismissed by back or an outside touch.
		try{
			// Marks the prompt as shown, so the next resume without GPS falls back to a lookup.
			settingsPromptShown = true;
			// Keeps at most one prompt on screen.
			if (dialog!= null){
				dialog.dismiss();
				dialog = null;
			}
			
		    dialog = new Dialog(this);
		    dialog.setCancelable(false);
		    dialog.setContentView(R.layout.custombox);
		    dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
		    TextView textDes = (TextView) dialog.findViewById(R.id.jbdescription);
		    
		    if (showTabs==true)
		    {
		    	dialog.setTitle("Enable High Accuracy");
		    	textDes.setText("Please check/enable High Accuracy in Settings, so that we can show the available Acme Jukeboxes near you. Please click Ok to be taken to your Settings to check/enable High Accuracy or Cancel to close the Acme Jukebox App.");
		    }
		    else
		    {
			    dialog.setTitle("Enable Location Services");
			    textDes.setText("We require your location in order to identify the available Acme Jukeboxes near you. Please click Ok to be taken to your Settings to enable GPS/Location Services or Cancel to close the Acme Jukebox App.");
		    }
		    ImageView image = (ImageView) dialog.findViewById(R.id.image);
		    image.setImageResource(R.drawable.jb);

		    TextView dialogButtonOk = (TextView) dialog.findViewById(R.id.dialogButtonOK);
		    // if button is clicked, close the custom dialog and open the location settings
		    dialogButtonOk.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();
		        	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		        }

		    });

		    TextView dialogButtonCancel = (TextView) dialog.findViewById(R.id.dialogButtonCancel);
		    // if button Cancel is clicked, close the custom dialog
		    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dialog.dismiss();
		            ((Activity) context).finish();
		        }
		    });
		    dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		catch(Exception ex){}
	}
	
	/**
	 * Shows an error dialog for no jukeboxes or connectivity failures.
	 */
	private void showErrorDialog(boolean showTabs) 
	{
		// Kept local rather than in the dialog field, so onPause does not dismiss it. showTabs
		// true reports no jukeboxes nearby and false reports a connection failure; Ok finishes the
		// activity in both cases and Cancel is hidden.
		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.custombox);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
		TextView textDes = (TextView) dialog.findViewById(R.id.jbdescription);

		if (showTabs == true) {
			dialog.setTitle("No Jukeboxes Available Near You");
			textDes.setText("No Acme Jukeboxes are currently switched on near you. Please try again when you are at a location with an Acme Jukebox. Please note the Acme Jukebox App will close down when you click ok.");
		} else {
			dialog.setTitle("Unable to Connect to Our Servers");
			textDes.setText("We are unable to connect to our servers. Please check your connectivity and try again. Please note the Acme Jukebox App will close down when you click ok.");
		}

		ImageView image = (ImageView) dialog.findViewById(R.id.image);
		image.setImageResource(R.drawable.jb);

		TextView dialogButtonOk = (TextView) dialog
				.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		dialogButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}

		});

		TextView dialogButtonCancel = (TextView) dialog
				.findViewById(R.id.dialogButtonCancel);

		dialogButtonCancel.setVisibility(View.GONE);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	/**
	 * Loads saved favourites from the local database into memory.
	 */
	private void loadFavourites()
	{
		// The list is recreated before the query, so after a failure favourites is empty or partly
		// filled rather than null. Rows are filtered by the current customer id.
		try{
			favourites = null;
			favourites = new ArrayList<HashMap<String,String>>();
		
			DatabaseHolder dbc = NSM_home.controller;
	    	String[] whereArgs = new String[]{ AppState.getCustomerId()};
			
	    	Cursor cursor = dbc.database.query("Fav_Jukeboxes", null,
	    			"UserId = ?", whereArgs, null, null, null);

			// moveToFirst is false on an empty result, leaving the list empty.
			if (cursor.moveToFirst()) {
				for (int i =0;i<cursor.getCount();i++){
					HashMap<String,String> item = new HashMap<String,String>();
					item.put("id",cursor.getString(cursor.getColumnIndex("id")));
					item.put("Name",cursor.getString(cursor.getColumnIndex("Name")));
		            item.put("Description",cursor.getString(cursor.getColumnIndex("Description")));
		            item.put("Coordinates",cursor.getString(cursor.getColumnIndex("Coordinates")));
		            favourites.add(item);
		            cursor.moveToNext();
		        }
			}
			cursor.close();
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Selects the nearby-jukeboxes tab UI.
	 */
	private void showNearbyTab()
	{
		// Unlike showFavouritesTab, this and showMapTab leave currentTab unchanged.
		nearbyTab1.setVisibility(View.VISIBLE);
		mapTab2.setVisibility(View.INVISIBLE);
		favouritesTab3.setVisibility(View.INVISIBLE);
		
		nearbyList.setVisibility(View.VISIBLE);
		favouritesList.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Selects the map tab UI.
	 */
	private void showMapTab()
	{
		nearbyTab1.setVisibility(View.INVISIBLE);
		mapTab2.setVisibility(View.VISIBLE);
		favouritesTab3.setVisibility(View.INVISIBLE);
		
		nearbyList.setVisibility(View.INVISIBLE);
		favouritesList.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Selects the favourites tab UI.
	 */
	private void showFavouritesTab()
	{
		// Records the tab so the next onResume restores it.
		currentTab = TabMode.favourites;
		nearbyTab1.setVisibility(View.INVISIBLE);
		mapTab2.setVisibility(View.INVISIBLE);
		favouritesTab3.setVisibility(View.VISIBLE);
		
		nearbyList.setVisibility(View.INVISIBLE);
		favouritesList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fallback coordinates as "longitude,latitude"; currently always empty.
	 */
	private String getFallbackLocation()
	{
		// Callers split the result on a comma and take index 1 as latitude and index 0 as
		// longitude; an empty string sends them to their other branch.
		return "";
	}
	
	/**
	 * Uses the last known location as a quick fallback before waiting for fresher updates.
	 */
	private boolean tryLastKnownLocation()
	{
		// Shows a fresh progress dialog and reads only the GPS provider's cached fix. With no
		// cached fix it starts live updates and returns false, so the listener later sets
		// locationAvailable itself. With a fix it stores the position, moves the camera and starts
		// a fetch. An exception also returns false.
		try 
		{ 
			
			if (progress != null)
				progress.dismiss();
			progress = ProgressDialog.show(this, "Loading", "Please Wait");
			
			Location lastLocation = locationManager
		            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation==null)
			{
				requestLocationUpdates();
				return false;
			}
			showDistance = true;
			 latitude = lastLocation.getLatitude();
	        longitude = lastLocation.getLongitude(); 
	     
	        moveCamera(latitude,longitude);
	        startNearbyLoader();
			return true;
			}
			catch(Exception ex)
			{
				
			}
			return false;
	}
	
	/**
	 * Starts loading nearby jukeboxes once a location has been resolved.
	 */
	private void startNearbyLoader() 
	{
		// An AsyncTask can run only once, so each fetch needs a new instance; the thread-pool
		// executor lets it run alongside other tasks instead of waiting in the serial queue.
		try
		{
			nearbyLoader = null;
			nearbyLoader = new NearbyJukeboxLoader();
			
			nearbyLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void)null);
		}
		catch (Exception ex){}
		
	}
	
	/**
	 * Renders fetched jukeboxes on the map and updates both tabs after loading completes.
	 */
	private void showNearbyResults()
	{
		// Runs on the UI thread after a successful fetch and adds one marker per Table1 element,
		// then reapplies the chosen tab now that data exists. The progress dismissal and list
		// setup sit outside the try, so they still run when an element fails to parse.
		try{
			int count = fetchedJukeboxNodes.getLength();
			if (count <= 0)	
			{	
				currentTab = TabMode.favourites;	
				AppState.showShortToast(context, "No nearby jukeboxes found.");
			}
			
			for(int i=0;i<count;i++)
			{
				Element element = (Element)fetchedJukeboxNodes.item(i);
				double lat = Double.parseDouble(xmlParser.getValue(element,"Latitude"));
				double longi = Double.parseDouble(xmlParser.getValue(element,"Longitude"));
				
				MarkerOptions markerOptions = new MarkerOptions()
	    			.position(new LatLng(lat,longi))
	    			.title(xmlParser.getValue(element,"Name")+"\n")
	    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.jb))
	    			.snippet(xmlParser.getValue(element,"Description"));

				map.addMarker(markerOptions);
			}
			map.setOnMarkerClickListener(markerClickListener);
			// The tab click handlers are reused here so the visibility matches the stored tab.
			if (currentTab == TabMode.onMap)
				tab2Click(mapTab2);
			if (currentTab == TabMode.nearBy)
				tab1Click(nearbyTab1);
		}
		catch(Exception ex)
		{
			
		}
		if (progress!=null)
			progress.dismiss();	
		setupNearbyList();
	}
	
	/**
	 * Returns the text before the last "#" of a jukebox description.
	 */
	public String getPartBeforeHash(String inputString)
	{
		 // Example: "Main Street Bar#17" gives "Main Street Bar". A string with no '#' makes
		 // substring(0, -1) throw, and a null input throws too.
		 int hashIndex = inputString.lastIndexOf("#");
	      
	        return inputString.substring(0, hashIndex).trim();
	}
	
	/**
	 * Populates the saved favourites list and opens details when rows are tapped.
	 */
	public void setupFavouritesList()
	{
		// Must run after onCreate has found favouritesList. A tap copies the stored fields,
		// including the saved "latitude,longitude" string, into SelectedjukeboxDetails and opens
		// it.
		loadFavourites();
		FavouritesAdapter adapter = new FavouritesAdapter();
		this.favouritesList.setAdapter(adapter);
		
		favouritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long id) 
	        {
	        	// The listener reads the favourites field at tap time, so it sees the list rebuilt
	        	// by later refreshes.
	        	HashMap<String,String>  item = (favourites.get(itemPos));
	        	
	        	SelectedjukeboxDetails.jukeboxId = item.get("id").trim();
	        	SelectedjukeboxDetails.jukeboxName = item.get("Name");
	        	SelectedjukeboxDetails.jukeboxDescription = item.get("Description");
	        	SelectedjukeboxDetails.coordinates  = item.get("Coordinates");
	        	
	        	Intent intent = new Intent(context,SelectedjukeboxDetails.class);
				context.startActivity(intent);
	        }
	    });
	}
	
	/**
	 * Extracts the underlying jukebox id from a description that ends with a #id segment.
	 */
	public String getPartAfterHash(String inputString) 
	{
        // Example: "A#B#17" gives "17". String.split drops trailing empty parts, so "Bar#" yields
        // "Bar", and a string without '#' comes back whole, trimmed.
        String[] parts = inputString.split("#");
        return parts[parts.length-1].trim();
    }
	
	/**
	 * Reloads the favourites list after changes like deletion.
	 */
	public void refreshFavourites() 
	{
		// Rebuilds the adapter over the newly loaded list; the item click listener set in
		// setupFavouritesList stays attached to the ListView.
		try
		{
			loadFavourites();
			FavouritesAdapter adapter = new FavouritesAdapter();
			this.favouritesList.setAdapter(adapter);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Populates the nearby-jukebox list from the most recent fetched XML result.
	 */
	public void setupNearbyList()
	{
		// The adapter and the click listener both index nearbyJukeboxNodes, so a row position
		// picks the same element that the row displays. Here the id is taken from the Description
		// suffix rather than the id element.
		NearbyJukeboxAdapter adapter = new NearbyJukeboxAdapter();
		this.nearbyList.setAdapter(adapter);
		
		nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long id) 
	        {
	        	XmlParser parser = new XmlParser();
	        	Element element = (Element)nearbyJukeboxNodes.item(itemPos);
	        	SelectedjukeboxDetails.jukeboxId = getPartAfterHash(parser.getValue(element,"Description"));
	        	SelectedjukeboxDetails.jukeboxName = parser.getValue(element,"Name");
	        	SelectedjukeboxDetails.jukeboxDescription = getPartBeforeHash(parser.getValue(element,"Description"));
	        	SelectedjukeboxDetails.coordinates  = parser.getValue(element,"Latitude")+","+parser.getValue(element,"Longitude");
	        	
	        	Intent intent = new Intent(context,SelectedjukeboxDetails.class);
				context.startActivity(intent);
	        }
	    });
	}

	/**
	 * One-shot listener: the first fix cancels the timeout, unregisters the listener, stores the
	 * position, moves the camera and starts a fetch. Later changes are ignored until
	 * requestLocationUpdates registers a new listener.
	 */
	class LocationUpdateListener implements LocationListener
	{
		public LocationManager locationManager;
		Context context;
		LocationUpdateListener(Context context, LocationManager locationManager)
		{
			this.context = context;
			this.locationManager = locationManager;
			
		}
		@Override
		public void onLocationChanged(Location location) {
			Log.wtf("Acme", "location changed "+ location.toString());
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			
			showDistance = true;
			locationAvailable = true;
			
			locationManager.removeUpdates(this);
			double lat = location.getLatitude();
			double longitude = location.getLongitude(); 
	     
			latitude = lat;
			// The local longitude shadows the outer field, hence the qualified assignment.
			MapViewV2.this.longitude = longitude;
			moveCamera(lat,longitude);
			startNearbyLoader();	
		}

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
	
	LocationManager activeLocationManager;
	LocationUpdateListener locationListener;
	
	/**
	 * Requests GPS/location updates with a timeout fallback.
	 */
	public void requestLocationUpdates()
	{
		// With GPS enabled it listens on GPS, or on network when no GPS provider exists, every 200
		// ms with no minimum distance, and arms a 30 s timeout that switches to network halfway
		// through. With GPS disabled it listens on network only with a 5 s timeout. A fix cancels
		// the timer, so its onFinish runs only when no fix arrived in time.
		networkFallbackStarted = false;
		// A progress dialog is shown here only when showDistance is false.
		if (showDistance == false)
		{	if (progress != null)
				progress.dismiss(); 
			progress = ProgressDialog.show(this, "Loading", "Please Wait");
		}
		
		 if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))   
		 {
			 activeLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			 // Define a listener that responds to location updates
			 locationListener = new LocationUpdateListener(this,activeLocationManager);
			 
			 // Register the listener with the Location Manager to receive location updates
			 if (activeLocationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				 activeLocationManager.requestLocationUpdates(
						 LocationManager.GPS_PROVIDER, (long)200,
						 (float)0.0, locationListener);
			 else if (activeLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				 activeLocationManager.requestLocationUpdates(
						 LocationManager.NETWORK_PROVIDER, (long)200,
						 (float)0.0, locationListener);
			 try
			 {
				if (timeoutTimer!=null)
					timeoutTimer.cancel();
			 }
			 catch (Exception ex){}
			 try{
			// Ticks once a second; the first tick below 15000 ms, about 15 s after start, performs
			// the single switch to the network provider.
			timeoutTimer = new CountDownTimer(30000,1000) {
				    

				    @Override
				    public void onTick(long millisUntilFinished) {
				        if (millisUntilFinished < 15000)
				        {
				        	// switch to the network provider halfway through the timeout
				        	if (!networkFallbackStarted) {
				        		networkFallbackStarted = true;
				        		activeLocationManager.removeUpdates(locationListener);
				        		if (activeLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				        			activeLocationManager.requestLocationUpdates(
										 LocationManager.NETWORK_PROVIDER, (long)200,
										 (float)0.0, locationListener);
							}
				        }
				        else if (millisUntilFinished < 1000)
				        {
				        	activeLocationManager.removeUpdates(locationListener);
				        	try
							 {
								if (timeoutTimer!=null)
									timeoutTimer.cancel();
							 }
							 catch (Exception ex){}
				        }
				    }

				    @Override
				    public void onFinish() {
				       try
				       {
				    	   showDistance = false;
						   activeLocationManager.removeUpdates(locationListener);
				    	   
				    	   String currentCoordinates  = getFallbackLocation();
				    	   if (!currentCoordinates.isEmpty())
				    	   {
				    		   
				    		   latitude = Double.parseDouble((currentCoordinates.split(","))[1]);
				    			longitude = Double.parseDouble((currentCoordinates.split(","))[0]);
				    			moveCamera(latitude,longitude);
				    	        startNearbyLoader();
				    	   }
				    	   else
				    	   {
				    		   if (tryLastKnownLocation()==false)
				    		   {
				    	
				    			   currentTab = TabMode.favourites;
					        		latitude = 0;
					            	 longitude = 0;
					            	 
					            	 if (progress!= null)
					            		 progress.dismiss();
					            	 
					            	 // With saved favourites the user gets only a toast and can
					            	 // keep using that tab; with none the blocking high-accuracy
					            	 // prompt is shown.
					            	 if (favourites.size()>0)
					            		 AppState.showLongToast(context,
					            				 "We are unable to get your location. Please ensure that My Jukebox app has access to location and is set to high accuracy.\n Go to Settings to enable it.");
					            	 else
					            		 showLocationDialog(true);
					    		   }
					    	   }
				    	   
				       }
				       catch(Exception ex)
				       {
				    	   
				       }
				    }
				 };

				 timeoutTimer.start();
				
			 }
			 catch(Exception ex){}
		 }
		else
		{
			activeLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

			 // Define a listener that responds to location updates
			 locationListener = new LocationUpdateListener(this,activeLocationManager);
			 
			 // Register the listener with the Location Manager to receive location updates
			 if (activeLocationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				 	activeLocationManager.requestLocationUpdates(
							 LocationManager.NETWORK_PROVIDER, (long)200,
							 (float)0.0, locationListener);
			 // Shorter wait because only the network provider is used here.
			 timeoutTimer = new CountDownTimer(5000,500) {
				    

				    @Override
				    public void onTick(long millisUntilFinished) {
				    	// The last tick, under 500 ms, unregisters the listener before onFinish
				    	// runs.
				    	if (millisUntilFinished < 500)
				    		activeLocationManager.removeUpdates(locationListener);
				    	
				    }

				    @Override
				    public void onFinish() {
				       try
				       {
				    	   showDistance = false;
				    	   activeLocationManager.removeUpdates(locationListener);
				    	   String currentCoordinates = getFallbackLocation();
				    	   if (!currentCoordinates.isEmpty())
				    	   {
				    		   
				    		   latitude = Double.parseDouble((currentCoordinates.split(","))[1]);
				    		   longitude = Double.parseDouble((currentCoordinates.split(","))[0]);
				    	   }
				    	   else
				    	   {
				    		   latitude = 0;
			            	   longitude = 0;
				    	   }
			            	 
				            	 moveCamera(latitude,longitude);
				    	         startNearbyLoader();
				    	   
				       }
				       catch(Exception ex)
				       {
				    	   
				       }
				    }
				 };

				 timeoutTimer.start();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Finds the tab and list views, sets the title, relaxes StrictMode, gets the
		// LocationManager and loads favourites; location lookup itself starts in onResume.
		super.onCreate(savedInstanceState);
		resumed = true;
		setContentView(R.layout.map_view_v2_new);
		appContext=this;
		// Installs a process-wide handler for uncaught exceptions on every thread.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this,MapViewV2.class));
		AppState.forceOverflowMenuButton(this);
		
		context = this;
		activity = this;
		nearbyTab1 = findViewById(R.id.tab1Selected);
		mapTab2 = findViewById(R.id.tab2Selected); 
		favouritesTab3 = findViewById(R.id.tab3Selected);
		nearbyList = (ListView) findViewById(R.id.listViewNearbyJukeboxes);
		favouritesList = (ListView) findViewById(R.id.listViewMyFavourites);
		
	
		nearbyList.setVisibility(View.VISIBLE);
		favouritesList.setVisibility(View.INVISIBLE);
		
		// A non-empty checked-in location passes true as the title's third argument; null or empty
		// passes false.
		if (AppState.getCheckedInLocation()!=null)
		{
			if (!AppState.getCheckedInLocation().isEmpty())
				AppState.setActionBarTitle(this, "Welcome",true);	
			else
				AppState.setActionBarTitle(this, "Welcome",false);
		}
		else
		{
			AppState.setActionBarTitle(this, "Welcome",false);
		}
		// GINGERBREAD is API 9; above it permitAll lifts the main-thread checks, such as network
		// and disk access.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = 
			new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Must be set here because onResume calls isProviderEnabled on it.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		
		setupFavouritesList();
		}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		// Stops the timer and the location listener so no callback reaches a destroyed activity.
		try
		{
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			if (activeLocationManager != null)
				activeLocationManager.removeUpdates(locationListener);
		}
		catch(Exception ex)
		{
			
		}
		super.onDestroy();
	}


	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// When checked in (non-empty location) back behaves normally. Otherwise back needs two
		// presses: the first posts a reset 500 ms later and shows a toast, and a second press
		// before the reset clears the check-in, opens NSM_home with CLEAR_TOP and an exit extra,
		// and ends the process. Example: presses at 0 ms and 300 ms exit, while presses at 0 ms
		// and 700 ms only toast twice.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (AppState.getCheckedInLocation()!=null)
			{
				if (!AppState.getCheckedInLocation().isEmpty())
					return super.onKeyDown(keyCode, event);
			}
			
		    if ((keyCode == KeyEvent.KEYCODE_BACK) 
		            && (event.getRepeatCount() == 0)) {
		        // Handle your own functionality based on key press
		    	
		    	if (backPressCount >= 1)
		    	{
		    		finish();
					AppState.setCheckedInLocation(null);
					Intent intent= new Intent(this,NSM_home.class);
			    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	intent.putExtra("exit", "true");
					startActivity(intent);
					System.exit(0);
		    		return true;
		    	}
		    	else
		    	{
		    		handler.postDelayed(resetBackPressTask,500);
		    		backPressCount++;
		    		AppState.showShortToast(this, "Click Twice to Close.");
		    		return true;
		    	}
		    }
		}
		return super.onKeyDown(keyCode, event);
	}
	

	/**
	 * Delegates top-bar menu selections to the shared app menu handler.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shared AppState handler decides the return value.
		return AppState.handleMenuSelection(item.getItemId(), this);
	}
	
	@Override
	protected void onPause()
	{
		// Dismissing here keeps the dialogs from outliving the activity's window.
		try
		{
			resumed = false;
			if (dialog!= null)
			{
				dialog.dismiss();
				dialog = null;
			}
			if (progress!= null)
				progress.dismiss();
		}
		catch(Exception ex)
		{}
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// A stored non-empty result only closes the progress dialog. With no result yet, or an
		// empty one, enabled GPS leads to a last-known lookup with distances shown; otherwise the
		// first resume prompts for location settings and later ones fall back to a lookup with
		// distances hidden.
		AppState.appContext = this;
		resumed = true;
		
		try
		{
			AppState.refreshHomeHeader(this);
			
			refreshFavourites();
			
			try
			{
				if (fetchedJukeboxNodes!= null)
				{
					if (fetchedJukeboxNodes.getLength() > 0)
					{
						if (progress != null)
							progress.dismiss();
						
					}
					else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))   
					{
						showDistance = true;
						locationAvailable = tryLastKnownLocation();
					}
					else
					{
						if (settingsPromptShown == false) {
							settingsPromptShown = true;
							showLocationDialog(false);
						}
						else
						{
							showDistance = false;
							locationAvailable = tryLastKnownLocation();
						}
					}
				}
				else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))   
				{
					showDistance = true;
					locationAvailable = tryLastKnownLocation();
				}
				else
				{
					if (settingsPromptShown == false) {
						settingsPromptShown = true;
						showLocationDialog(false);
					}
					else
					{
						showDistance = false;
						locationAvailable = tryLastKnownLocation();
					}
				}
			}
			catch(Exception ex)
			{
				
			}
			
			// With saved favourites the stored tab is restored; without any, the favourites tab is
			// skipped in favour of map or nearby.
			if (resumed)
			{
				if (favourites!= null)
				{
					 if (favourites.size() >0)
					 {
						 if (currentTab == TabMode.onMap)
							 showMapTab();
						 else if (currentTab == TabMode.nearBy)
							 showNearbyTab();
						 else
						 showFavouritesTab();
					 }
					 else
					 {
						 if (currentTab == TabMode.onMap)
							showMapTab();
						 else
							showNearbyTab(); 
					}
				}
				else
				{
					 if (currentTab == TabMode.onMap)
						 showMapTab();
					 else
						 showNearbyTab();
				}
			}
		}
		catch(Exception ex)
		{
		
		}
		
		super.onResume();
		// Runs after super.onResume, so the login redirect comes after the lookup has started.
		AppState.redirectIfNotLoggedIn(this);		
	}
	
	/**
	 * Read by the nearby adapter, its click handler and the marker lookup; fetchNearbyJukeboxes
	 * writes it on the background thread and leaves the previous list in place when a fetch fails.
	 */
	public NodeList 	nearbyJukeboxNodes=null;
	
	NearbyJukeboxLoader nearbyLoader = null;
	/**
	 * 0,0 means no position. The loader reads these on its background thread, and the nearby
	 * adapter measures distances from them.
	 */
	double latitude=0.0;
	double longitude=0.0;
	
	/**
	 * Takes a View so it can act as a click handler, and showNearbyResults calls it directly.
	 * Without fetched results it re-runs onResume, which starts a location lookup.
	 */
	public void tab1Click(View v)
	{
		currentTab = TabMode.nearBy;
		if (fetchedJukeboxNodes != null && fetchedJukeboxNodes.getLength() >0)
		{
			nearbyTab1.setVisibility(View.VISIBLE);
			mapTab2.setVisibility(View.INVISIBLE);
			favouritesTab3.setVisibility(View.INVISIBLE);
			
			nearbyList.setVisibility(View.VISIBLE);
			favouritesList.setVisibility(View.INVISIBLE);
		}
		else
			onResume();
	}
	
	public void tab2Click(View v)
	{
		currentTab = TabMode.onMap;
		if (fetchedJukeboxNodes != null && fetchedJukeboxNodes.getLength()>0)
		{	
			nearbyTab1.setVisibility(View.INVISIBLE);
			mapTab2.setVisibility(View.VISIBLE); 
			favouritesTab3.setVisibility(View.INVISIBLE);
			
			nearbyList.setVisibility(View.INVISIBLE);
			favouritesList.setVisibility(View.INVISIBLE);
		}
		else
			onResume();
	}
	
	/**
	 * Favourites never need a fetch, so this tab is shown unconditionally.
	 */
	public void tab3Click(View v)
	{
		currentTab = TabMode.favourites;
    	nearbyTab1.setVisibility(View.INVISIBLE);
		mapTab2.setVisibility(View.INVISIBLE);
		favouritesTab3.setVisibility(View.VISIBLE);
		
		nearbyList.setVisibility(View.INVISIBLE);
		favouritesList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Cleared at the start of every fetch; null or empty tells onResume and the tab handlers that
	 * no usable result exists.
	 */
	NodeList fetchedJukeboxNodes=null;
	/**
	 * Recreated per fetch and read later by showNearbyResults on the UI thread.
	 */
	XmlParser xmlParser = null;
	LocationManager locationManager =null;
	
	/**
	 * Queries the server for nearby jukebox locations and keeps the parsed XML for UI rendering.
	 * Returns 0 when jukeboxes were found, 1 when none were found and 2 on a connection error.
	 */
	private Integer fetchNearbyJukeboxes(double latitude,double longitude)
	{	
        // Runs on the loader's thread. Example: latitude 51.5, longitude -0.12 and user "a b" give
        // base + "GetJukeBoxLocationuser/51.5/-0.12/a+b", since URLEncoder turns a space into '+'.
        // Any exception, from URI building to XML parsing, returns 2.
        try
        {
			SelectedjukeboxDetails.currentLatitude = latitude;
			SelectedjukeboxDetails.currentLongitude = longitude;
			// Cleared first so a failed fetch leaves it null rather than holding stale results.
			fetchedJukeboxNodes = null;
			xmlParser = null;
			xmlParser = new XmlParser();
			
			
			// Runs on the loader's background thread. The coordinates use String.valueOf and the
			// user name is URL-encoded as UTF-8.
			URI requestUri = new URI(AppState.getBaseUrl(getApplicationContext()).toString()+"GetJukeBoxLocationuser/"+
			String.valueOf(latitude)+"/"+String.valueOf(longitude)+"/"+ URLEncoder.encode(AppState.userName,"UTF-8"));

			TimeoutHttpClient httpclient  = new TimeoutHttpClient();
			HttpGet request = new HttpGet(requestUri);
	
			String responseData = null;
			request.setHeader("Accept", "application/xml");
			request.setHeader("Content-type", "application/xml");
	
			HttpResponse response = httpclient.execute(request);
	
			HttpEntity entity = response.getEntity();
			responseData = EntityUtils.toString(entity);
	
			Document document = xmlParser.parse(responseData);
		
			// Two NodeLists are taken from the same document, one for the map markers and one for
			// the list and marker lookups.
			nearbyJukeboxNodes = document.getElementsByTagName("Table1");
			fetchedJukeboxNodes = document.getElementsByTagName("Table1");
			
        }
        catch(Exception e)
        {
	    	// connection error
	    	return 2;
        }
        if(fetchedJukeboxNodes == null || fetchedJukeboxNodes.getLength()<=0 )
        {
            return 1;
        }
        return 0;
	}
	
	class NearbyJukeboxLoader extends AsyncTask<Void, Void, Integer> 
	{
		/**
		 * Reads the outer latitude and longitude when the task runs, not when it was created.
		 */
		@Override
		protected Integer doInBackground(Void... params) 
		{
			return fetchNearbyJukeboxes(latitude,longitude);
		}
		@Override
		protected void onPostExecute(Integer result) 
		{
			try
			{
				super.onPostExecute(result);
			
			
			if (progress!= null)
				progress.dismiss();
			
			// 0 draws the results; 1 shows a toast when favourites exist and the no-jukeboxes
			// dialog otherwise; 2 shows the connection dialog.
			if (result==0)
			{
				showNearbyResults();
			}
			else if (result==1) 
			{
				// No boxes in the location
				if (favourites!= null )
				{
					if(favourites.size()>0)
						AppState.showShortToast(context, "No jukeboxes are currently online near you.");	
					else
						showErrorDialog(true);
				}
				else
				{
					showErrorDialog(true);
				}
			} 
			else if (result==2)
			{
				// Connectivity
				showErrorDialog(false);
			}
			}
			catch(Exception ex)
			{
				
			}
	}
	}

	/**
	 * Rows are identified by position only, since getItem returns null and getItemId returns 0.
	 */
	public class FavouritesAdapter extends BaseAdapter
	{
		private LayoutInflater layoutInflater =null;
		public FavouritesAdapter() 
		{
			layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() 
		{
			return favourites.size();
		}
		@Override
		public Object getItem(int position) {
			return null;}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			if(convertView==null)
			{
				convertView = layoutInflater.inflate(R.layout.listitem_jukebox_fav, null);			
			}
			ImageView deleteButton = (ImageView) convertView.findViewById(R.id.deleteFromFav);
			// Re-attached on every bind so a recycled row deletes the entry it currently shows.
			// Deleting by id and customer, then refreshing, installs a new adapter over the
			// reloaded list.
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try
					{
						DatabaseHolder dbc = NSM_home.controller;
						String[] args = new String[]{favourites.get(position).get("id"),AppState.getCustomerId()};
						String clause = "id = ? AND UserId = ?";
						dbc.database.delete("Fav_Jukeboxes",clause,args);
						refreshFavourites();
					}
					catch (Exception ex)
					{
						
					}
					
				}
			});
			
			try
			{
				TextView nameText = (TextView)convertView.findViewById(R.id.txtJukeBoxName);
				TextView locationText = (TextView)convertView.findViewById(R.id.txtJukeBoxLocation);
	
				HashMap<String,String> item = (favourites.get(position));
	
				nameText.setText(item.get("Name"));
				locationText.setText(item.get("Description"));
			}
			catch (Exception ex)
			{
				
			}

			return convertView;
		}
	}
	
	/**
	 * getCount reads nearbyJukeboxNodes, so this adapter is created only after a successful fetch
	 * has filled it.
	 */
	public class NearbyJukeboxAdapter extends BaseAdapter
	{
		private LayoutInflater layoutInflater =null;
		public NearbyJukeboxAdapter() 
		{
			layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() 
		{
			return nearbyJukeboxNodes.getLength();
		}
		@Override
		public Object getItem(int position) {
			return null;}
		@Override 
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if(convertView==null)
			{
				convertView = layoutInflater.inflate(R.layout.listitem_jukebox_nearby, null);			
			}
			TextView nameText = (TextView)convertView.findViewById(R.id.txtJukeBoxName);
			TextView locationText = (TextView)convertView.findViewById(R.id.txtJukeBoxLocation);
			TextView distanceText = (TextView)convertView.findViewById(R.id.txtDistance);
			XmlParser parser = new XmlParser();
			
			Element element = (Element) nearbyJukeboxNodes.item(position);
			
			String lat = parser.getValue(element, "Latitude");
			String longi = parser.getValue(element, "Longitude");
			// The 'a' unit matches neither 'K' nor 'N', so the distance stays in statute miles.
			double distance = distanceBetween(latitude,longitude,Double.parseDouble(lat),Double.parseDouble(longi),'a');
			
			// US symbols so the formatted value can be parsed back with Double.parseDouble
			DecimalFormat df = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
			// "##.#" rounds to at most one decimal and parsing back forces one: 3.46 becomes
			// "3.5", 12 becomes "12.0" and 0.04 becomes "0.0".
			String calculation  = df.format(distance);
			calculation = String.valueOf(Double.parseDouble(calculation));
			
			distanceText.setText(calculation+" miles");
			
			// Distances from a fallback position would be misleading, so the column is hidden when
			// showDistance is false.
			if (showDistance == false)
				distanceText.setVisibility(View.INVISIBLE);
			else
				distanceText.setVisibility(View.VISIBLE);
			
			nameText.setText(parser.getValue(element, "Name"));
			locationText.setText(getPartBeforeHash(parser.getValue(element, "Description")));
			
			return convertView;
		}
	}
}
