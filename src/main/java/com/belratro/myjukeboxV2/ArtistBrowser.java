/*
 * Browses a server's artist list in pages, jumping by initial letter or by a text or voice search.
 * Loads run as AsyncTasks on the thread pool. When the artist count is unknown, ArtistCountTask
 * fetches it first and then starts ArtistListTask. ArtistListTask fills its own page list in the
 * background, copies it into the static rows on the UI thread, and showArtistList then binds a new
 * ArtistAdapter to it. InitialsLoadTask fills charRowMap, which maps an initial to its first row
 * number. The alpha slider and scroll listener turn letters and scroll positions into row numbers
 * for the next page request. Static state (rows, charRowMap, pageOffset, currentAlpha,
 * artistCount, instance) outlives a single screen. Each load replaces progressDialog, and each
 * task keeps the dialog that was current when it was created.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArtistBrowser extends Activity {

	/**
	 * Zero means the count is unknown: loadArtistList then fetches it first, and the scroll
	 * listener replaces it with 100000 before paging.
	 */
	public static int artistCount =0;
	public ArtistBrowser() {

	}
	ListView artistListView = null;
	TextView alphaHeader;
	/**
	 * Initial shown in the floating header, derived from the first visible row while scrolling.
	 */
	Character currentHeaderChar='#';
	RelativeLayout alphaBubbleBackground;
	TextView alphaBubble;
	RelativeLayout alphaGrid;
	AutoCompleteTextView searchBox;
	/**
	 * Initial (as a string) to starting row number (as a string); static, so it is kept across
	 * screens, and an empty map means the initials still have to be fetched.
	 */
	static HashMap<String, String> charRowMap = new HashMap<String, String>();
	/**
	 * Row number the list should show after a load; showArtistList selects position pageOffset
	 * minus the first loaded row's RowNumber.
	 */
	static int pageOffset = 0;
	/**
	 * Backing list for the adapter and both list listeners; it is cleared and refilled in place
	 * only on the UI thread, so every reader keeps the same object.
	 */
	static ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	/**
	 * Selects the SearchMusic request in fetchArtistPage and stops showArtistList from
	 * repositioning the list.
	 */
	boolean textSearchMode ;
	/**
	 * Set in onCreate and cleared in onDestroy; reloadArtists reaches the live screen through it.
	 */
	static ArtistBrowser instance = null;
	ArtistAdapter artistAdapter;
	/**
	 * Key into charRowMap for the letter the user last picked; "#" until a letter is chosen.
	 */
	static String currentAlpha="#";
	/**
	 * When true, ArtistListTask runs searchArtists instead of fetchArtistPage.
	 */
	public boolean searchRequested;
	/**
	 * Each fetch method writes the URL it is about to request here.
	 */
	String requestUrl;
	
	//Speech Recognition variables
	private final int  voiceRequestCode =100;
	
	// Autocomplete
	ArrayList<Suggestion> suggestions = new ArrayList<Suggestion>();
	/**
	 * Replaced by every load; the task completions dismiss whichever dialog this holds at that
	 * moment.
	 */
	public ProgressDialog progressDialog= null;
	// Set when a pause cancels the first load, so resume starts it again.
	boolean loadPaused;
	//For Background tasks
	ArtistListTask artistTask;
	/**
	 * Kept so onPause can cancel a count fetch that is still running.
	 */
	ArtistCountTask countTask;
	/**
	 * Non-null while an initials fetch is pending; selectAlpha and onPause cancel it.
	 */
	InitialsLoadTask initialsTask;
	
	// Artist Item
	String imageBaseUrl ="";
	/**
	 * These three views are reassigned by ArtistAdapter.getView for each row it binds.
	 */
	ImageView artistImage = null;
	TextView artistNameView = null;
	TextView alphaTextView = null;

	/**
	 * Measured once after the first layout; the height excludes the slider's top and bottom
	 * padding.
	 */
	int alphaBarHeight = 0;
	int alphaBarWidth = 0;
	
	/**
	 * Asks the platform speech recognizer for free-form text in the default locale; the spoken
	 * text comes back through onActivityResult under voiceRequestCode.
	 */
	private void startVoiceSearch() {
		   Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		   intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
		     RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		   intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
		   intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say something");

		  // A device without a recognizer activity throws ActivityNotFoundException, which becomes
		  // a toast instead of a crash.
		  try {
		   startActivityForResult(intent, voiceRequestCode);
		  } catch (ActivityNotFoundException ex) {
		   Toast.makeText(getApplicationContext(), 
		     "Voice Search not supported on this device",
		     Toast.LENGTH_SHORT).show();
		  }
		 }
	
	  /**
	   * Runs on ArtistListTask's background thread. It returns true whenever a response body was
	   * parsed, even if no row matched. It returns false if there was no entity or if the request
	   * or parse threw.
	   */
	  public boolean searchArtists(String rowNumber, ArrayList<HashMap<String, String>> rows){
		  // Fills the task's own list, which its onPostExecute copies into the static rows on the UI
		  // thread; every fetch starts by clearing it.
		  rows.clear();
			AppState.stripNonAlphanumeric(searchBox.getText().toString());
			// Spaces left after stripping are sent as %20 so the text fits in one URL path
			// segment.
			String searchText = AppState.stripNonAlphanumeric(searchBox.getText().toString()).replace(" ","%20");
			try 
			{
				XmlParser parser = new XmlParser();
				Boolean sortbymatches = false;
				// A SignalR version above 1000 selects search mode 4 and keeps every returned row;
				// otherwise mode 1 is used and rows are kept only when the artist name contains
				// the typed text, ignoring case.
				if(AppState.signalRVersion > 1000){
					sortbymatches = true;
				}
				if(sortbymatches){
					// The URL has the form base + SearchMusic/user/location/text/mode/1, with
					// commas removed from the location; only the mode segment differs between the
					// two branches.
					requestUrl = AppState.getBaseUrl(getApplicationContext())+ "SearchMusic/" + AppState.loggedInUserId + "/" +AppState.getCheckedInLocation().trim().replace(",","") + "/" + searchText + "/" + 4 + "/1" ;
				}else{
					requestUrl = AppState.getBaseUrl(getApplicationContext())+ "SearchMusic/" + AppState.loggedInUserId + "/" + AppState.getCheckedInLocation().trim().replace(",","") + "/" + searchText + "/" + 1 + "/1";
				}
				HttpGet req = new HttpGet(requestUrl);
			
				TimeoutHttpClient client = new TimeoutHttpClient();
				// Accept
				req.setHeader("Accept", "application/xml");
				// Content-type
				req.setHeader("Content-type", "application/xml");
				HttpEntity entity;
				entity = client.execute(req).getEntity();
				if (entity != null) 
				{
					String stringResult = EntityUtils.toString(entity);

					Document xmlResult = parser.parse(stringResult);
					// Each "default" element in the response is one result row.
					NodeList oRowSet = xmlResult.getElementsByTagName("default");

					for (int i = 0; i < oRowSet.getLength(); i++) 
					{
						// The try is per row, so a malformed row is skipped and the rest are still
						// read.
						try{
							Element trackItem = (Element) oRowSet.item(i);
							String trackName = parser.getValue(trackItem, "TrackName");
							String artistName = parser.getValue(trackItem, "ArtistName");
							trackName.toLowerCase();
							// In mode 1 the raw typed text is matched, not the stripped text.
							// Example: typing "beat" keeps "The Beatles", because "the beatles"
							// contains "beat".
							if(sortbymatches || artistName.toLowerCase().contains( searchBox.getText().toString().toLowerCase() ))
							{
								artistName.toLowerCase();
								
								HashMap<String, String> oRowData = new HashMap<String, String>();
								// Artist Name
								oRowData.put("ArtistName", artistName);
								// Artist ID
								oRowData.put("artistid", parser.getValue(trackItem, "ArtistID"));
								// Artist image URL
								oRowData.put("ImageUrl", imageBaseUrl + parser.getValue(trackItem, "ArtistID") + ".jpg");
								// Search rows carry RowNumber "0", so showArtistList reads 0 as
								// their first row number.
								oRowData.put("RowNumber", "0");
								// Add Data to rows, skipping exact duplicates
								if(!rows.contains(oRowData))
								rows.add(oRowData);
					
				
							}
						}
						catch(Exception ex){
							
						}
					}

					// An empty match list still counts as success, so an empty list is shown
					// rather than an error toast.
					return true;
				}
			}catch (Exception ex) 
			{

			}
			return false;
	}
	

	/**
	 * Suggestions come from the server through SuggestionAdapter's filter as the user types.
	 */
	private void setSuggestionAdapter() {
		searchBox.setAdapter(new SuggestionAdapter(this));
		
	}
	
    /**
     * Greys out and disables each letter in the grid that has no entry in charRowMap. It has to
     * run after fetchAlphaIndex has filled the map. '#' is always in the map, so it stays enabled.
     */
    private void disableEmptyAlphaChars(){
    	GridLayout gridLayout = (GridLayout) findViewById(R.id.gridLayoutAlphaChars);
        for(int i=0;i<gridLayout.getChildCount();i++){
        	TextView letterView = (TextView)gridLayout.getChildAt(i);
        	CharSequence key = letterView.getText();
        	if(!charRowMap.containsKey(key)){
        		letterView.setBackgroundColor(Color.DKGRAY);
        		letterView.setTextColor(Color.GRAY);
        		letterView.setClickable(false);
        	}
        }
    }
	public void AlphaCharClickResult(View v){
	}

	/**
	 * When the initials are already cached, the letter's page loads straight away. Otherwise
	 * InitialsLoadTask fetches them behind a dialog and then continues to loadArtistsForAlpha from
	 * its onPostExecute.
	 */
	public void loadAlphaIndex(){

		try{
			if(charRowMap!=null && charRowMap.size()>0){
				loadArtistsForAlpha();
			}else{
				progressDialog = ProgressDialog.show(this,"Loading","Please Wait");
				initialsTask = null;
				initialsTask = new InitialsLoadTask(this);
				// The activity is passed as the task's Context argument; doInBackground does not
				// read it.
				initialsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			}
		}
		catch(Exception ex){

		}
	}
	/**
	 * Builds one page into the given list on a background thread. In text search mode it uses
	 * SearchMusic mode 4; otherwise it uses GetArtists starting at rowNumber. It also marks which
	 * rows start a new initial. It returns true once a response is parsed, and false on a missing
	 * entity or any exception.
	 */
	public boolean fetchArtistPage(String rowNumber, ArrayList<HashMap<String, String>> rows){
		try 
		{ 
			rows.clear();
			XmlParser parser = new XmlParser();

			if(textSearchMode){
				requestUrl = AppState.getBaseUrl(getApplicationContext())+ "SearchMusic/" + AppState.loggedInUserId + "/" +AppState.getCheckedInLocation().trim().replace(",","") + "/" + AppState.stripNonAlphanumeric(searchBox.getText().toString()).replace(" ","%20") + "/" + 4 + "/" + 1 ;
			}else{
				requestUrl = AppState.getBaseUrl(getApplicationContext())+ "GetArtists/" + AppState.loggedInUserId + "/" +AppState.getCheckedInLocation().trim().replace(",","") + "/" + rowNumber;
			}

			HttpGet req = new HttpGet(requestUrl);

			TimeoutHttpClient client = new TimeoutHttpClient();
			// Accept
			req.setHeader("Accept", "application/xml");
			// Content-type
			req.setHeader("Content-type", "application/xml");
			HttpEntity entity;
			entity = client.execute(req).getEntity();
			if (entity != null) 
			{
				String stringResult = EntityUtils.toString(entity);

				Document xmlResult = parser.parse(stringResult);
				NodeList oRowSet = null;

				oRowSet = xmlResult.getElementsByTagName("default");

				// Initial of the previous row, compared with each row to decide whether that row
				// gets a letter header.
				char lastLetter ='#';
				for (int i = 0; i < oRowSet.getLength(); i++) 
				{
					HashMap<String, String> oRowData = new HashMap<String, String>();
					Element trackItem = (Element) oRowSet.item(i);
					if(textSearchMode){
						oRowData.put("ArtistName", parser.getValue(trackItem, "ArtistName"));
						oRowData.put("artistid", parser.getValue(trackItem, "ArtistID"));
						oRowData.put("ImageUrl", imageBaseUrl + parser.getValue(trackItem, "ArtistID") + ".jpg");
						oRowData.put("RowNumber", parser.getValue(trackItem, "RowNumber"));
					}else{
						oRowData.put("ArtistName", parser.getValue(trackItem, "ArtistName"));
						oRowData.put("artistid", parser.getValue(trackItem, "artistid"));
						oRowData.put("ImageUrl", imageBaseUrl + parser.getValue(trackItem, "artistid") + ".jpg");
						oRowData.put("RowNumber", parser.getValue(trackItem, "RowNumber"));
					}
					
					// A header is shown on the first row of each new initial
					if(i==0){
						Character initial = parser.getValue(trackItem, "ArtistName").toUpperCase().charAt(0);
						// Anything outside A–Z and a–z becomes '#'. Example: "2Pac" gives '2',
						// which is at most '@' and at most '`', so it becomes '#'. "Zappa" gives
						// 'Z', which lies between '@' and '[' and is kept.
						if((initial <= '@'  || initial >= '[') && (initial <= '`' || initial >= '{')){
							initial='#';
						}
						lastLetter=initial;
						oRowData.put("showHeader", "0");

					}else{
						Character initial = parser.getValue(trackItem, "ArtistName").toUpperCase().charAt(0);
						if((initial <= '@'  || initial >= '[') && (initial <= '`' || initial >= '{')){
							initial='#';
						}
						// Example: "Abba", "AC/DC", "Beck" get showHeader 0, 0, 1, because only
						// Beck's initial differs from the row before it.
						if(initial==lastLetter){
							lastLetter =initial;
							oRowData.put("showHeader", "0");
						}else {
							lastLetter=initial;
							oRowData.put("showHeader", "1");
						}
					}
					rows.add(oRowData);
				}

				// An empty page still returns true and replaces the list with no rows.
				return true;
			}
		}catch (Exception ex) 
		{

		}
		return false;
	}

	/**
	 * Starting load, used by onCreate, onResume and reloadArtists. With an unknown count,
	 * ArtistCountTask runs first and then starts the page load from row 0. Otherwise the page from
	 * row 0 is requested directly. Both paths leave a dialog showing that
	 * ArtistListTask.onPostExecute dismisses.
	 */
	public void loadArtistList(){
		try{
			requestUrl = AppState.getBaseUrl(getApplicationContext())+ "GetArtists/" + AppState.loggedInUserId + "/" +AppState.getCheckedInLocation().trim().replace(",","") + "/" + "0";
			// Must be set before any page is parsed, because every row's image URL is built from
			// it.
			imageBaseUrl = AppState.getImagesUrl(getApplicationContext()).toString();
			if(artistCount == 0){
				progressDialog = ProgressDialog.show(this,"Loading","Please Wait");
				countTask = null;
				countTask = new ArtistCountTask();
				countTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			}else{
				progressDialog = ProgressDialog.show(this,"Loading","Please Wait");
				// Both search flags are cleared so the task fetches an ordinary GetArtists page.
				textSearchMode = false;
				searchRequested = false;
				artistTask = null;
				artistTask = new ArtistListTask();
				artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");
			}
		}catch(Exception ex){
			
		}
		

	}


	// returns list of artists on current page
	public class ArtistListTask extends AsyncTask<String, Void, Boolean> {
		// Filled in the background; the rows bound to the list change only on the UI thread.
		ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
		// The dialog shown for this load; a newer load shows its own.
		ProgressDialog dialog = progressDialog;

		/**
		 * rowNumbers[0] is the starting row; searchRequested is read when the task runs, not when
		 * it was created.
		 */
		protected Boolean doInBackground(String... rowNumbers) {
			try{
				if(searchRequested){
					if(searchArtists(rowNumbers[0], page)){
						return true;
					}else{
						return false;
					}
				}
				else if(fetchArtistPage(rowNumbers[0], page)){
					return true;
				}
			}catch(Exception ex){
				return false;
			}
			return false;
		}


		/**
		 * On the UI thread: clears artistTask, dismisses the dialog currently in progressDialog,
		 * and on success swaps the fetched page into rows before rebinding the list; on failure it
		 * shows a toast and the old rows stay.
		 */
		protected void onPostExecute(Boolean result){
			try {
				artistTask=null;
				if(progressDialog!=null)
					progressDialog.dismiss();
				if(result){
					// The shared list is refilled in place rather than reassigned, so the scroll
					// and click listeners, which read rows, see the new page.
					rows.clear();
					rows.addAll(page);
					showArtistList();
				}else{
					AppState.showShortToast(ArtistBrowser.this, "Unable to Connect to Server");
				}
			} catch (Exception e) {
			}
		}


		/**
		 * A cancelled task gets this callback instead of onPostExecute, so its dialog is dismissed
		 * here; a newer task and its dialog are left alone.
		 */
		@Override
		protected void onCancelled() {
			// Dismisses the dialog captured when this task was created, not necessarily the
			// current progressDialog.
			dialog.dismiss();
			if(artistTask == this)
				artistTask =null;
		}

	}

	/**
	 * Static entry point that reloads from row 0 through the live screen, with pageOffset set to
	 * 1. When no screen is live, the NullPointerException is caught and printed.
	 */
	public static void reloadArtists(){
		try{
			pageOffset = 1;
			instance.loadArtistList();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Empties the search box and cancels any pending initials or page load. It then records the
	 * letter, loads its page and hides the letter grid.
	 */
	public void selectAlpha(String alphaChar)
	{
		try{
			searchBox.setText("");
			if(initialsTask!=null){
				initialsTask.cancel(true);
			}
			if(artistTask != null){
				artistTask.cancel(true);
			}
			currentAlpha=alphaChar;
			loadAlphaIndex();
			alphaGrid.setVisibility(View.GONE);
		}catch(Exception ex){
			
		}

	}

	// call from AsyncTask
	public boolean fetchAlphaIndex(){

		// Runs on InitialsLoadTask's background thread and rebuilds charRowMap from the
		// GetArtistsInitials response.
		try
		{
			// "#" is always mapped to row 0 before the request, so '#' stays enabled and
			// selectable whatever initials the server lists.
			charRowMap.clear();
			charRowMap.put("#", "0");
			XmlParser parser = new XmlParser();
			
			requestUrl = AppState.getBaseUrl(getApplicationContext())+ "GetArtistsInitials/"+ AppState.loggedInUserId +"/"+ AppState.getCheckedInLocation().trim().replace(",","");
			
			HttpGet req = new HttpGet(requestUrl);

			TimeoutHttpClient client = new TimeoutHttpClient();
			req.setHeader("Accept", "application/xml");
			req.setHeader("Content-type", "application/xml");
			HttpEntity entity;
			entity = client.execute(req).getEntity();
			if (entity != null) 
			{
				String stringResult = EntityUtils.toString(entity);
				Document xmlResult = parser.parse(stringResult);
				NodeList oRowSet = null;
				oRowSet = xmlResult.getElementsByTagName("default");
                // Each "default" element gives a char and its rowNumber; if a char repeats, the
                // last row number wins.
                for (int i = 0; i < oRowSet.getLength(); i++) {
					Element charItem = (Element) oRowSet.item(i);
					String alphaChar = parser.getValue(charItem, "char");
					charRowMap.put(alphaChar, parser.getValue(charItem, "rowNumber") );
				}
				// Success even when the server lists no initials, leaving only "#".
				return true;

			}
		} catch (Exception ex) {
		}

		// A failed fetch keeps no initials, so the next letter fetches them again.
		charRowMap.clear();
		return false;
	}

	
	/**
	 * Runs on ArtistCountTask's thread and stores the "count" of each "default" element into the
	 * static artistCount; the last element wins. A non-numeric count throws into the catch, and
	 * artistCount keeps its old value.
	 */
	public boolean fetchArtistCount(){

		try
		{
			XmlParser parser = new XmlParser();
			requestUrl = AppState.getBaseUrl(getApplicationContext())+ "getartistscount/" + AppState.loggedInUserId + "/" +AppState.getCheckedInLocation().trim().replace(",","");
			HttpGet req = new HttpGet(requestUrl);
			TimeoutHttpClient client = new TimeoutHttpClient();
			req.setHeader("Accept", "application/xml");
			req.setHeader("Content-type", "application/xml");
			HttpEntity entity;
			entity = client.execute(req).getEntity();
			if (entity != null) 
			{
				String stringResult = EntityUtils.toString(entity);

				Document xmlResult = parser.parse(stringResult);
				NodeList oRowSet = null;
				oRowSet = xmlResult.getElementsByTagName("default");
				
                for (int i = 0; i < oRowSet.getLength(); i++) {
					Element countItem = (Element) oRowSet.item(i);
					artistCount = Integer.parseInt( parser.getValue(countItem, "count"));
				}
				return true;

			}
		} catch (Exception ex) {
		}

		return false;
	}
	// Attach artist list to the adapter

	public void showArtistList(){
		try
		{
			// A new adapter is built over the same static rows list on each load.
			artistAdapter = new ArtistAdapter(this, rows);
			artistListView.setAdapter(artistAdapter);
			int currentRow=0;
			try{
				// RowNumber of the first loaded row; it stays 0 when rows is empty or the value is
				// not a number.
				currentRow = Integer.parseInt(rows.get(0).get("RowNumber"));
			}catch(Exception e){

			}
			if(!textSearchMode){
				// Converts the target row number into a list position. Example: pageOffset 120
				// with a first row of 101 selects position 19.
				artistListView.setSelection(pageOffset - currentRow);
			}

			// Reads rows at click time, so the position always refers to the page currently shown.
			artistListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View v, int position, long id)
				{
					try 
					{
						// row item clicked
						Intent artistSelection = new Intent(ArtistBrowser.this, ArtistSelection.class);

						// Hands the clicked artist's id and name to ArtistSelection.
						artistSelection.putExtra("artistID", rows.get(position).get("artistid"));
						artistSelection.putExtra("artistName", rows.get(position).get("ArtistName"));
						startActivity(artistSelection);					

					} catch (Exception e) {
					}
				}
			});
		}
		catch(Exception ex){
			
		}
	}

	
	/**
	 * Waits for the slider's first layout so its size is known, then attaches the same drag logic
	 * to every letter view in it. The layout listener removes itself so the setup runs only once.
	 */
	public void setupAlphaBar(){
		try{
			alphaBubble = (TextView)findViewById(R.id.txtCurrentAplha);
			alphaBubbleBackground = (RelativeLayout)findViewById(R.id.txtCurrentAplhaBG);
			final LinearLayout layoutSlider = (LinearLayout)findViewById(R.id.layout_alphaslider);
			layoutSlider.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override 
				public void onGlobalLayout() { 
					layoutSlider.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
					alphaBarWidth  = layoutSlider.getMeasuredWidth();
					// Padding is subtracted twice, once for the top and once for the bottom,
					// leaving the height of the letters alone.
					alphaBarHeight = layoutSlider.getMeasuredHeight() - (Float.valueOf(ArtistBrowser.this.getResources().getDimension(R.dimen.paddingTopBottomAlphaBar)).intValue() *2) ;
					for(int i=0;i<layoutSlider.getChildCount();i++){ // for all characters
						try{
							layoutSlider.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
								int letterIndex;
								int charCode = 0;
								int currentPixelY = 0;
								int currentPixelX;
								int selectedCharacter = 0;
								// 26 letters plus '#'
								float  letterHeight = alphaBarHeight/27; 
								int totalWidth  = alphaBarWidth;
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									// If measurement gave zero, the slider's current full height
									// is used instead.
									if(letterHeight <=0){
										letterHeight = layoutSlider.getHeight()/27;
									}
									// Character code of the letter under the initial touch; the
									// touch stays with that view, so later Y values are relative
									// to it.
									charCode = ((TextView)view).getText().toString().charAt(0); // Use -64 on this value for positon in slider
									switch (event.getAction()) {
									// Shows the bubble for A–Z or '#'. X is set to 50 so that a
									// tap with no move falls inside the 11..totalWidth window
									// checked on release, provided the bar is at least 50 px wide.
									case MotionEvent.ACTION_DOWN :
										selectedCharacter=charCode;
										currentPixelX=50;
										alphaBubbleBackground.setVisibility(View.VISIBLE);
										if(charCode > 64 && charCode < 91){
											alphaBubble.setText(((TextView)view).getText().toString());
										}
										else
											if(charCode ==35){
												alphaBubble.setText(((TextView)view).getText().toString());
											}
										break;

									case MotionEvent.ACTION_MOVE : 
										// '#' counts as '@' (64), one step above 'A', so moving
										// down from it reaches the letters in order.
										if(charCode==35) { charCode=64; }
										currentPixelX=(int) event.getX();
										// Moving sideways outside the bar cancels: the bubble
										// hides, and the same X test on release then skips
										// selection.
										if(currentPixelX >totalWidth || currentPixelX< 11){
											Log.wtf("currentPixelX", String.valueOf(currentPixelX) + "  TotalWidth: " + totalWidth + "  TotalHeight: " + alphaBarHeight);
											alphaBubbleBackground.setVisibility(View.GONE);
										}else{
											currentPixelY = (int) event.getY();
											// Letters moved down from the touched one. Example:
											// touching 'C' (67) with 20 px letters at Y 45 gives
											// index 2, which is 'E' (69).
											letterIndex = (int) (currentPixelY / letterHeight);
											selectedCharacter = charCode + letterIndex;
											// Only '@' through 'Z' are accepted; '@' is shown and
											// later selected as '#'.
											if(selectedCharacter >= 64 && selectedCharacter <= 90){
												if(selectedCharacter < 65){
													alphaBubble.setText(String.valueOf('#'));
												}
												alphaBubbleBackground.setVisibility(View.VISIBLE);
												if(selectedCharacter <= 64){ selectedCharacter = 35; }
												alphaBubble.setText(String.valueOf((char)selectedCharacter));
											}else{
												alphaBubbleBackground.setVisibility(View.GONE);
											}
										}
										break;

									case MotionEvent.ACTION_UP : 
										// Selection uses the last X seen; releasing outside the
										// bar only hides the bubble.
										if(currentPixelX >totalWidth || currentPixelX< 11){
											alphaBubbleBackground.setVisibility(View.GONE);
										}else{
											alphaBubbleBackground.setVisibility(View.GONE);
											// '@' or anything lower maps back to '#', the key
											// charRowMap holds for non-letters.
											if(selectedCharacter <= 64) { selectedCharacter = 35; }
											selectAlpha(String.valueOf((char)selectedCharacter));
										}
										break;

									}
									return true;
								}
							});
						}catch(Exception ex){

						}
					} 
				} 
			});
		}catch(Exception ex){

		}
	}
	/**
	 * Loads the page for currentAlpha, starting at its row number from charRowMap. If that letter
	 * has no entry, parseInt fails and the catch leaves the current list unchanged.
	 */
	public void loadArtistsForAlpha() {		
		try{
			searchRequested = false;
			textSearchMode = false;
			// pageOffset is set to the letter's first row so showArtistList scrolls to that row
			// within the returned page.
			pageOffset = Integer.parseInt(charRowMap.get(currentAlpha));
			// The dialog is shown before the task is created so the task captures this dialog.
			progressDialog = ProgressDialog.show(this,"Loading","Please Wait");
			artistTask = null;
			artistTask = new ArtistListTask();
			artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, charRowMap.get(currentAlpha));
		}catch(Exception ex){

		}

	}

	/**
	 * Makes sure charRowMap is filled, then, back on the UI thread, disables empty letters and
	 * loads the current letter's page.
	 */
	public class InitialsLoadTask extends AsyncTask<Context, Void, Boolean> {

		Context context;
		// The dialog shown for this load; a newer load shows its own.
		ProgressDialog dialog = progressDialog;
		public InitialsLoadTask(Context ctx) {
			context = ctx;
		}

		protected Boolean doInBackground(Context... contexts) {
			try{
				// Skips the network when another load has already filled the map.
				if(charRowMap!=null && charRowMap.size()>0){
					return true;
				}
				else{
					if(fetchAlphaIndex()){
						return true;
					}else{
						return false;
					}	
				}

			}catch(Exception ex){
				return false;
			}
		}

		/**
		 * On failure only the dialog is dismissed; fetchAlphaIndex has emptied the map, so the
		 * next letter choice fetches it again.
		 */
		protected   void onPostExecute(Boolean result) {
			try {
				initialsTask=null;
				if(progressDialog!=null){
					progressDialog.dismiss();
				}

				if(result){
					disableEmptyAlphaChars();
					loadArtistsForAlpha();
				}

			} catch (Exception e) {
			}

		}
		/**
		 * A cancelled initials load still closes its own dialog, and clears the field only if no
		 * newer task has replaced it.
		 */
		protected void onCancelled() 
		{
			dialog.dismiss();
			if(initialsTask == this)
				initialsTask =null;
		}


	}
	
	/**
	 * Fetches the total artist count, then always starts the page load from row 0, whether or not
	 * the count was read.
	 */
	public class ArtistCountTask extends AsyncTask<Void, Void, Void> {
		// The dialog shown for this load; a newer load shows its own.
		ProgressDialog dialog = progressDialog;

		protected Void doInBackground(Void... params) {
			try{
				fetchArtistCount();
			}catch(Exception ex){
				
			}
			return null;
		}
		protected   void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {

				textSearchMode = false;
				artistTask =null;
				artistTask = new ArtistListTask();
				// The new list task captures the dialog loadArtistList showed, and its
				// onPostExecute dismisses it.
				artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "0");

			} catch (Exception e) {
			}

		}
		
		@Override
		protected void onCancelled() {
			// Closes the dialog this task captured; the countTask field itself is left as it is.
			dialog.dismiss();
		}

	}
	/**
	 * Back first closes the letter grid when it is visible; otherwise the default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(alphaGrid.getVisibility() == View.VISIBLE){
				alphaGrid.setVisibility(View.GONE);
				handled = true;
			}
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard's Done action starts the same search as the search button; returning
			// false lets the editor's default handling continue.
			if(actionId == EditorInfo.IME_ACTION_DONE){
				ontxtSearchArtistClick(searchBox);
			}
			return false;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artist_browser);
		// pageOffset is static, so it is reset here rather than carried over from an earlier
		// screen.
		pageOffset = 0; // Start from 0
		AppState.forceOverflowMenuButton(this);
		// Set before any load starts so reloadArtists can reach this screen.
		instance = this;

		AppState.setActionBarTitle(this,"Browse Artists",true);

		artistListView = (ListView) findViewById(R.id.listMain);
		alphaHeader = (TextView)findViewById(R.id.txtAlphaTextonMain);
		alphaGrid = (RelativeLayout)findViewById(R.id.AlphaGrid);
		// Starts loading before searchBox is looked up; the page and count fetches read searchBox
		// only in the search modes.
		loadArtistList();

		setupAlphaBar();

		

		try {
			searchBox = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView);
			searchBox.setOnEditorActionListener(editorActionListener);

			setSuggestionAdapter();
		} catch (Exception e) {

		}

		artistListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			boolean userScrolling =false;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				try{
					// Header letter of the first visible row. The name is not uppercased here, so
					// the a–z range in the test below matters.
					currentHeaderChar = rows.get(firstVisibleItem).get("ArtistName").charAt(0);
					if((currentHeaderChar <= '@'  || currentHeaderChar >= '[') && (currentHeaderChar <= '`' || currentHeaderChar >= '{')){
						currentHeaderChar = '#';
					}
					alphaHeader.setText(String.valueOf(currentHeaderChar));
				}catch(Exception ex){
					
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){     	
				try{
					// Any scroll state change ends text search mode, so later page loads use
					// GetArtists.
					textSearchMode =false;
					AppState.hideKeyboard(searchBox.getContext(),searchBox);
					// Set on a touch drag; only after that can an idle state start a page load.
					if (scrollState == SCROLL_STATE_TOUCH_SCROLL){
						userScrolling = true;

					}else if(scrollState == SCROLL_STATE_IDLE && userScrolling){

						int currentFirstVisPos = 0;
						int currentFirstVisRow = 0;
						int currentVisRowCount = 0;


						try{
							// Paging is off while search results are shown.
							if(!searchRequested){
								currentFirstVisPos = artistListView.getFirstVisiblePosition();
								
								currentVisRowCount = artistListView.getLastVisiblePosition() - currentFirstVisPos;
								
					             if(rows.size()>0){
					            	 // RowNumber of the last visible row, used as the start of the
					            	 // next page.
					            	 String lastVisRowNumber = rows.get(currentFirstVisPos + currentVisRowCount).get("RowNumber");
						             currentFirstVisRow  = Integer.parseInt(rows.get(currentFirstVisPos).get("RowNumber"));

					            	// An unknown count is replaced by 100000 so the row-number
					            	// check below does not block paging.
					            	if(artistCount == 0){
					            		artistCount = 100000;
					            	}
					            	// Near the bottom: the last visible position is within two of
					            	// the end and more rows exist. Example: with 50 rows, first
					            	// visible 40 and a span of 8, 48 >= 48; a last RowNumber of
					            	// 150 below a count of 900 loads from 150.
					            	if(currentVisRowCount + currentFirstVisPos >= rows.size()-2 && (Integer.parseInt(lastVisRowNumber) < artistCount )){
					            		// At Bottom just load next page
					            		pageOffset  = Integer.parseInt(lastVisRowNumber);
					            		progressDialog = ProgressDialog.show(view.getContext(),"Loading","Please Wait");
					            		if(artistTask != null)
					            		{
					            			// The pending load is cancelled first so its result
					            			// cannot replace the newer page.
					            			artistTask.cancel(true);
					            			searchRequested = false;
					            			artistTask = null;
					            			artistTask = new ArtistListTask();
					            			artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastVisRowNumber);
					            		}else{
					            			artistTask = new ArtistListTask();
					            			artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastVisRowNumber);
					            		}
					            	}else if((currentFirstVisPos < 1) && (currentFirstVisRow > 1)){
					            		int newOffset = currentFirstVisRow;
					            		pageOffset  = currentFirstVisRow;
					            		progressDialog = ProgressDialog.show(view.getContext(),"Loading","Please Wait");
					            		if(artistTask != null)
					            		{
					            			artistTask.cancel(true);
					            			artistTask = null;
					            			artistTask = new ArtistListTask();
					            			artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(newOffset));
					            		}else{
					            			artistTask = new ArtistListTask();
					            			artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(newOffset));	
					            		}
					            	}
					             }
					            	
							}
						}catch(Exception ex)
						{
						}

					}}catch(Exception ex){

					}             
			}   
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;

	}

	public void onAlphaBGClick(View v){

	}
	
    public void onHashClick(View v){
	
    }
	/**
	 * Puts the first recognized phrase into the search box and runs the search as if the button
	 * were pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case voiceRequestCode:
			if (resultCode == RESULT_OK && null != data) {
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				searchBox.setText(result.get(0));
				ontxtSearchArtistClick(searchBox);
			}
			break;
		}
	}

	/**
	 * One autocomplete entry: the text shown in the drop-down and the text written into the box on
	 * selection.
	 */
	private class Suggestion{
		String artistName = "";
		String displayName = "";
		
		public Suggestion(String artistName,String displayName){
			this.artistName = artistName;
			this.displayName = displayName;
		}
	}
	
	public void onMicClick(View v){
		startVoiceSearch();
	}
	
	
	/**
	 * Runs on the filter's worker thread. It refills the shared suggestions list and returns it,
	 * and the caller copies it. If anything throws before the list is cleared, the previous
	 * suggestions are returned.
	 */
	private ArrayList<Suggestion> fetchSuggestions(String searchText){
		try 
		{ 
			requestUrl = AppState.getBaseUrl(getApplicationContext())+ "getsuggestivewords/" + searchText.replace(" ", "%20") + "/" + AppState.getCheckedInLocation() + "/";
			XmlParser parser = new XmlParser();
			HttpGet req = new HttpGet(requestUrl);
			TimeoutHttpClient client = new TimeoutHttpClient();
			req.setHeader("Accept", "application/xml");
			req.setHeader("Content-type", "application/xml");
			HttpEntity entity;
			entity = client.execute(req).getEntity();
			if (entity != null) 
			{
				String stringResult = EntityUtils.toString(entity);

				Document xmlResult = parser.parse(stringResult);
				NodeList oRowSet = null;
				oRowSet = xmlResult.getElementsByTagName("NewDataSet");
				// The items are the children of the first child node under the first NewDataSet
				// element.
				NodeList items = oRowSet.item(0).getChildNodes().item(0).getChildNodes();
				Element suggestionItem = null;
				suggestions.clear();
				for (int i = 0; i < items.getLength(); i++) 
				{
					try{
						suggestionItem = (Element) items.item(i);
						String artistName = parser.getValue(suggestionItem, "ArtistName");
						String displayName = parser.getValue(suggestionItem, "Name");
						// Only items with an empty ArtistName are added, each with an empty
						// artistName and its Name as display text.
						if(artistName.isEmpty()){
							suggestions.add(new Suggestion("", displayName));
						}
					}catch(Exception ex){
						
					}
				}
			}
		}catch (Exception ex) 
		{

		}
		return suggestions;
	}
	
	 @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    return AppState.handleMenuSelection(item.getItemId(), this);
	  }

	/**
	 * Cancels pending loads and closes the dialog so none of them outlives the paused screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try{
			// Pending loads are cancelled and the dialog dismissed so none of them outlive the
			// paused screen; the first load, if cancelled, starts again on resume.
			loadPaused = artistAdapter == null && progressDialog != null && progressDialog.isShowing();
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			if(artistTask!=null){
				artistTask.cancel(true);
			}
			if(countTask!=null){
				countTask.cancel(true);
			}
			if(initialsTask!=null){
				initialsTask.cancel(true);
			}
			AppState.hideKeyboard(this,searchBox);
		}catch(Exception ex){
			
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Released so the static reloadArtists cannot reach a closed screen.
		if(instance == this)
			instance = null;
	}

	@Override
	protected void onResume() {
		// The shared app context and header are pointed at this screen before anything else runs.
		AppState.appContext = this;
		AppState.refreshHomeHeader(this);
		new KeyboardFocusHelper(this, searchBox);
		super.onResume();
		  AppState.redirectIfNotLoggedIn(this);
		  try{
				// With no checked-in location, the map screen is started in a fresh task instead
				// of loading artists.
				if(AppState.getCheckedInLocation().isEmpty()){
					Intent mapScreen = new Intent(this,MapViewV2.class);
					mapScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mapScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(mapScreen);
				}else if(loadPaused){
					loadPaused = false;
					// Restarts the first load that onPause cancelled.
					loadArtistList();
				}
		  }catch(Exception ex){
			  
		  }
	}
	
	// Artist Load data
	public class ArtistAdapter extends BaseAdapter {
		/**
		 * The same list object as the static rows, so in-place refills are seen on the next notify
		 * or rebind.
		 */
		private ArrayList<HashMap<String, String>> items = null;
		private LayoutInflater inflater = null;
		HashMap<String,String> currentItem;
		View cachedView = null;
	  
	    public ArtistAdapter(Context context, ArrayList<HashMap<String, String>> items) {
	    	// Runs on each rebind, so the keyboard is hidden every time a page is shown.
	    	AppState.hideKeyboard(context,searchBox);
	        this.items = items;
	        this.inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      
	    }
	    @Override
	    public int getCount() {
	    	return items.size();
	    }
	    @Override
	    public Object getItem(int position) {
	      // Returns the position rather than the row map; the click listener reads rows directly.
	      return position;
	    }
	    @Override
	    public long getItemId(int position) {
	      return position;
	    }
	  
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	   // A new row view is inflated only when no recycled view is offered.
	    	   if(convertView == null){
	    		   try{
	    			   convertView = inflater.inflate(R.layout.listitem_artistbrowser, null);        
	    		   }catch(Exception ex){
	    			   return convertView;
	    		   }
	    	   }
	    	   try{
	    	   artistImage = (ImageView) convertView.findViewById(R.id.img_artist);
	    	   artistNameView = (TextView) convertView.findViewById(R.id.artistName);
	    	   alphaTextView = (TextView) convertView.findViewById(R.id.txtAlphaText);
	    	   
		    	currentItem = new HashMap<String,String> ();
		 		currentItem = items.get(position);
		 		
			   	artistNameView.setText(currentItem.get("ArtistName"));
			   	ImageLoader.loadImage(ArtistBrowser.this, artistImage, currentItem.get("ImageUrl"));

			   	// Only rows marked "1" show the letter header, using the uppercased first
			   	// character of the name.
			   	if(currentItem.get("showHeader").equalsIgnoreCase("0")){
			   		alphaTextView.setVisibility(View.GONE);

			   	}else{
			        alphaTextView.setVisibility(View.VISIBLE);
			        alphaTextView.setText(String.valueOf(currentItem.get("ArtistName").charAt(0)).toUpperCase());
			   	}
	    	   }catch(Exception ex){
	    		   
	    	   }
	    	   return convertView;

	    }
	}
	  
	// Suggestion Adapter Class
	private class  SuggestionAdapter extends ArrayAdapter<Suggestion> implements Filterable {
		ArrayList<Suggestion> filtered = null;
		Suggestion selected;
		private LayoutInflater inflater;


		public SuggestionAdapter(Context context) {
			// No layout resource is given because getView inflates its own row views.
			super(context, -1);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The count of the items publishResults added, not of the shared list the next fetch fills.
		 */
		public int getCount() {
			return super.getCount();

		}

		public Filter getFilter() {
			return new Filter() {
				// Runs on the filter's worker thread. It searches with the stripped text of the
				// box, not the constraint. With a null constraint it republishes the previous
				// results.
				protected FilterResults performFiltering(CharSequence constraint) {
					if (constraint != null) {
						// The result is copied so a later fetch into the shared suggestions list
						// cannot change the results being published.
						filtered = new ArrayList<Suggestion>(fetchSuggestions(AppState.stripNonAlphanumeric(searchBox.getText().toString())));
					}
					if(filtered==null){
						filtered = new ArrayList<Suggestion>();
					}
					FilterResults filterResults = new FilterResults();
					filterResults.values = filtered;
					filterResults.count = filtered.size();

					return filterResults;
				}

				// On the UI thread: the adapter's contents are replaced by the fetched
				// suggestions, and an empty result invalidates the drop-down.
				protected void publishResults(CharSequence contraint, FilterResults results) {
					clear();
					for (Suggestion c : (ArrayList<Suggestion>) results.values) {
						add(c);
					}
					if (results.count > 0) notifyDataSetChanged();
					else notifyDataSetInvalidated();
				}

				// The text written into the box on selection: artistName, or displayName when
				// artistName is empty.
				public CharSequence convertResultToString(Object resultValue) {
					return resultValue == null ? "" : ((Suggestion)resultValue).artistName.isEmpty() ? ((Suggestion)resultValue).displayName : ((Suggestion)resultValue).artistName;
				}
			};

		}

		public View getView(int position, View convertView, ViewGroup parent){
			TextView tv;
			if(convertView !=null){
				tv = (TextView)convertView;
			}else{
				// Recycled views are reused; otherwise a standard one-line drop-down row is
				// inflated.
				tv = (TextView)inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false); 
			}
			try{
				selected = getItem(position);
				tv.setText(selected.displayName);
				tv.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
			}catch(Exception e){

			}

			return tv;
		}


	}

	public void ontxtSearchArtistClick(View v) {
		// Fewer than three characters only shows a toast and dismisses the current dialog.
		if(searchBox.getText().length()<3){
			AppState.showShortToast(searchBox.getContext(), "Enter 3 or more characters ");
			progressDialog.dismiss();
		}else{
			// Both flags are set before the task starts, so it runs searchArtists and
			// showArtistList leaves the scroll position alone.
			searchRequested = true;
			progressDialog = ProgressDialog.show(this,"Loading","Please Wait");
			AppState.hideKeyboard(this,searchBox);
			textSearchMode =true;
			if(artistTask != null)
			{
				// A pending load is cancelled so its page cannot overwrite the search results.
				artistTask.cancel(true);
				artistTask = null;
				artistTask = new ArtistListTask();
				artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0));
			}else{
				artistTask = new ArtistListTask();
				artistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(0));
			}
		}
		
	}
}
