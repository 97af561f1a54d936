/*
 * Shows the confirmation screen for one selected track, lets the user play it or play it next
 * against their jukebox credits, and toggles it as a favourite in the local database. A click on
 * an option sets the static playNext flag and creditCost, checks the stored credit balance, and
 * starts PlayIdTask. PlayIdTask fetches a running number and then starts PlayTrackTask.
 * PlayTrackTask records a history row and calls playTrack, whose numeric result code onPostExecute
 * maps to a stored status and a toast. On resume, CreditsTask refreshes the credit balance and the
 * play-next status, and the result decides whether the play-next option stays visible.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayConfirmation extends Activity implements View.OnClickListener {

	
	View playTrackLayout;
	View playNextLayout;
	View cancelLayout;
	TextView playTrackText;
	TextView playNextText;
	TextView cancelText;
	TextView playTrackCreditText;
	TextView playNextCreditText;
	ImageView isLocalImage;
	ImageView favouriteImage;
	ImageView trackTypeImage;
	PlayTrackTask playTrackTask;
	CreditsTask creditsTask;
	
	/**
	 * Stays true for standard tracks; readIntentExtras clears it for videos, and both onClick and
	 * updateCreditLabels read it to pick which pair of AppState costs applies.
	 */
	boolean useBaseCost = true;
	
	/**
	 * These track fields are static, so they keep their values across instances of the activity;
	 * readIntentExtras overwrites them only when the launching intent carries extras.
	 */
	static String trackId="";
	static String trackName="";
	static String artistId="";
	static String artistName="";
	static String trackType="";	
	static String artistImage = "";
	static String isLocal = "";
	public String trackKey="";
	public String playUrl="";
	/**
	 * Set by onClick before any task starts; addPlayed, addOfflineplayed and playTrack all read it
	 * on the background thread.
	 */
	static boolean playNext=false;
	/**
	 * Chosen in onClick from the AppState costs, then sent both to the history rows and as a path
	 * segment of the play URL.
	 */
	int creditCost =0;
	/**
	 * Defaults to true and is changed only when the isLocal extra is read successfully; onResume
	 * and CreditsTask use it to decide whether play-next status is fetched.
	 */
	boolean localTrack = true;

	/**
	 * Holds the value returned by fetchRunningNo; PlayIdTask sets it just before starting
	 * PlayTrackTask, which passes it to the history rows.
	 */
	public static String runningNo="";
	
	boolean isFavourite=false;
	/**
	 * Cleared in onCreate and filled by addPlayed; playTrack embeds it in the URL, and
	 * onPostExecute uses it to update the same history row.
	 */
	String historyId;
	
	/**
	 * Second step of the play chain: it records the request, sends it to the server, and turns the
	 * result code into a status and a message.
	 */
	public class PlayTrackTask extends AsyncTask<Context, Integer, Integer>{
		
		Context ctx = null;
		
		public PlayTrackTask(Context context) {
			ctx = context;
		}

		protected Integer doInBackground(Context... Params){
			try{
								
				// addPlayed must run first because playTrack builds its URL from the historyId it
				// returns.
				historyId = NSM_home.controller.addPlayed(trackId, String.valueOf(creditCost),playNext,runningNo,trackName,artistName,AppState.getCheckInName());
				NSM_home.controller.addOfflineplayed(trackId, String.valueOf(creditCost),playNext,runningNo,trackName,artistName,AppState.getCheckInName(),artistId,trackType,isLocal);
				alreadySet=false;
				return playTrack();
				
			}catch(Exception e){
				// Any failure while recording or sending maps to code 3, which onPostExecute
				// stores as Pending rather than Error.
				return 3;
			}
		}
		 
		protected void onPostExecute(Integer result){
			try{
				playTrackTask= null;
				DatabaseHolder localController=NSM_home.controller;
	
				// Codes come from playTrack: 0 success, 1 play-next slot already taken, 2
				// unrecognised reply, 3 exception, 4 insufficient credits.
				switch(result){
				case 2:
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					localController.updatePlayed(historyId, "Error", "");
					
					AppState.showShortToast(ctx,"Unable to Connect to Server");
					break;
					
				case 0:
					// Only a success updates the offline table as well; every other code updates
					// just the played row.
					localController.updatePlayed(historyId, "Played","");
					localController.updateOfflinePlayed(historyId, "Played", "");
					
					AppState.showShortToast(ctx,"Your song will be played soon..");
					((Activity) ctx).finish();
					
					break;
					
				case 3:
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					localController.updatePlayed(historyId, "Pending", "Network Error/Timeout");
					
					AppState.showShortToast(ctx,"Network connection reset. Please check play status after sometime");
					break;
				
				case 4:
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					localController.updatePlayed(historyId, "Error","Insufficient Credits.");
					AppState.showShortToast(ctx,"You do not have sufficient credits.");
					
					break;

				case 1:
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
					localController.updatePlayed(historyId, "Error","A Track Already in PlayNext");
					
					AppState.showShortToast(ctx,"Can't Play this song Next..");
					// Runs the resume logic again, so credits and play-next status are fetched
					// once more and the play-next option is shown or hidden to match.
					PlayConfirmation.this.onResume();
					
					break;

				}
				
				// Runs after every handled code, so the header shows any credit balance that
				// playTrack stored.
				AppState.refreshHomeHeader(ctx);

			}catch(Exception e){
			}
		}
	}
	
	/**
	 * First step of the play chain: it fetches the running number off the UI thread and starts
	 * PlayTrackTask only when the number looks valid.
	 */
	public class PlayIdTask extends AsyncTask<Context, Void, String>{

		Context ctx=null;
		public PlayIdTask(Context context) {
			ctx=context;
		}
		
		@Override
		protected String doInBackground(Context... params) {
			return fetchRunningNo();
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			try
			{
				// fetchRunningNo returns "Error" on any failure, so a failed request lands here
				// and the progress dialog is dismissed without playing anything.
				if(result.toLowerCase().contains("error") || result.isEmpty())
				{
					AppState.showShortToast(ctx,"Unable to connect to Server. Please try again .");
					if(progressDialog!=null)
					{
						progressDialog.dismiss();
					}
				}
				else
				{
					// The number is stored before PlayTrackTask starts because that task reads it
					// from the static field.
					PlayConfirmation.runningNo=result;
					playTrackTask=null;
					playTrackTask= new PlayTrackTask(ctx);
					playTrackTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,ctx);
				}
			}
			catch(Exception ignore)
			{
			}
		}
	}
	
	/**
	 * Opens ArtistSelection for the current static artistId and artistName; it is attached to both
	 * the artist image and the "press for more" text.
	 */
	View.OnClickListener artistClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(PlayConfirmation.this,ArtistSelection.class);
			intent.putExtra("artistID", artistId);
			intent. putExtra("artistName", artistName);
			startActivity(intent);
		}
	};
	
	/**
	 * Shown while a request runs and dismissed by the task callbacks, setLoading and onPause.
	 */
	public ProgressDialog progressDialog = null;
	public Boolean alreadySet=false;
	PlayIdTask playIdTask=null;
	
	/**
	 * Looks up the current trackId in Fav_Tracks and sets both isFavourite and the star icon from
	 * whether any row matches.
	 */
	private void refreshFavouriteStar() {
		try {
			DatabaseHolder localController = NSM_home.controller;
			Cursor favCursor = localController.database.query("Fav_Tracks", null, "TrackId = ?", new String[]{PlayConfirmation.trackId}, null, null, null);
			
			if(favCursor.moveToFirst())
			{
				isFavourite=true;
				
				favouriteImage.setImageResource(R.drawable.star_yellow);
				
			}
			else
			{
				isFavourite=false;
				
				favouriteImage.setImageResource(R.drawable.star_grey);
			}
			favCursor.close();
		} catch (Exception e) {
			e.toString();
		}
	}
	
	/**
	 * Copies the intent extras into the static track fields and fills the header views, so it must
	 * run after onCreate has found isLocalImage and trackTypeImage.
	 */
	private void readIntentExtras() {
		try {
			Bundle extras = this.getIntent().getExtras();
			
			if(extras != null){		
				trackId=extras.getString("track");	
				artistId=extras.getString("artist_id");	
				artistName=extras.getString("artist_name");
				trackName=extras.getString("track_name");
				trackType=extras.getString("track_type");
				artistImage=extras.getString("artist_image");
				
				// trackKey reads the same "track" extra as trackId, so the two hold the same
				// value.
				trackKey=extras.getString("track");
				
				playUrl=extras.getString("url_playsong");
				
				try
				{
					isLocal = extras.getString("isLocal");
					// If the isLocal extra is missing, isLocal is null and this call throws; the
					// inner catch then leaves localTrack at its earlier value and the layout
					// unchanged.
					if(isLocal.equalsIgnoreCase("true"))
					{						
						localTrack = true;
						isLocalImage.setVisibility(View.GONE);
						// A local track hides the local icon and gives both images a weight of 14;
						// a non-local track shows it and uses a weight of 7.
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						layoutParams.weight = 14f;
				    	trackTypeImage.setLayoutParams(layoutParams);
				    	isLocalImage.setLayoutParams(layoutParams);
					}
					else
					{						
						localTrack = false;
						isLocalImage.setVisibility(View.VISIBLE);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
						layoutParams.weight = 7f;
				    	trackTypeImage.setLayoutParams(layoutParams);
				    	isLocalImage.setLayoutParams(layoutParams);
					}
				}catch(Exception e)
				{
					
				}
				
				ImageView artistImageView = (ImageView) findViewById(R.id.img_artistimg);
				TextView artistNameView = (TextView) findViewById(R.id.txtview_artistname);
				TextView trackNameView = (TextView) findViewById(R.id.txtview_trackname);
				TextView clickArtistView = (TextView) findViewById(R.id.txtview_pressformore);

				artistImageView.setOnClickListener(artistClickListener);
				clickArtistView.setOnClickListener(artistClickListener);
				ImageLoader.loadImage(this, artistImageView, artistImage);
				artistNameView.setText(extras.getString("artist_name"));
				trackNameView.setText(extras.getString("track_name"));
				//To achieved marquee effect
				trackNameView.setSelected(true);
				
				// Only a type equal to "video", ignoring case and surrounding spaces, switches to
				// the video icon and the video costs.
				if(trackType.trim().equalsIgnoreCase("video"))
				{
					trackTypeImage.setImageResource(R.drawable.video_icon);
					useBaseCost = false;
				}
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Must match the costs picked in onClick. Standard tracks cost trackPlayCost to play and
	 * trackPlayNextCost to play next; videos cost videoPlayCost and videoPlayNextCost.
	 */
	private void updateCreditLabels() {
		try{
			
			if(useBaseCost){
					// Only the play cost takes the singular "credit" when it equals 1; the
					// play-next label always says "credits".
					if(AppState.trackPlayCost == 1)
						playTrackCreditText.setText("This will cost "+AppState.trackPlayCost+" credit");
					else
						playTrackCreditText.setText("This will cost "+AppState.trackPlayCost+" credits");
					
					playNextCreditText.setText("This will cost "+AppState.trackPlayNextCost+" credits");
			} else {
				
				playTrackCreditText.setText("This will cost "+AppState.videoPlayCost+" credits");
				
				playNextCreditText.setText("This will cost "+AppState.videoPlayNextCost+" credits");
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Sends a GET for the running number and returns the text of the first "double" element; any
	 * failure, such as no such element, returns "Error".
	 */
	private String fetchRunningNo()
	{
		String playId="Error";
		try
		{	
			String playIdUrl=AppState.getBaseUrl(
					this.getApplicationContext())+"getrunningnoforplayid";
			XmlParser parser=new XmlParser();

	        HttpGet PlayIdhttpGet = new HttpGet(playIdUrl);
	        TimeoutHttpClient client = new TimeoutHttpClient();
	        
			PlayIdhttpGet.setHeader("Accept","application/xml");
			PlayIdhttpGet.setHeader("Content-type","application/xml");
			HttpResponse PlayIdhttpResponse = client.execute(PlayIdhttpGet);
			String PlayIdResponse = EntityUtils.toString(PlayIdhttpResponse.getEntity());
			
			Document PlayIdDocument=parser.parse(PlayIdResponse);
			NodeList PlayIdTable=PlayIdDocument.getElementsByTagName("double");
			
			Element PlayIdElement=(Element) PlayIdTable.item(0);
			
			playId=PlayIdElement.getFirstChild().getNodeValue().toString();
		
		}
		
		catch(Exception e){
		}
		return playId;
		
	}
	/**
	 * Calls the SOAP method fnGetCredits with the given user id and returns the response as text,
	 * or an empty string if the call or its setup fails.
	 */
	public String fetchCredits(String customerId)
	{
		String creditsString = "";
		try
		{
			String NAMESPACE = "http://tempuri.org/";
			String URL = AppState.getBaseUrlPlain(this.getApplicationContext())+
					AppState.webServicePath+"service1.asmx";
			String METHOD_NAME = "fnGetCredits";
			String SOAP_ACTION = NAMESPACE+METHOD_NAME;
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo param = new PropertyInfo();
			
			param.setName("UserID");		
			param.setValue(customerId);			
			param.setType(String.class);			
			request.addProperty(param);	    				
			
			// 110 selects SOAP version 1.1
			SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// The dotNet flag makes ksoap2 serialise the request in the form that .NET ASMX
			// services expect.
			soapEnvelope.dotNet = true;
			soapEnvelope.setOutputSoapObject(request);
			
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,AppState.connectTimeout);
			
			// Starting from an empty string means a failed call yields "" rather than a null,
			// which CreditsTask then fails to parse and skips.
			Object result = "";
			try {
				
				androidHttpTransport.call(SOAP_ACTION, soapEnvelope);

				result = soapEnvelope.getResponse();
			} catch (Exception e) {
				
			}
			
			creditsString = result.toString();
		}
		catch(Exception ex)
		{
		}
		
		return creditsString;
	}
	
	/**
	 * Always dismisses the progress dialog first; the argument then decides whether the play-next
	 * option is visible.
	 */
	public void setLoading(Boolean isLoading) {
		try {
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
			if(isLoading)
			{
				playNextLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				playNextLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.toString();
		}
	}
	
	// PlayNext status updates
	public boolean checkPlayNextStatus() {
		// Returns true only when the first child of the first NewDataSet element reads "true",
		// ignoring case; a missing element or any failure gives false.
		boolean isEnabled = false;
		try{
			String status = "";
			// Commas are stripped from the checked-in location before it becomes a path segment,
			// so "a,b" is sent as "ab".
			String url = AppState.getBaseUrl(this.getApplicationContext())+
					"GetPlayNextStatus/" + AppState.loggedInUserId+"/"
					+AppState.getCheckedInLocation().trim().replace(",", "");
			XmlParser parser=new XmlParser();
			
			HttpGet statusHttpGet = new HttpGet(url);
			TimeoutHttpClient client = new TimeoutHttpClient();
			
			statusHttpGet.setHeader("Accept","application/xml");
			statusHttpGet.setHeader("Content-type","application/xml");
			HttpResponse statusHttpResponse = client.execute(statusHttpGet);
			String statusResponse = EntityUtils.toString(statusHttpResponse.getEntity());
			
			Document statusDocument=parser.parse(statusResponse);
			NodeList dataSetTable=statusDocument.getElementsByTagName("NewDataSet");
			if(dataSetTable.getLength()>0)
			{
				Element dataSetElement=(Element) dataSetTable.item(0);
				
				NodeList dataSetChildren=dataSetElement.getChildNodes();
				
				status=dataSetChildren.item(0).getNodeValue();	
				
				if(status.equalsIgnoreCase("true"))
					isEnabled = true;
				else
					isEnabled = false;
			}
				
		}
		
		catch(Exception e)
		{
			e.toString();
		}
		
		return isEnabled;
	}
	
	/**
	 * Sends the play request and returns one of the result codes that PlayTrackTask.onPostExecute
	 * handles; it runs on the task's background thread.
	 */
	public Integer playTrack(){
		Integer result =1;
		try{
			alreadySet = false;
			// Pauses the background thread for half a second before the request is built.
			Thread.sleep(500);
			
			// The path carries historyId, trackId, customer id, creditCost and the comma-free
			// location, in that order; the logged-in user id is appended after the play-next
			// switch.
			playUrl=AppState.getBaseUrl(
					this.getApplicationContext())+"PlayTrack/"+historyId+"/"+trackId+"/"+AppState.getCustomerId()+"/"+creditCost+"/"+AppState.getCheckedInLocation().trim().replace(",", "");
			// For play-next, every occurrence of "PlayTrack" in the URL becomes "PlayNext", which
			// changes the endpoint name.
			if(playNext)
				playUrl=playUrl.replace("PlayTrack", "PlayNext");
			
			playUrl+= "/"+AppState.loggedInUserId;
			
			HttpGet playHttpRequest = new HttpGet(playUrl);
			TimeoutHttpClient httpClient = new TimeoutHttpClient();
			playHttpRequest.setHeader("Accept","application/xml");
			playHttpRequest.setHeader("Content-type","application/xml");
			
			HttpResponse playHttpResponse = httpClient.execute(playHttpRequest);
			String resultXml = EntityUtils.toString(playHttpResponse.getEntity());
			
			try{
				// Takes the text after "~~Credits=" and truncates it to a whole number, so "12.0"
				// is stored as "12"; if that text does not parse, the stored balance stays
				// unchanged.
				String creditsString = resultXml.split("~~Credits=")[1];
				creditsString = String.valueOf((int)Double.parseDouble(creditsString));
				if(!creditsString.isEmpty())
					AppState.setCredits(creditsString);
			}catch(Exception e){}
			
			// The checks run in this order, so a reply containing both "alreadyset" and "Success"
			// gives 1; only the insufficient-credits check ignores case.
			if(resultXml.contains("alreadyset")){
				alreadySet = true;
				result = 1;
			} else if (resultXml.contains("Success")) {
				result = 0;
			} else if (resultXml.toLowerCase().contains("insufficientcredits")) {
				result = 4;
			} 
			else
				result = 2;
		}catch(Exception e){
			result =3;
		}

		return result;
	}
	
	/**
	 * Both play options set playNext and creditCost, compare them with the stored balance, and
	 * either start the PlayIdTask chain behind a progress dialog or show the insufficient-credits
	 * dialog.
	 */
	@Override
	public void onClick(View src) {
		switch (src.getId()) {
		
		case R.id.layout_playnext:
			playNext=true;
			
			if(useBaseCost)
			{
					creditCost = AppState.trackPlayNextCost;
				
			} else {
				
				creditCost = AppState.videoPlayNextCost;
			}
				
			// The balance is stored as a string and parsed here; with 3 credits and a cost of 5,
			// the insufficient-credits dialog appears instead.
			if(Integer.valueOf(AppState.getCredits())>=creditCost)
			{
				progressDialog = ProgressDialog.show(src.getContext(), "Connecting To Server..", "Please Wait");
				
				playIdTask=null;
				playIdTask=new PlayIdTask(src.getContext());
				playIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,src.getContext());
			}
			else
			{
				try
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Insufficient Credits");
					builder.setMessage("You do not have enough credits in your account to play this track on this selected jukebox \n Please add credits using the 'Add Credits' section of this app")
				       .setCancelable(true)
				       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                          dialog.cancel();
				                }
				       })
				       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                          Intent addCreditsIntent = new Intent(builder.getContext(),TransfercreditNew.class);
				                          builder.getContext().startActivity(addCreditsIntent);
				                }
				       });
					AlertDialog alert = builder.create();
					// The dialog window is given the system-alert type before it is shown; the Ok
					// button opens TransfercreditNew.
					alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					alert.show();
				}catch(Exception e)
				{
					
				}
				
			}
			return;
			
		case R.id.layout_playtrack:
			playNext=false;
			try{				
				if(useBaseCost)
				{
						creditCost = AppState.trackPlayCost;
					
				} else {
					
					creditCost = AppState.videoPlayCost;
				}
					
				if(Integer.valueOf(AppState.getCredits())>=creditCost)
				{
					progressDialog = ProgressDialog.show(src.getContext(), "Connecting To Server..", "Please Wait");
					playIdTask=null;
					playIdTask=new PlayIdTask(src.getContext());
					playIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,src.getContext());
				}
				else
				{
					try
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle("Insufficient Credits");
						builder.setMessage("You do not have enough credits in your account to play this track on this selected jukebox \n Please add credits using the 'Add Credits' section of this app")
					       .setCancelable(true)
					       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                          dialog.cancel();
					                }
					       })
					       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                          Intent addCreditsIntent = new Intent(builder.getContext(),TransfercreditNew.class);
					                          builder.getContext().startActivity(addCreditsIntent);
					                }
					       });
						AlertDialog alert = builder.create();
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						alert.show();
					}catch(Exception e)
					{
						
					}
				}
			}catch(Exception e){
				// In the play-track branch, a failure such as a balance that will not parse closes
				// the activity.
				PlayConfirmation.this.finish();
				
			}
			
			return;

		case R.id.layout_cancel:
			// Cancel closes the screen without sending any request.
			finish();
			return;

		default:
			break;
		}

	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_confirmation);
        
        // historyId is cleared so a new screen never reuses a row id from an earlier play.
        historyId="";
        
        AppState.forceOverflowMenuButton(this);
        
        try
        {	        	
        	playTrackCreditText = (TextView)findViewById(R.id.txtview_credit_playtrack);
        	playNextCreditText = (TextView)findViewById(R.id.txtview_credit_playnext);
        	
        	AppState.setActionBarTitle(this, "Play Confirmation",true);
        	
        	playTrackLayout = findViewById(R.id.layout_playtrack);
        	playNextLayout = findViewById(R.id.layout_playnext);
        	cancelLayout = findViewById(R.id.layout_cancel);
        	
        	playTrackText = (TextView)findViewById(R.id.txtview_playtrack);
        	playNextText = (TextView)findViewById(R.id.txtview_playnext);
        	cancelText = (TextView)findViewById(R.id.txtview_cancel);
        	
        	isLocalImage=(ImageView)findViewById(R.id.img_isLocalTrack);
        	favouriteImage=(ImageView)findViewById(R.id.img_favourite);
        	
        	trackTypeImage = (ImageView)findViewById(R.id.img_tracktype_confirmation);
        	
        	playTrackLayout.setOnClickListener(this);
        	playNextLayout.setOnClickListener(this);
        	cancelLayout.setOnClickListener(this);
            
            // Extras are read before the favourite lookup because refreshFavouriteStar queries by
            // the trackId that readIntentExtras sets.
            readIntentExtras();
            
            refreshFavouriteStar();
            
        }
        catch(Exception exp)
        {
        }
    
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
	    inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When AppState reports the key as intercepted, returning true consumes it so the default
		// handling does not run.
		if(AppState.isHomeIntercepted( keyCode))
		{
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// All menu choices are handled by AppState, which decides the return value.
		return AppState.handleMenuSelection(item.getItemId(), this);
	}
	
    @Override
    protected void onPause() {
		// Dismissing here keeps a dialog started by a click or by onResume from staying up after
		// the activity pauses.
		super.onPause();
		try
		{
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
			}
		}
		catch(Exception ignore)
		{
		}
	}
    @Override
    protected void onResume() {
    	
		try
		{
			// Registers this activity as the app context before the header and credit labels are
			// refreshed.
			AppState.appContext = this;
			
			AppState.refreshHomeHeader(this);
			
			updateCreditLabels();
			
			// Credits and play-next status are fetched only when signalRVersion exceeds 1000 and the
			// track is local. Otherwise play-next stays hidden.
			if(AppState.signalRVersion > 1000)
			{
				if(localTrack)
				{
					if(creditsTask!=null)
						creditsTask.cancel(true);
					creditsTask=new CreditsTask(this);
					creditsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					
					// The dialog is shown after the task starts and is dismissed by setLoading
					// when CreditsTask finishes.
					progressDialog = ProgressDialog.show(this, "Connecting To Server..", "Please Wait");
				}else{
					playNextLayout.setVisibility(View.GONE);
				}
			}
			else
			{
				playNextLayout.setVisibility(View.GONE);
			}
			
			super.onResume();
			
			AppState.redirectIfNotLoggedIn(this);
			
			// With no checked-in location, the user is sent to MapViewV2 in a new, cleared task.
			if(AppState.getCheckedInLocation().isEmpty()){
				Intent intent = new Intent(this,MapViewV2.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
		catch(Exception ignore)
		{
				
		}
	}
    
    /**
     * Toggles the track in Fav_Tracks, deleting its rows when it is a favourite and inserting one
     * otherwise.
     */
    public void onStarClick(View view) {
		try {
			DatabaseHolder localController = NSM_home.controller;
			if(isFavourite)
			{
				localController.database.delete("Fav_Tracks", "TrackId = ?", new String[]{trackId});
			}
			else
			{
				// The timestamp is taken in GMT and formatted with milliseconds, for example
				// "2000-01-31 13:45:07.123".
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				String createdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(calendar.getTime());
				ContentValues values = new ContentValues();
				values.put("TrackId", trackId);
				values.put("TrackName", trackName);
				values.put("ArtistId", artistId);
				values.put("ArtistName", artistName);
				values.put("userId", AppState.getCustomerId());
				values.put("FileType", trackType);
				values.put("LocalTrack", isLocal);
				values.put("boxid", AppState.getCheckedInLocation());
				values.put("boxName", AppState.getCheckInName());
				values.put("CreatedDate", createdDate);
				localController.database.insert("Fav_Tracks", null, values);
			}
		} catch (Exception e) {
			
		}
		// Re-querying afterwards makes isFavourite and the star follow the table, even if the
		// insert or delete failed.
		refreshFavouriteStar();
	}
    
    /**
     * Refreshes the credit balance and, for local tracks, the play-next status off the UI thread;
     * onPostExecute then shows or hides play-next.
     */
    public class CreditsTask extends AsyncTask<Void, Integer, Boolean>{
		Context context =null;
		
		public CreditsTask(Context context) {
			this.context =context;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			String creds="";
	    	try{
	    		// The SOAP reply is parsed as a double and truncated, so "25.5" becomes "25"; an
	    		// empty or non-numeric reply leaves creds empty and the balance untouched.
	    		creds = String.valueOf((int)Double.parseDouble(fetchCredits(AppState.getCustomerId())));
	    	}catch(Exception e){}
	    	
	    	if(!creds.isEmpty()){
				AppState.setCredits(creds);
			}
			
			if (localTrack)
				return checkPlayNextStatus();
			else return false;
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				
				AppState.refreshHomeHeader(context);
				
				// setLoading dismisses the dialog shown in onResume and shows play-next only when
				// the status check returned true.
				setLoading(result);
				
				super.onPostExecute(result);
			}catch(Exception e){}
		}
    }
    
}
