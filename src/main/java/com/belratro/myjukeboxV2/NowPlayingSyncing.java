/*
 * Broadcast receiver that, while the user is checked in, fetches the title of the track now
 * playing at the checked-in location and stores it in the shared AppState. NSM_home schedules it
 * about every 20 s. Each delivery starts one background task, whose completion clears the guard
 * and refreshes the now-playing bar on the main thread.
 */
package com.belratro.myjukeboxV2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;

public class NowPlayingSyncing extends BroadcastReceiver {

    Context context;
    NowPlayingSyncing self = this;
    ArrayList<String> paymentIds = new ArrayList<String>();
    ArrayList<String> payKeys = new ArrayList<String>();
    ArrayList<String> paypalStatuses = new ArrayList<String>();

    NowPlayingTask syncTask = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skips the request when no check-in name is set, so nothing is fetched before check-in.
        if(!AppState.checkInName.isEmpty()){
            this.context = context;

            // Skips a new start while this instance's previous task is still pending.
            if(syncTask == null){
                startSync();
            }
        }
    }

    public void startSync(){
        try{
            syncTask = null;
            syncTask = new NowPlayingTask(context);
            syncTask.executeOnExecutor(NowPlayingTask.THREAD_POOL_EXECUTOR, context);
        }catch (Exception e){

        }
    }

    public class NowPlayingTask extends AsyncTask<Context, Void, Void> {
        String label = "";
        Context context;

        public NowPlayingTask(Context context){
            this.context =context;
        }

        @Override
        protected Void doInBackground(Context... ctx) {
            // Written from the worker thread; the bar is refreshed only in onPostExecute, after
            // this assignment.
            AppState.nowPlayingTrack  = fetchNowPlayingTrack();
            Log.wtf("NSM", "NowPlaying: " + AppState.nowPlayingTrack);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared before the refresh so the guard in onReceive allows the next sync.
            syncTask = null;
            AppState.updateNowPlayingBar();
        }
    }

    /**
     * Commas are stripped from the trimmed location and spaces sent as %20 for the URL path, e.g.
     * " Main St, 5 " becomes "Main%20St%205". Any failure returns "", which replaces the previous title.
     */
    public String fetchNowPlayingTrack(){
        try {
            String url = AppState.getBaseUrl(context)
                    + "GetNowplayingTrack/"
                    + AppState.loggedInUserId + "/"
                    + AppState.getCheckedInLocation().trim().replace(",", "").replace(" ", "%20") + "/";

            XmlParser xmlParser = new XmlParser();
            HttpGet getMethod = new HttpGet(url);
            TimeoutHttpClient httpClient = new TimeoutHttpClient();

            getMethod.setHeader("Accept", "application/xml");
            getMethod.setHeader("Content-type", "application/xml");
            HttpResponse getResponse = httpClient.execute(getMethod);
            String XML = EntityUtils.toString(getResponse.getEntity());

            Document doc = xmlParser.parse(XML);
            // Takes the text of the first child of the first NewDataSet element, then unescapes
            // its HTML entities.
            String trackTitle = doc.getElementsByTagName("NewDataSet").item(0).getChildNodes().item(0).getNodeValue();
            return AppState.unescapeHtml(trackTitle);
        } catch (Exception ex) {
            Log.wtf("NSM", "NowPlaying: " + ex.toString());
            return "";
        }
    }
}
