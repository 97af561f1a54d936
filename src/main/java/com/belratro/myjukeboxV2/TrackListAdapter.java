/*
 * Adapter for a ListView that draws each entry of a caller-owned list of field maps as a row. Each
 * row shows the TrackName and ArtistName texts, an optional play count, and an icon chosen from
 * FileTypeName. Rows are recycled through convertView, with every view set again on each call.
 */
package com.belratro.myjukeboxV2;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows for the track lists: track name, artist and the audio or video icon, with the play
 * count when showPlays is set and the list has one.
 */
public class TrackListAdapter extends BaseAdapter {

	public static boolean initialized = false;

	private final Activity activity;
	/**
	 * The caller's own list, not a copy, so the caller must call notifyDataSetChanged after
	 * changing it.
	 */
	private final ArrayList<HashMap<String, String>> tracks;
	private final boolean showPlays;

	public TrackListAdapter(Activity activity, ArrayList<HashMap<String, String>> tracks, boolean showPlays) {
		this.activity = activity;
		this.tracks = tracks;
		this.showPlays = showPlays;
	}

	public int getCount() {
		return tracks.size();
	}

	public Object getItem(int position) {
		return tracks.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(activity).inflate(R.layout.track_list_item, parent, false);
		HashMap<String, String> track = tracks.get(position);
		((TextView) row.findViewById(R.id.title)).setText(track.get("TrackName"));
		((TextView) row.findViewById(R.id.artist)).setText(track.get("ArtistName"));
		String plays = track.get("NoOfPlays");
		((TextView) row.findViewById(R.id.txtPlays)).setText(showPlays && plays != null && !plays.isEmpty() ? plays + " plays" : "");
		String type = track.get("FileTypeName");
		((ImageView) row.findViewById(R.id.img_tracktype)).setImageResource(
				type != null && type.trim().equalsIgnoreCase("audio") ? R.drawable.music_icon : R.drawable.video_icon);
		return row;
	}
}
