/*
 * Reports queued play requests to the server one at a time when a broadcast arrives. onReceive
 * calls loadPendingPlays only when no SyncTask is running. loadPendingPlays reads the customer's
 * Pending rows from PlayTrack_Log into pendingPlayIds and starts a SyncTask for the first one.
 * Each task fetches that play's details, drops the head of the queue, and on a non-empty reply
 * calls updatePlayStatus, which writes status and credits and then starts the next task. The
 * static currentPlayId and lastResponse carry the ID and reply between these steps.
 */
package com.belratro.myjukeboxV2;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PlayTrackSyncReceiver extends BroadcastReceiver {
	Context context;
	/**
	 * Queue of play IDs still to report; index 0 is the ID the running task works on until
	 * doInBackground removes it.
	 */
	ArrayList<String> pendingPlayIds = new ArrayList<String>();
	/**
	 * Non-null while a task is in flight, which keeps onReceive from starting a second chain;
	 * onPostExecute sets it back to null.
	 */
	SyncTask syncTask = null;
	static String currentPlayId = "";

	public void loadPendingPlays() {
		try {
			String query = "Select PlayId from PlayTrack_Log where Status ='Pending' AND Userid = ?";
			Cursor dataCursor = NSM_home.controller.database.rawQuery(query,
					new String[] { String.valueOf(AppState.getCustomerId()) });
			// moveToFirst is false when no row matches, so no task is started and the cursor is
			// only closed.
			if (dataCursor.moveToFirst()) {
				for (int i = 0; i < dataCursor.getCount(); i++) {
					pendingPlayIds.add(dataCursor.getString(0));
					dataCursor.moveToNext();
				}
				// Only the first ID is started here; the rest are started one by one from
				// updatePlayStatus after each reply.
				currentPlayId = pendingPlayIds.get(0);
				syncTask = null;
				syncTask = new SyncTask(context);
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						context);

			}
			dataCursor.close();
		} catch (Exception ex) {

		}
	}

	public void updatePlayStatus() {
		try {
			String status = "Pending";
			// The checks run in this order, so a reply containing both "Error" and "Played"
			// becomes Not Played, and a reply matching none stays Pending.
			if (lastResponse.contains("Error")) {
				status = "Not Played";
			} else if (lastResponse.contains("Played")) {
				status = "Played";
			} else if (lastResponse.contains("Success")) {
				status = "Played";
			}

			// A reply without a numeric credits value still gets its status written below.
			try {
				// Example: "Success~~Credits=12.5" yields "12.5", and the int cast turns it into
				// "12"; without the marker, index 1 throws and the stored credits are left as they
				// were.
				String credits = lastResponse.split("~~Credits=")[1];
				credits = String.valueOf((int) (Double.parseDouble(credits)));
				if (!credits.isEmpty()) {

					AppState.setCredits(credits);
				}
			} catch (Exception ex) {
			}
			AppState.updateCreditsDisplay();
			ContentValues values = new ContentValues();
			values.put("Status", status);

			try {
				// The same status is written to both tables by PlayId, each in its own try, so a
				// failed update in one still lets the other run.
				NSM_home.controller.database.update("PlayTrack_Log", values,	"PlayId = ?", new String[] { currentPlayId });
			} catch (Exception ex) {
			}

			try {
				NSM_home.controller.database.update("Track_History", values,
						"PlayId = ?", new String[] { currentPlayId });
			} catch (Exception ex) {
			}

		} catch (Exception ex) {
		} finally {
			try {
				// This runs even if the updates failed; doInBackground already removed the
				// finished ID, so index 0 is now the next one.
				if (pendingPlayIds.size() > 0) {
					currentPlayId = pendingPlayIds.get(0);
					syncTask = null;
					syncTask = new SyncTask(context);
					syncTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, context);
				}
			} catch (Exception ex) {

			}
		}
	}

	static String lastResponse = "";

	public class SyncTask extends AsyncTask<Context, Void, Boolean> {
		String lastResult = "";
		Context context;

		public SyncTask(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(Context... args) {
			lastResponse = requestPlayDetails();
			pendingPlayIds.remove(0);

			// An empty reply means the request or parsing failed; onPostExecute then skips
			// updatePlayStatus, the chain stops, and the row stays Pending for the next broadcast.
			if (lastResponse.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			syncTask = null;
			if (result) {
				updatePlayStatus();
			}
		}
	}

	public String requestPlayDetails() {
		String result = "";
		try {
			XmlParser parser = new XmlParser();
			Document doc = null;
			HttpGet httpGet = new HttpGet(AppState.getBaseUrl(context)
					+ "GetPlayIDDetails/" + currentPlayId + "/" + AppState.getCustomerId());
			TimeoutHttpClient httpClient = new TimeoutHttpClient();
			httpGet.setHeader("Accept", "application/xml");
			httpGet.setHeader("Content-type", "application/xml");
			HttpResponse response = httpClient.execute(httpGet);
			String xmlString = EntityUtils.toString(response.getEntity());
			doc = parser.parse(xmlString);
			NodeList stringNodes = doc.getElementsByTagName("string");
			Element element = (Element) stringNodes.item(0);
			// The result is the text of the first <string> element; any network or parse error
			// leaves it as "".
			result = element.getFirstChild().getNodeValue().toString();
		} catch (Exception ex) {

		}

		return result;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		if (syncTask == null)
			loadPendingPlays();
	}
}
