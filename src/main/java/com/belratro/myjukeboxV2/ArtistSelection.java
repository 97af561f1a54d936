/*
 * Shows one artist's tracks as a scrollable list, with a name filter and an A–Z side bar for
 * jumping to a letter. onCreate builds the request URLs from AppState and the intent extras, shows
 * a progress dialog and starts TrackLoadTask. Its background step, loadTracks, fetches and parses
 * an XML track list into the static allTracks and availableLetters. When that succeeds,
 * onPostExecute builds the list with setupTrackList, wires the side bar with setupAlphaBar and
 * closes the dialog. displayedTracks holds the rows on screen, filterTracks and scrollToLetter
 * work on it, and tapping a row opens PlayConfirmation with that track's fields.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ArtistSelection extends Activity {
	// URL to get the artist's tracks
	static String tracksUrl = "";
	/**
	 * Play URL prefix ending in "/", built in onCreate and handed unchanged to PlayConfirmation;
	 * the track ID travels as a separate extra.
	 */
	static String playTrackUrl = "";
	/**
	 * Prefix to which loadTracks appends ArtistID + ".jpg" to form each row's ImageUrl, so it must
	 * be set before a load starts.
	 */
	static String imageBaseUrl = "";
	/**
	 * Copied from AppState.loggedInUserId in onCreate and embedded in both request URLs.
	 */
	public static String userId = "";

	// first letters that have at least one track
	static Set<Character> availableLetters = new HashSet<Character>();

	// ListView and TextViews
	ListView trackList;
	TextView alphaPopupText, alphaTextOnMain, trackCountText, rowAlphaText;
	RelativeLayout alphaPopup;
	EditText trackFilter;
	ImageView artistImage;
	RelativeLayout alphaGrid;
	/**
	 * Set by onScroll to the first visible track's first character, or '#' when that character is
	 * not an ASCII letter.
	 */
	Character currentLetter = '#';
	TrackAdapter adapter;
	/**
	 * Non-null only while a load is pending: onPostExecute and onCancelled reset it, and onDestroy
	 * cancels it if it is still set.
	 */
	TrackLoadTask loadTask = null;
	String artistId = "";
	/**
	 * Measured once by setupAlphaBar's layout listener; the height excludes the bar's top and
	 * bottom padding, and both stay 0 until that layout pass runs.
	 */
	int alphaBarHeight = 0, alphaBarWidth = 0;

	public void AlphaCharClickResult(View view) {

	}

	/**
	 * The same ArrayList object is handed to TrackAdapter, so list positions index straight into
	 * it; setupTrackList and filterTracks refill it in place.
	 */
	static ArrayList<HashMap<String, String>> displayedTracks = new ArrayList<HashMap<String, String>>();

	// Progress Dialog
	public ProgressDialog progressDialog = null;

	/**
	 * Static, and in this file it is only cleared, in onDestroy.
	 */
	static HashMap<String, String> trackDetails = new HashMap<String, String>();
	static int listPosition = 0;
	/**
	 * Full parsed list in server order; loadTracks clears and refills it, and filtering never
	 * changes it.
	 */
	static ArrayList<HashMap<String, String>> allTracks = new ArrayList<HashMap<String, String>>();

	/**
	 * Must run after loadTracks has filled allTracks, because it copies those rows into
	 * displayedTracks and shows their count.
	 */
	@SuppressWarnings("unchecked")
	public void setupTrackList() {
		trackList = (ListView) findViewById(R.id.list);
		try {
			trackList.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

					// Any change of scroll state hides the soft keyboard opened by the filter box.
					hideKeyboard();
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					try {
						// Example: a first visible row named "Zebra" gives 'Z', while "9 to 5"
						// fails both ranges and gives '#'; lowercase ASCII letters pass unchanged.
						// If the name is empty or the index is out of range, the exception is
						// swallowed and the label keeps its old text.
						currentLetter = displayedTracks.get(firstVisibleItem).get("TrackName").charAt(0);
						if (!((currentLetter > 64 && currentLetter < 91) || (currentLetter > 96 && currentLetter < 123))) {
							currentLetter = '#';
						}
						alphaTextOnMain.setText(String.valueOf(currentLetter));
					} catch (Exception ex) {

					}
				}
			});
		} catch (Exception ex) {

		}

		// Copies element references rather than sharing the list object, so filterTracks can clear
		// displayedTracks without emptying allTracks.
		displayedTracks.clear();
		for (HashMap<String, String> elem : allTracks) {
			displayedTracks.add(elem);
		}

		// Get adapter by passing displayedTracks
		adapter = new TrackAdapter(this, displayedTracks);
		trackList.setAdapter(adapter);
		// Shows the full track count; filtering does not update this label.
		trackCountText.setText(String.valueOf(allTracks.size()) + " Songs");
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {

					// Every extra comes from displayedTracks at the clicked position, which
					// matches the adapter's rows because both use the same list. If any step
					// throws, no screen opens.
					Intent i = new Intent(ArtistSelection.this, PlayConfirmation.class);
					i.putExtra("artist_image", displayedTracks.get(position).get("ImageUrl"));
					i.putExtra("artist_name", displayedTracks.get(position).get("ArtistName"));
					i.putExtra("track", displayedTracks.get(position).get("TrackID"));
					i.putExtra("track_name", displayedTracks.get(position).get("TrackName"));
					i.putExtra("track_type", displayedTracks.get(position).get("FileTypeName"));
					i.putExtra("url_playsong", playTrackUrl);
					i.putExtra("artist_id", displayedTracks.get(position).get("ArtistID"));
					i.putExtra("isLocal", displayedTracks.get(position).get("LocalTrack"));

					startActivity(i);

				} catch (Exception e) {

				}
			}

		});

	}

	/**
	 * Rebuilds displayedTracks from the tracks whose lowercased name starts with filterString; the
	 * caller passes lowercased text. An empty filter keeps every track, and "ab" keeps both "Abba
	 * Gold" and "about".
	 */
	public void filterTracks(String filterString) {
		try {
			displayedTracks.clear();
			for (HashMap<String, String> elem : allTracks) {
				if (elem.get("TrackName").toLowerCase().startsWith(filterString)) {
					displayedTracks.add(elem);
				}
			}

			if (displayedTracks.size() > 0) {
				// The label shows the first match's first character as it is, without uppercasing
				// it or mapping it to '#'.
				alphaTextOnMain.setText(String.valueOf(displayedTracks.get(0).get("TrackName").charAt(0)));
			}

			// A new adapter is needed because TrackAdapter fixes its row count when it is
			// constructed.
			adapter = new TrackAdapter(ArtistSelection.this, displayedTracks);

			trackList.setAdapter(adapter);
		} catch (Exception exce) {

		}
	}

	/**
	 * Selects the first row in displayedTracks whose name starts with letter, ignoring case; with
	 * no match the selection stays where it is. "#" instead jumps to the top and sets the popup
	 * text.
	 */
	public void scrollToLetter(String letter) {
		try {

			if (!letter.equalsIgnoreCase("#")) {
				for (HashMap<String, String> elem : displayedTracks) {
					if (elem.get("TrackName").toLowerCase().startsWith(letter.toLowerCase())) {

						trackList.setSelection(displayedTracks.indexOf(elem));
						break; // break out of loop after elem found and visible
					}
				}
			} else {
				trackList.setSelection(0);
				alphaPopupText.setText("#");
			}

		} catch (Exception e) {
			
		}
	}

	/**
	 * Runs on the background thread from doInBackground. It sends a GET to tracksUrl asking for
	 * XML and turns each matching element into one row map. It returns true only if every step
	 * finishes; after an exception it returns false, and allTracks keeps the rows added before the
	 * failure.
	 */
	public boolean loadTracks() {
		boolean returnValue = false;
		try {
			allTracks.clear();
			XmlParser parser = new XmlParser();
			HttpGet request = new HttpGet(tracksUrl);

			TimeoutHttpClient client = new TimeoutHttpClient();

			request.setHeader("Accept", "application/xml");
			request.setHeader("Content-type", "application/xml");

			HttpResponse response;

			response = client.execute(request);

			String xml = EntityUtils.toString(response.getEntity());

			Document doc = parser.parse(xml);

			// Each "default" element is one track; parser.getValue reads its child values by name.
			NodeList nodes = doc.getElementsByTagName("default");

			// Section key of the previous row, used to decide where a letter header starts.
			char prevKey = '#';

			for (int i = 0; i < nodes.getLength(); i++) {

				// creating new HashMap
				final HashMap<String, String> map = new HashMap<String, String>();

				Element element = (Element) nodes.item(i);

				map.put("TrackID", parser.getValue(element, "TrackID"));
				map.put("TrackName", parser.getValue(element, "TrackName"));
				map.put("ArtistName", parser.getValue(element, "ArtistName"));
				map.put("NoOfPlays", parser.getValue(element, "NoOfPlays"));
				map.put("FileTypeName", parser.getValue(element, "FileTypeName"));
				map.put("LocalTrack", parser.getValue(element, "LocalTrack"));
				map.put("ArtistID", parser.getValue(element, "ArtistID"));
				map.put("ImageUrl", ArtistSelection.imageBaseUrl + parser.getValue(element, "ArtistID") + ".jpg");

				// Example names "Alpha", "Apple", "Beta", "7 Days", "8 Mile" give keys A, A, B, #,
				// # and showHeader flags 0, 0, 1, 1, 0; any first character outside the two ASCII
				// letter ranges counts as '#'.
				if (i == 0) {
					prevKey = parser.getValue(element, "TrackName").toUpperCase().charAt(0);

					if (!((prevKey > 64 && prevKey < 91) || (prevKey > 96 && prevKey < 123))) {
						prevKey = '#';
					}
					// first item does not have a header
					map.put("showHeader", "0");
				} else {
					// get current key
					char currKey = parser.getValue(element, "TrackName").toUpperCase().charAt(0);

					if (!((currKey > 64 && currKey < 91) || (currKey > 96 && currKey < 123))) {
						currKey = '#';
					}

					// check if we need to show header
					if (currKey == prevKey) {
						// no header
						map.put("showHeader", "0");
					} else {
						// show header, and reset prev
						map.put("showHeader", "1");
						prevKey = currKey;
					}
				}
				// Only uppercased A–Z (codes 65–90) are recorded here, while onCreate adds '#'.
				// The side bar greys out letters missing from this set.
				Character keyVal = parser.getValue(element, "TrackName").toUpperCase().charAt(0);
				if (keyVal > 64 && keyVal < 91) {
					availableLetters.add(keyVal);
				}
				allTracks.add(map);
			}

			// Reached only after every node has been parsed.
			returnValue = true;

		} catch (Exception e) {
			
		}
		return returnValue;
	}

	/**
	 * Runs loadTracks off the UI thread, then updates the screen on the UI thread. The Context
	 * passed to execute is not read; the toast uses the one given to the constructor.
	 */
	public class TrackLoadTask extends AsyncTask<Context, Integer, Boolean> {

		Context ctx;

		public TrackLoadTask(Context context) {
			this.ctx = context;
		}

		@Override
		protected Boolean doInBackground(Context... params) {

			Boolean result;
			try {
				// An exception that escapes loadTracks is also reported as false.
				if (loadTracks()) {
					result = true;
				} else {
					result = false;
				}
			} catch (Exception e) {
				result = false;
				
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			try {
				// Cleared first, so that onDestroy does not try to cancel a task that has already
				// finished.
				loadTask = null;

				if (success) {
					// Both setup steps depend on the loaded data: the list needs allTracks and the
					// side bar needs availableLetters. The dialog is closed only after both have
					// run.
					setupTrackList();
					setupAlphaBar();

					progressDialog.dismiss();
				} else {
					AppState.showShortToast(ctx, "Unable to Connect to Server");
					progressDialog.dismiss();
				}
			} catch (Exception ex) {
				
			}
		}

		@Override
		protected void onCancelled() {
			// Reached after onDestroy calls cancel(true); it closes the dialog and drops the
			// reference.
			progressDialog.dismiss();
			loadTask = null;
		}

	}

	/**
	 * Finds the popup views and the side bar, then defers the wiring until layout so the bar's
	 * measured size is known. The listener removes itself, so it runs once per call.
	 */
	public void setupAlphaBar() {
		// get the popup that shows the currently touched letter
		try {
			alphaPopupText = (TextView) findViewById(R.id.txtCurrentAplha);

			alphaPopup = (RelativeLayout) findViewById(R.id.txtCurrentAplhaBG);

			// get alphabet sidebar
			final LinearLayout alphaBar = (LinearLayout) findViewById(R.id.layout_alphaslider);

			alphaBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					alphaBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					alphaBarWidth = alphaBar.getMeasuredWidth();
					// Example: a measured height of 600 px with a padding dimension of 12 px gives
					// 600 − 24 = 576.
					ArtistSelection.this.alphaBarHeight = alphaBar.getMeasuredHeight() - Float.valueOf(getResources().getDimension(R.dimen.paddingTopBottomAlphaBar)).intValue() * 2;

					// Each child is cast to TextView. A child that fails the cast throws inside
					// its own try, so the remaining letters are still wired.
					for (int i = 0; i < alphaBar.getChildCount(); i++) {
						try {
							TextView txtView_tap = (TextView) alphaBar.getChildAt(i);

							// set touch action for sidebar
							txtView_tap.setOnTouchListener(new View.OnTouchListener() {

								// Integer division happens before the value is widened to float:
								// 576 / 27 gives 21.
								float letterHeight = alphaBarHeight / 27;
								int charCode;
								int touchX;
								int letterCode;

								// touch
								@Override
								public boolean onTouch(View v, MotionEvent event) {
									hideKeyboard();
									TextView widget = (TextView) v;

									// recompute the letter height if the bar was not measured yet
									if (letterHeight <= 0) {
										// A bar that had not been measured yet yields 0 here, so
										// the height is recomputed on the next touch.
										letterHeight = alphaBarHeight / 27;
									}

									// charCode is the character code of the touched letter
									charCode = widget.getText().toString().charAt(0);
									switch (event.getAction()) {

									// ACTION DOWN: ON touch DOWN
									case MotionEvent.ACTION_DOWN:
										// show alphabet pop up by setting layout visible-gone
										letterCode = charCode;
										// Starts inside the accepted x range, so a tap without any
										// movement still scrolls when the finger lifts, provided
										// the bar is at least 50 px wide.
										touchX = 50;
										alphaPopup.setVisibility(View.VISIBLE);

										// The popup text changes only for a letter that has
										// tracks; otherwise it keeps its previous text.
										if (((charCode > 64) && (charCode < 91))
												&& availableLetters.contains(((TextView) v).getText().toString().toUpperCase().charAt(0))) {
											alphaPopupText.setText(((TextView) v).getText().toString());

										}
										break;

									// ACTION UP: ON touch release
									case MotionEvent.ACTION_UP:

										// Scrolls only if the last x position lies between 11 and
										// the bar width. Codes at or below 64, meaning '@' from a
										// move or '#' itself, become 35 ('#'), which scrolls to
										// the top.
										if ((touchX <= alphaBarWidth) && (touchX >= 11)) {

											alphaPopup.setVisibility(View.GONE);

											if (letterCode <= 64) {
												letterCode = 35;
											}
											scrollToLetter(String.valueOf((char) letterCode));

										} else {
											alphaPopup.setVisibility(View.GONE);
										}

										break;

									// ACTION_MOVE: moving of finger on screen
									case MotionEvent.ACTION_MOVE:
										// Treats '#' as 64, one below 'A' (65), so moving down one
										// letter height from '#' reaches 'A'.
										if (charCode == 35) {
											charCode = 64;
										}
										int touchY = 0;
										touchX = (int) event.getX();
										if ((touchX <= alphaBarWidth) && (touchX >= 11)) {

											touchY = (int) event.getY();
											// y is measured from the touched letter's own view.
											// Example: pressing 'C' (67) with letterHeight 21 and
											// moving to y = 50 gives disY 2, so letterCode is 69
											// ('E'). The cast truncates toward zero, so y = −10
											// gives 0.
											int disY = (int) (touchY / letterHeight);

											// letter under the finger, offset from the touched one
											letterCode = charCode + disY;
											// Only codes 64 ('#') to 90 ('Z') are accepted, and
											// the list scrolls on every move, not only when the
											// finger lifts.
											if (letterCode >= 64 && letterCode <= 90) {
												if (letterCode < 65) {
													alphaPopupText.setText(String.valueOf('#'));
												}

												alphaPopup.setVisibility(View.VISIBLE);
												if (availableLetters.contains((char) letterCode)) {
													alphaPopupText.setText(String.valueOf((char) letterCode));
												}

												if (letterCode <= 64) {
													letterCode = 35;
												}
												scrollToLetter(String.valueOf((char) letterCode));
											} else {
												alphaPopup.setVisibility(View.GONE);
											}
										} else {
											alphaPopup.setVisibility(View.GONE);
										}

										break;

									default:
										break;
									}
									// Consuming every event keeps the move and up events coming to
									// this view.
									return true;
								}

							});
							// --- fill color of letters which have no songs
							if (!availableLetters.contains(txtView_tap.getText().toString().toUpperCase().charAt(0))) {
								// Letters without tracks are greyed out but keep their touch
								// listener.
								txtView_tap.setTextColor(Color.GRAY);
							}
						} catch (Exception e) {
							
						}
					}
				}
			});
		} catch (Exception ex) {
			
		}

	}

	/**
	 * Draws rows from the shared list. getItem returns null and getItemId returns 0, so callers
	 * index displayedTracks directly.
	 */
	public class TrackAdapter extends BaseAdapter {
		private Activity activity;
		private ArrayList<HashMap<String, String>> items;

		private LayoutInflater inflater = null;
		// number of rows
		int count;
		// View of list view
		View vi = null;

		HashMap<String, String> track_item;
		TextView title;
		TextView artist;
		TextView creditsCost;
		ImageView img_Download;
		ImageView img_TrackType;

		public TrackAdapter(Activity act, ArrayList<HashMap<String, String>> rows) {
			activity = act;
			items = rows;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A snapshot of the list size: later changes to the list are not reflected until a new
			// adapter is built.
			count = items.size();
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// LIST VIEW INITIALIZATION, once started this function defines how an item
		// in the listview looks

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given and inflates a new row otherwise; the child
			// views are looked up again on every call.
			vi = convertView;

			// create the item from the list_row layout
			try {
				if (convertView == null) {
					vi = inflater.inflate(R.layout.list_row_artistselection, null);
				}

				title = (TextView) vi.findViewById(R.id.title);
				artist = (TextView) vi.findViewById(R.id.artist);
				img_Download = (ImageView) vi.findViewById(R.id.img_download);
				img_TrackType = (ImageView) vi.findViewById(R.id.img_tracktype);
				creditsCost = (TextView) vi.findViewById(R.id.creditsCost);

				// This is the activity field, overwritten for each row drawn.
				rowAlphaText = (TextView) vi.findViewById(R.id.txtAlphaText);

				track_item = new HashMap<String, String>();

				// get currently selected item from list
				track_item = items.get(position);

				title.setText(track_item.get("TrackName"));
				artist.setText(track_item.get("ArtistName"));

				// "true" in any case, with surrounding spaces, hides the download icon.
				if (track_item.get("LocalTrack").trim().toLowerCase().equalsIgnoreCase("true")) {

					// track is already local, hide the download icon
					img_Download.setVisibility(View.INVISIBLE);
				} else {
					img_Download.setVisibility(View.VISIBLE);
				}

				// change icon and set text for track type icon
				String currTrackType = track_item.get("FileTypeName").trim().toLowerCase();
				// "audio" shows the music icon and "1 CR"; every other type shows the video icon
				// and "2 CR".
				if (currTrackType.equalsIgnoreCase("audio")) {
					img_TrackType.setImageResource(R.drawable.music_icon);
					creditsCost.setText("1 CR");
				} else {
					img_TrackType.setImageResource(R.drawable.video_icon);
					creditsCost.setText("2 CR");
				}

				// The flags were computed over allTracks, so a filtered list shows a header only
				// where the full list had one. Position 0 never shows one.
				if (track_item.get("showHeader").equalsIgnoreCase("0")) {
					rowAlphaText.setVisibility(View.GONE);
				} else {
					if (position == 0) {
						rowAlphaText.setVisibility(View.GONE);
					} else {
						rowAlphaText.setVisibility(View.VISIBLE);
						// Shows the uppercased first character itself, so "7 Days" gets "7" even
						// though its section key is '#'.
						rowAlphaText.setText((String.valueOf(track_item.get("TrackName").charAt(0))).toUpperCase());
					}
				}
			} catch (Exception inflateexc) {
				
			}
			return vi;
		}
	}

	/**
	 * When nothing has focus, getCurrentFocus returns null, the resulting exception is swallowed
	 * and nothing happens.
	 */
	public void hideKeyboard() {
		try {

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(ArtistSelection.this.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ex) {
		}
	}

	public void onAlphaBGClick(View view) {

	}

	/**
	 * If the first block fails it returns early, skipping the load. The URLs are built before the
	 * task starts because loadTracks reads tracksUrl and imageBaseUrl.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		try {
			setContentView(R.layout.artist_selection);
			AppState.forceOverflowMenuButton(this);
			// The set is static, so it is cleared for this screen, and '#' is always marked as
			// available.
			availableLetters.clear();
			availableLetters.add('#');
			alphaGrid = (RelativeLayout) findViewById(R.id.AlphaGrid);
			trackCountText = (TextView) findViewById(R.id.txtTracksount);

			// get alpha text on main UI
			alphaTextOnMain = (TextView) findViewById(R.id.txtAlphaTextonMain);

			AppState.setActionBarTitle(ArtistSelection.this, "Browse Artists", true);

			trackFilter = (EditText) findViewById(R.id.edittxt_trackfilter);
			trackFilter.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

					// Filters on every edit using lowercased text, which matches the lowercased
					// comparison in filterTracks.
					filterTracks(trackFilter.getText().toString().toLowerCase());

				}
			});
		} catch (Exception exc) {
			return;
		}

		try {
			// Shown before the task starts; onPostExecute, onCancelled or onDestroy closes it.
			progressDialog = ProgressDialog.show(ArtistSelection.this, "Loading", "Please Wait");

			Bundle extras = getIntent().getExtras();
			String artistName = "";
			if (extras != null) {
				artistId = extras.getString("artistID");
				artistName = extras.getString("artistName");
			}

			artistImage = (ImageView) findViewById(R.id.img_artistimg);
			Context ctx = getApplicationContext();

			String imageUrl = AppState.getImagesUrl(ctx).toString() + artistId + ".jpg";

			ImageLoader.loadImage(ArtistSelection.this, artistImage, imageUrl);

			userId = AppState.loggedInUserId;

			// The location is trimmed and its commas removed, so " 12,5 " becomes "125", giving
			// base + "GetArtistTracks/" + userId + "/125/" + artistId.
			tracksUrl = AppState.getBaseUrl(ctx) + "GetArtistTracks/" + userId + "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/" + artistId;
			playTrackUrl = AppState.getBaseUrl(ctx) + "PlayTrack/" + userId + "/" + AppState.getCheckedInLocation().trim().replace(",", "") + "/";
			imageBaseUrl = AppState.getImagesUrl(ctx).toString();

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				// With permitAll, network calls made on the main thread raise no StrictMode
				// violation.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}

			TextView txt_artistName = (TextView) findViewById(R.id.txtview_artistname);
			txt_artistName.setText(artistName);
		} catch (Exception ex) {
			
		}

		try {
			loadTask = null;
			loadTask = new TrackLoadTask(ArtistSelection.this);
			Context[] params = new Context[1];
			params[0] = ArtistSelection.this;

			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} catch (Exception ex) {
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = new MenuInflater(this);
		// Inflates the app-wide menu shared with the other screens.
		menuInflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	protected void onDestroy() {
		// Clears the static trackDetails, cancels a pending load and closes the dialog, so neither
		// outlives the screen.
		super.onDestroy();
		if (trackDetails != null) {
			trackDetails.clear();
		}
		// A load still running is cancelled and its dialog closed with the screen.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void onHashClick(View view) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		// Back closes the visible alphaGrid and consumes the key; otherwise the key gets the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && (alphaGrid.getVisibility() == View.VISIBLE)) {

			alphaGrid.setVisibility(View.GONE);
		} else {

			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return AppState.handleMenuSelection(item.getItemId(), ArtistSelection.this);
	}

	@Override
	protected void onResume() {
		// Registers this screen as AppState.appContext before the other AppState calls, and
		// attaches a new KeyboardFocusHelper to the filter box on each resume.
		AppState.appContext = ArtistSelection.this;

		AppState.refreshHomeHeader(ArtistSelection.this);

		new KeyboardFocusHelper(ArtistSelection.this, trackFilter);

		super.onResume();

		AppState.redirectIfNotLoggedIn(ArtistSelection.this);

		// Check if app already checked into one of the predefined POIs or not
		try {
			// With no checked-in location, MapViewV2 opens in a fresh task. setFlags replaces the
			// value set by addFlags, so the intent carries only NEW_TASK and CLEAR_TASK.
			if (AppState.getCheckedInLocation().isEmpty()) {
				Intent i = new Intent(ArtistSelection.this, MapViewV2.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		} catch (Exception ex) {
			
		}
	}

}
