/*
 * Shows a single jukebox read from static fields and lets the user check in, check out or save it
 * as a favourite. Check-in runs BoxStatusTask on a pool thread. It fetches GetBoxStatus XML and
 * reads SignalRVersion, and its result, back on the UI thread, chooses between a confirmation
 * dialog (limited by distance from the static current position) and an inactive-jukebox notice.
 * Confirming copies the version into AppState, starts FavStatusTask, records the jukebox in
 * AppState and in the SavedData preferences, and opens MainMenu in a fresh task. Check-out clears
 * the same AppState fields, and favourites go into the Fav_Jukeboxes table through
 * NSM_home.controller.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectedjukeboxDetails extends Activity {
	
	/**
	 * Static, so one value is shared by every instance; onCreate, both requests and the dialogs
	 * read these fields, which stay empty until assigned elsewhere.
	 */
	public static String jukeboxId="";
	
	public static String jukeboxName="";
	public static String jukeboxDescription="";
	/**
	 * Read as "latitude,longitude" by showCheckInDialog and stored unchanged in the favourites
	 * row.
	 */
	public static String coordinates="";
	
	TextView nameView;
	TextView locationView;
	Context context;
	
	ImageView checkInImage;
	ImageView checkOutImage;
	TextView messageView;
	/**
	 * Current position used for the distance check; it stays 0.0, 0.0 unless assigned elsewhere.
	 */
	static double currentLatitude = 0.0;
	static double currentLongitude = 0.0;
	/**
	 * Shown by the click handlers before a status check and dismissed in onBoxStatusChecked.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Kept so that a new check-in cancels the previous FavStatusTask before starting another.
	 */
	public FavStatusTask statusTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectedjukebox_details);
		AppState.forceOverflowMenuButton(this);
		checkInImage = (ImageView)findViewById(R.id.imgCheckin);
		checkOutImage = (ImageView)findViewById(R.id.imgCheckout);
		messageView = (TextView)findViewById(R.id.txtMessage);
		context = this;
		AppState.setActionBarTitle(this, "Location Details", true);
		nameView = (TextView)findViewById(R.id.txtJukeBoxName);
		locationView = (TextView)findViewById(R.id.txtJukeBoxLocation);
		
		nameView.setText(jukeboxName);
		locationView.setText(jukeboxDescription);
		
		// The null and empty test comes first so equalsIgnoreCase is never called on null; any id
		// other than a case-insensitive match shows the check-in button.
		if(AppState.getCheckedInLocation() != null && !AppState.getCheckedInLocation().isEmpty())
		{
			if(AppState.getCheckedInLocation().equalsIgnoreCase(jukeboxId))
			{
				checkInImage.setVisibility(View.GONE);
				checkOutImage.setVisibility(View.VISIBLE);
				messageView.setText("Click above to browse music");
			}
			else
			{
				checkInImage.setVisibility(View.VISIBLE);
				checkOutImage.setVisibility(View.GONE);
				messageView.setText("Click 'Check In' to browse music");
			}
		}
		else
		{
			checkInImage.setVisibility(View.VISIBLE);
			checkOutImage.setVisibility(View.GONE);
			messageView.setText("Click 'Check In' to browse music");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return AppState.handleMenuSelection(item.getItemId(), this);
	}
	
	@Override
  	protected void onResume(){
  		// appContext is set before super.onResume, so this activity is the current context when
  		// the login redirect runs.
  		AppState.appContext = this;
  		AppState.refreshHomeHeader(this);
  		super.onResume();
  		AppState.redirectIfNotLoggedIn(this);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A key that AppState intercepts is consumed here and never reaches the default handling.
		if (AppState.isHomeIntercepted(keyCode))
			return true;
		else 
			return super.onKeyDown(keyCode, event);
	}
	
	private double toRadians(final double angle)
	{
		// Degrees to radians, for example 180 gives PI.
		return Math.PI * angle /180.0;
	}

	private double toDegrees(final double angle)
	{
		return angle / Math.PI * 180.0;
	}

	// Great-circle distance in miles; 'K' converts to kilometres, 'N' to nautical miles
	private double distanceBetween(double lat1, double long1,double lat2,double long2, char unit)
	{
		final double angle;
		double dist=0.0;

		final double sinAngleLat1 = Math.sin( toRadians( lat1 ) );
		final double sinAngleLat2 = Math.sin( toRadians( lat2 ) );

		final double cosAngleLat1 = Math.cos( toRadians( lat1 ) );
		final double cosAngleLat2 = Math.cos( toRadians( lat2 ) );

		final double cosAngleLngDiff = Math.cos( toRadians( long1 - long2 ) );

		// Spherical law of cosines: the result is the cosine of the central angle between the two
		// points.
		final double cosedAngle = sinAngleLat1 * sinAngleLat2 + cosAngleLat1 * cosAngleLat2 * cosAngleLngDiff;

		// Rounding can push the cosine just past 1 or -1, where acos returns NaN, so it is clamped
		// into range first.
		angle = Math.acos( Math.max( -1, Math.min( 1, cosedAngle ) ) );
		// Each degree of arc is 60 nautical miles, and 1.1515 turns that into statute miles;
		// points one degree apart on a meridian give 69.09 miles, or 111.19 with 'K'.
		dist = toDegrees( angle ) * 60 * 1.1515;
		if( unit == 'K' )
		{
			dist = dist * 1.609344;
		}
		else if( unit == 'N')
		{
			dist = dist * 0.8684;
		}
		return dist;
	}

	
	/**
	 * doInBackground runs fetchBoxStatus off the UI thread, and onPostExecute then runs on the UI
	 * thread, where the dialogs can be shown.
	 */
	public class BoxStatusTask extends AsyncTask<Void,Void,Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) {
			return runBoxStatusCheck(params);
		}
		
		protected Boolean runBoxStatusCheck(Void... params) {
			return fetchBoxStatus();
		}
		
		protected void onPostExecute(Boolean result) {
			onBoxStatusChecked(result);
		}
		
		protected void onBoxStatusChecked(Boolean status)
		{
			// Any exception while building the dialogs, such as coordinates that do not parse, is
			// dropped here after the progress dialog has already been dismissed.
			try{
				if(progressDialog!=null)
					progressDialog.dismiss();
				// fetchBoxStatus returns a primitive boolean, so the boxed status is never null
				// when unboxed here.
				if(status==true){
					showCheckInDialog();
				}
				else{
					showInactiveDialog();
				}

				super.onPostExecute(status);
			}
			catch(Exception ex){

			}
		}
	}
	/**
	 * Its only effect is the AppState.offlineMode flag set by loadFavStatus.
	 */
	public class FavStatusTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(Void... params) {
			return runFavStatusCheck(params);
		}
		
		protected Void runFavStatusCheck(Void... params) {
			loadFavStatus();
			return null;
		}
		
		protected void onPostExecute(Void result) {
			onFavStatusChecked(result);
		}
		
		protected void onFavStatusChecked(Void status)
		{
			super.onPostExecute(status);
		}
	}
	
	/**
	 * Overwritten by both fetch methods before each request.
	 */
	String requestUrl = "";
	/**
	 * Reset to 1000 before every status fetch, so a failed parse leaves 1000 as the version kept
	 * at check-in.
	 */
	private int signalRVersion = 1000;
	
	/**
	 * Returns true only when the request succeeds and the first SignalRVersion element holds an
	 * int; any exception, such as an absent element or a non-numeric value, gives false.
	 */
	public boolean fetchBoxStatus(){
		boolean result=false;
		try {
			signalRVersion = 1000;
			// The id is trimmed and then has its commas removed, so " 12,345 " is sent as
			// bid=12345.
			requestUrl = AppState.getBaseUrl(getApplicationContext()) + "GetBoxStatus/" + AppState.loggedInUserId
							+ "?bid=" + SelectedjukeboxDetails.jukeboxId.trim().replace(",","");
			
			XmlParser parser = new XmlParser();
			HttpGet httpget = new HttpGet(requestUrl);
			HttpParams httpParameters = new BasicHttpParams();
			// AppState.requestTimeout is used as both the connect timeout and the read timeout.
			HttpConnectionParams.setConnectionTimeout(httpParameters, AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, AppState.requestTimeout);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);	
			httpget.setHeader("Accept","application/xml");
			httpget.setHeader("Content-type","application/xml");
			// A blocking call, which is why this method runs only inside BoxStatusTask's
			// background step.
			HttpResponse response = httpclient.execute(httpget)	;
			String responseEntity = EntityUtils.toString(response.getEntity());			 
			Document doc = parser.parse(responseEntity);					
			NodeList nodeList = doc.getElementsByTagName("NewDataSet");	
			nodeList.getLength();
			// item(0) is null when the element is absent, and the next line then throws, which
			// yields false.
			Node element = doc.getElementsByTagName("SignalRVersion").item(0);
			NodeList children = element.getChildNodes();
			
			// Only the first child node is parsed: "42" gives 42, while surrounding whitespace
			// makes parseInt throw.
			signalRVersion = Integer.parseInt(children.item(0).getNodeValue());
			result= true;
		} catch (Exception ex) {
			result= false;
		} 
		return result;
	}
	
	/**
	 * Sends GetFavStatus for the same user and jukebox; the flag depends only on whether the
	 * request and the XML parse succeed, not on what the response contains.
	 */
	private void loadFavStatus(){
		try {
			requestUrl = AppState.getBaseUrl(getApplicationContext()) + "GetFavStatus/" + AppState.loggedInUserId
							+ "?bid=" + SelectedjukeboxDetails.jukeboxId.trim().replace(",","");
			XmlParser parser = new XmlParser();
			HttpGet httpget = new HttpGet(requestUrl);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(httpParameters, AppState.requestTimeout);
			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);	
			httpget.setHeader("Accept","application/xml");
			httpget.setHeader("Content-type","application/xml");
			HttpResponse response = httpclient.execute(httpget)	;
			String responseEntity = EntityUtils.toString(response.getEntity());			 
			Document doc = parser.parse(responseEntity);					
			NodeList nodeList = doc.getElementsByTagName("NewDataSet");	
			nodeList.getLength();
			
			// Reached only when the request and the XML parse completed without throwing.
			AppState.offlineMode = true;
				 
		} catch (Exception ex) {
			AppState.offlineMode = false;
		} 
	}
	
	public void showInactiveDialog(){
 		// setCancelable(false) here and setCanceledOnTouchOutside(false) below stop both the back
 		// key and outside taps from closing the dialog, leaving OK as the only way out.
 		final Dialog dialog = new Dialog(this);
 		dialog.setCancelable(false);
 		dialog.setContentView(R.layout.custombox);
 		dialog.setTitle("Inactive Jukebox");
 		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
 		TextView descriptionText = (TextView)dialog.findViewById(R.id.jbdescription);
 		ImageView image = (ImageView) dialog.findViewById(R.id.image);  
  		
 		descriptionText.setText("It seems that this Jukebox is inactive, please try again after sometime or log into some other Jukebox.");
 			
		image.setImageResource(R.drawable.jb);
 		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
 		// if button is clicked, close the custom dialog
 		dialogButton.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				 dialog.dismiss();
 			}
 		});
 		dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonCancel);
 		dialogButton.setVisibility(View.GONE);
 		dialog.setCanceledOnTouchOutside(false);
 		dialog.show();
 	}
	
	public void showCheckInDialog(){
		// Both halves of the comma split must parse as doubles; a value with no comma throws
		// ArrayIndexOutOfBoundsException.
		final Double latitude = Double.parseDouble(coordinates.split(",")[0]);
		final Double longitude = Double.parseDouble(coordinates.split(",")[1]);
		
		// 'K' gives the distance compared below in kilometres.
		double distance = distanceBetween(currentLatitude, currentLongitude, latitude,longitude, 'K');
		// The limit is 10000 km; points a quarter of a great circle apart give 90 × 60 × 1.1515 =
		// 6218.1 miles, which is 10007.1 km, and so get the rejection dialog.
		if(distance <= 10000)
		{
			// The value saved below puts the longitude first:
			// "longitude,latitude".
			final String latitudeText = String.valueOf(latitude);
			final String longitudeText = String.valueOf(longitude);
			// Built on context, the activity captured in onCreate, as the check-in path later
			// starts MainMenu from it too.
			final Dialog dialog = new Dialog(context);
			dialog.setContentView(R.layout.custombox);
			dialog.setTitle("Check in");
			dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
			TextView name = (TextView) dialog.findViewById(R.id.text);
			TextView description = (TextView) dialog.findViewById(R.id.jbdescription);
			TextView text2 = (TextView)dialog.findViewById(R.id.text2);
			ImageView image = (ImageView) dialog.findViewById(R.id.image);  
			TextView okButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
			
			text2.setText("Are you sure you want to check into this Jukebox?");
			name.setText(jukeboxName.toUpperCase());
			description.setText(jukeboxDescription.toString());
			image.setImageResource(R.drawable.jb);
			okButton.setOnClickListener(new View.OnClickListener() {							
				@Override
				public void onClick(View v) {
					try{
						// A failure while clearing the cached artist rows is ignored so the
						// check-in still goes ahead.
						ArtistBrowser.charRowMap.clear();
					}catch(Exception ex){
						
					}
					
					// The SignalRVersion value from the status fetch is kept app-wide.
					AppState.signalRVersion = signalRVersion;	
					try{
						// Cancelling the earlier task before replacing the reference leaves only
						// one FavStatusTask to set offlineMode.
						if(statusTask != null)
							statusTask.cancel(true);
						statusTask = new FavStatusTask();
						// THREAD_POOL_EXECUTOR lets this run alongside other tasks instead of
						// waiting in the serial queue.
						statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});				
					}
					catch(Exception e){}
				
					AppState.setCheckInName(jukeboxName);
					AppState.setCheckedInLocation(jukeboxId.trim());
					AppState.setExtraInfo(jukeboxDescription);
					AppState.setCheckInName(jukeboxName);
					dialog.dismiss();
					// Stored in the separate SavedData preferences, where it outlives this
					// activity.
					SharedPreferences prefs = v.getContext().getApplicationContext().getSharedPreferences("SavedData", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("LastJukeboxLocation", longitudeText + "," + latitudeText);
					editor.commit();
					// Clearing cachedText here resets that text for the newly chosen jukebox.
					AppState.cachedText = "";
					Intent intentCheckIn = new Intent(context,MainMenu.class);
					intentCheckIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// setFlags replaces the CLEAR_TOP added above, so the intent carries NEW_TASK
					// and CLEAR_TASK, which start MainMenu in a new task with the earlier
					// activities removed.
					intentCheckIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(intentCheckIn);
				}
			});
			
			TextView cancelButton = (TextView) dialog.findViewById(R.id.dialogButtonCancel);
	 		// if button is clicked, close the custom dialog
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				
				}
	 		});
			dialog.show();
		}
		else{
			// Shown when the jukebox is more than 10000 km away; only its OK button is visible.
			final Dialog dialog = new Dialog(this);
	 		dialog.setContentView(R.layout.customess);
	 		dialog.setTitle("Select Jukebox");
	 		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
	 		TextView messageDescription = (TextView)dialog.findViewById(R.id.messagedescription);
	 		ImageView image = (ImageView) dialog.findViewById(R.id.image);  
	  		messageDescription.setText("You can not select this Jukebox.\n Please select a nearby Jukebox.");
	 			
			image.setImageResource(R.drawable.jb);
	 		TextView dialogButton = (TextView) dialog.findViewById(R.id.dialogButtonOK);
	 		// if button is clicked, close the custom dialog
	 		dialogButton.setOnClickListener(new OnClickListener() {
	 			@Override
	 			public void onClick(View v) { 				  
	 				 dialog.dismiss();
	 				
	 			}
	 		});
	 		TextView cancelButton = (TextView) dialog.findViewById(R.id.dialogButtonCancel);
	 		cancelButton.setVisibility(View.GONE);
	 		dialog.show();
		}
		}
	 		
	/**
	 * Starts the check-in flow: the status fetch runs in the background and its result chooses the
	 * dialog.
	 */
	public void onCheckInClick(View view)
	{
		// Reset before the check so that only a FavStatusTask started at check-in can set it true
		// again.
		AppState.offlineMode = false;
		progressDialog = ProgressDialog.show(this, "Connecting to Jukebox.", "Please Wait");
		new BoxStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
	}
	
	/**
	 * Checks out locally by clearing the AppState check-in fields and swapping the buttons; no
	 * request is sent.
	 */
	public void onCheckOutClick(View view)
	{
		try
		{
			AppState.setCheckedInLocation("");
			AppState.offlineMode = false;
			AppState.setExtraInfo("");
			AppState.setCheckInName("");
			try{
				ArtistBrowser.charRowMap.clear();
			}catch(Exception ex){
				
			}
			checkInImage.setVisibility(View.VISIBLE);
			checkOutImage.setVisibility(View.GONE);
			AppState.showShortToast(this, "Checked out successfully");
			messageView.setText("Click 'Check In' to browse music");
			// Refreshes the header so it no longer shows the cleared jukebox.
			AppState.refreshHomeHeader(this);
		}
		catch(Exception ex)
		{
			
		}
	}
		
	/**
	 * If this jukebox is the checked-in one, MainMenu opens at once; otherwise the same status
	 * check as onCheckInClick runs, without resetting offlineMode.
	 */
	public void onJukeboxNameClick(View view)
	{

		if(AppState.getCheckedInLocation().equalsIgnoreCase(SelectedjukeboxDetails.jukeboxId))
		{
			try{
				ArtistBrowser.charRowMap.clear();
			}catch(Exception ex){
				
			}
			Intent intent = new Intent(this,MainMenu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			SelectedjukeboxDetails.this.startActivity(intent);
		}
		else
		{
			progressDialog = ProgressDialog.show(this, "Connecting to Jukebox.", "Please Wait");
			new BoxStatusTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
		}
	}
	
	public void onaddToFavClick(View view)
	{		
		try
		{
			// Uses the database held statically by NSM_home.
			DatabaseHolder controller  = NSM_home.controller;
			// A matching row for this id and customer means the jukebox is already a favourite.
			// The lookup and the insert below both use the trimmed id.
			Cursor cursor = controller.database.rawQuery("Select * from " + "Fav_Jukeboxes" + " where " + "id" + " = ? AND " + "UserId" + "=?",
												  new String[]{jukeboxId.trim(), String.valueOf(AppState.getCustomerId())});
			// moveToFirst is true when at least one row matches, which marks a duplicate, so no
			// row is inserted.
			if(cursor.moveToFirst())
			{
				AppState.showShortToast(this, "This jukebox is already in Favourites");
			}
			else
			{
				ContentValues cv = new ContentValues();
				cv.put("id", jukeboxId.trim());
				cv.put("Name", jukeboxName);
				cv.put("Description", jukeboxDescription);
				cv.put("Coordinates", coordinates);
				cv.put("UserId", AppState.getCustomerId());
				// SQLiteDatabase.insert returns -1 when the row could not be written, otherwise
				// the new row id.
				long inserted = controller.database.insert("Fav_Jukeboxes", null, cv);
				if(inserted != -1 )
				{
					AppState.showShortToast(this, "Added to Favourites");
					 // The activity closes only after a successful insert; on failure it stays
					 // open.
					 finish();
				}
				else
				{
					AppState.showShortToast(this, "Error occurred while adding to Favouries");
				}
			}
			// Reached on both the duplicate and the insert branch, so the cursor is closed either
			// way unless an exception was thrown first.
			cursor.close();
		}
		catch(Exception e)
		{
			e.toString();
		}
	}
}
