/*
 * Lets the user send a song request made of an artist and a track. onCreate reads the optional
 * "searchmode" and "searchtext" extras, and setupInputs fills the two AutoCompleteTextView fields
 * from them, each with its own SuggestionAdapter. lastEditedField records which field changed last
 * (5 for artist, 6 for track) and steers what the adapters count and how they draw rows.
 * onRequestSongClick checks that both fields are filled, shows a progress dialog and runs
 * RequestTask. That task's sendRequest builds the request URL and reads a true/false reply, and
 * onPostExecute shows either the success dialog, which finishes the activity, or the connection
 * error dialog.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RequestSong extends Activity {

	AutoCompleteTextView artistInput, trackInput;
	/**
	 * 5 after a change in the artist field, 6 after one in the track field; the starting 1 selects
	 * the mixed rendering in getView and the track list size in getCount.
	 */
	int lastEditedField = 1;
	/**
	 * The extra uses the same codes: 5 fills only the artist field, 6 only the track field, and
	 * any other value puts the same text in both.
	 */
	int initialSearchMode = 1;
	String initialSearchText = "";
	public ProgressDialog progressDialog = null;
	String requestUrl = "";
	Context activityContext;

	/**
	 * Returning false leaves every editor action to the field's default handling.
	 */
	TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			return false;
		}
	};

	/**
	 * getCount takes its size from one of these lists, chosen by lastEditedField:
	 * artistSuggestions for 5, trackSuggestions otherwise.
	 */
	ArrayList<Suggestion> artistSuggestions = new ArrayList<RequestSong.Suggestion>();
	ArrayList<Suggestion> trackSuggestions = new ArrayList<RequestSong.Suggestion>();

	private class Suggestion {
		String artist;
		String title;
	}

	private class SuggestionAdapter extends ArrayAdapter<Suggestion> implements
			Filterable {
		private LayoutInflater inflater;
		Suggestion current;

		public SuggestionAdapter(Context context) {
			// -1 is passed as the row resource; getView is overridden and inflates its own layout
			// instead.
			super(context, -1);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {

			return lastEditedField == 5 ? artistSuggestions.size()
					: trackSuggestions.size();

		}

		ArrayList<Suggestion> filteredItems = null;

		@Override
		public Filter getFilter() {

			Filter filter = new Filter() {

				@Override
				public CharSequence convertResultToString(Object resultValue) {

					// This is the text put into the field when a row is picked: the title, or the
					// artist when the title is empty; a null result gives "".
					return resultValue == null ? "" : (((Suggestion) resultValue).title
							.isEmpty() ? ((Suggestion) resultValue).artist
							: ((Suggestion) resultValue).title);

				}

				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					if (prefix != null && lastEditedField == 5) {

					}

					// The prefix takes no part in building the result; each call returns the same
					// filteredItems list, created empty on first use, with its size as the count.
					if (filteredItems == null)
						filteredItems = new ArrayList<Suggestion>();

					FilterResults filterResults = new FilterResults();
					filterResults.values = filteredItems;
					filterResults.count = filteredItems.size();
					return filterResults;

				}

				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// The adapter's contents are rebuilt from the results; a zero count
					// invalidates the data set instead of reporting a change.
					clear();
					for (Suggestion suggestion : (ArrayList<Suggestion>) results.values) {

						
							add(suggestion);
						
					}
					
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

			};

			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The recycled row is reused when there is one; otherwise the stock one-line dropdown
			// item is inflated.
			TextView view = convertView != null ? (TextView) convertView
					: (TextView) inflater.inflate(
							android.R.layout.simple_dropdown_item_1line, parent,
							false);
			try {
				

				current = getItem(position);
				// 5 shows only the artist in orange; 6 shows "title by artist" in green, for
				// example "Blue Moon by Band"; any other value chooses between the two by whether
				// the title is empty.
				if (lastEditedField == 5) {
					view.setText(current.artist);
					view.setTextColor(getResources().getColor(
							android.R.color.holo_orange_light));
				} else if (lastEditedField == 6) {
					view.setText(current.title + " by "
							+ current.artist);
					view.setTextColor(getResources().getColor(
							android.R.color.holo_green_light));
				} else {

					if (current.title.isEmpty()) {
						view.setText(current.artist);
						view.setTextColor(getResources().getColor(
								android.R.color.holo_orange_light));
					} else {
						view.setText(current.title + " by "
								+ current.artist);
						view.setTextColor(getResources().getColor(
								android.R.color.holo_green_light));
					}

				}
			} catch (Exception ex) {

			}

			return view;
		}

	}

	private void setupInputs() {
		artistInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewArtist);
		trackInput = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewTrack);

		if (initialSearchMode == 5)
			artistInput.setText(initialSearchText);
		else if (initialSearchMode == 6)
			trackInput.setText(initialSearchText);
		else {
			artistInput.setText(initialSearchText);
			trackInput.setText(initialSearchText);
		}

		artistInput.setOnEditorActionListener(editorListener);
		artistInput.setAdapter(new SuggestionAdapter(RequestSong.this));

		// The watchers are attached after the initial setText calls, so seeding the fields leaves
		// lastEditedField unchanged.
		artistInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				lastEditedField = 5;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		trackInput.setOnEditorActionListener(editorListener);
		trackInput.setAdapter(new SuggestionAdapter(RequestSong.this));

		trackInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				lastEditedField = 6;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		trackInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes trackSuggestions, so picking a track suggestion also fills the
				// artist field with that entry's artist.
				artistInput.setText(trackSuggestions.get(position).artist);
			}
		});

	}

	public void showConnectionError() {

		final Dialog dialog = new Dialog(this);
		// Neither back nor an outside touch closes it; the OK button, which dismisses it, is the
		// only way out.
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.custombox);
		dialog.setTitle("Attention");
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
		((TextView) dialog.findViewById(R.id.jbdescription))
				.setText("Unable to connect to server");
		ImageView img = ((ImageView) dialog.findViewById(R.id.image));
		img.setImageResource(R.drawable.jb);
		// The image is set but hidden, and Cancel is hidden below, so only the text and OK are
		// visible.
		img.setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.dialogButtonOK))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						dialog.dismiss();
					}
				});
		((TextView) dialog.findViewById(R.id.dialogButtonCancel))
				.setVisibility(View.GONE);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}
	
	public void showSuccessMessage() {

		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.custombox);
		dialog.setTitle("Attention");
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rcorner);
		((TextView) dialog.findViewById(R.id.jbdescription))
				.setText("Song request has been submitted successfully.");
		ImageView img = ((ImageView) dialog.findViewById(R.id.image));
		img.setImageResource(R.drawable.jb);
		img.setVisibility(View.GONE);
		((TextView) dialog.findViewById(R.id.dialogButtonOK))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// activityContext was set to this activity in onCreate, so a successful
						// request closes the request screen once OK is pressed.
						dialog.dismiss();
						((Activity)activityContext).finish();
						
					}
				});
		((TextView) dialog.findViewById(R.id.dialogButtonCancel))
				.setVisibility(View.GONE);

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

	}

	public class RequestTask extends AsyncTask<Void, Void, Boolean> {

		protected Boolean doInBackground(Void... params) {
			return sendRequest();
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			try {
				// progressDialog is shown in onRequestSongClick before the task starts.
				if( progressDialog!=null)
					progressDialog.dismiss();

				// sendRequest returns false both for a network or parse failure and for a reply
				// other than "true", so both cases show the connection error.
				if (result) {
					showSuccessMessage();
				} else {
					showConnectionError();
				}

				super.onPostExecute(result);
			} catch (Exception ex) {

			}

		}

	}

	public boolean sendRequest() {
		boolean result = false;
		try {
			// The URL has the form base +
			// "RequestSong/<artist>/<track>/<customerId>/<location>/<userId>"; any spaces left by
			// stripNonAlphanumeric become %20, so a remaining "Blue Moon" is sent as
			// "Blue%20Moon".
			requestUrl = AppState.getBaseUrl(getApplicationContext())
					+ "RequestSong/"
					+ AppState.stripNonAlphanumeric(artistInput.getText().toString())
							.replace(" ", "%20")
					+ "/"
					+ AppState.stripNonAlphanumeric(trackInput.getText().toString())
							.replace(" ", "%20") + "/" + AppState.getCustomerId() + "/"
					+ AppState.getCheckedInLocation() + "/" + AppState.loggedInUserId;
			XmlParser parser = new XmlParser();
			Document doc = null;
			HttpGet httpGet = new HttpGet(requestUrl);
			BasicHttpParams params = new BasicHttpParams();
			// The connect and read timeouts both use AppState.requestTimeout; the connection
			// manager is shut down as soon as the body has been read.
			HttpConnectionParams.setConnectionTimeout(params,
					AppState.requestTimeout);
			HttpConnectionParams.setSoTimeout(params, AppState.requestTimeout);
			DefaultHttpClient httpClient = new DefaultHttpClient(params);
			httpGet.setHeader("Accept", "application/xml");
			httpGet.setHeader("Content-type", "application/xml");
			HttpResponse response = httpClient.execute(httpGet);
			String xmlString = EntityUtils.toString(response.getEntity());
			httpClient.getConnectionManager().shutdown();
			doc = parser.parse(xmlString);

			NodeList dataSets = doc.getElementsByTagName("NewDataSet");

			// Success needs a NewDataSet element whose first child holds text equal to "true",
			// ignoring case, so "True" counts; a missing element throws and the catch leaves the
			// result false.
			Node requestNode = dataSets.item(0).getChildNodes().item(0);
			String successString = requestNode.getNodeValue().toString();

			if (successString.equalsIgnoreCase("true"))
				result = true;
		} catch (Exception ex) {

		}
		return result;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_song);
		activityContext = this;
		try {
			AppState.forceOverflowMenuButton(this);
			AppState.setActionBarTitle(this, "Request A Song", true);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// searchmode is cast to Integer and searchtext is read with toString; if either
				// throws, the catch also skips setupInputs.
				initialSearchMode = (Integer) extras.get("searchmode");
				initialSearchText = extras.get("searchtext").toString();
			}

			setupInputs();
		} catch (Exception ex) {

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);

	}

	@Override
	protected void onPause() {
		// The keyboard is hidden through the artist field's window before the activity pauses.
		AppState.hideKeyboard(this, artistInput);
		super.onPause();
	}

	public void onRequestSongClick(View v) {

		// Both fields are checked after trim, so text made only of spaces counts as empty; the
		// artist field is checked first.
		if (artistInput.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, "please enter artist name.", Toast.LENGTH_LONG)
					.show();
		} else if (trackInput.getText().toString().trim().isEmpty()) {
			Toast.makeText(this, "please enter track name.", Toast.LENGTH_LONG)
					.show();
		} else {
			progressDialog = ProgressDialog.show(RequestSong.this,
					"Connecting to Jukebox.", "Please Wait");
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queueing on the default serial executor.
			new RequestTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

	}

	@Override
	protected void onResume() {
		// The home header is refreshed before super.onResume runs.
		AppState.refreshHomeHeader(this);
		super.onResume();

	}

}
