/*
 * Lists the signed-in customer's favourite jukeboxes from the local Fav_Jukeboxes table and lets
 * the user open or remove one. onCreate binds the list view and calls showJukeboxes, which loads
 * rows into the jukeboxes list and installs the adapter and the row click handler. The adapter
 * reads jukeboxes through the enclosing activity, so it always shows the latest load. Its delete
 * icon removes the row from the database and calls refreshJukeboxes to reload and rebind. A tapped
 * row's fields are copied into static fields of SelectedjukeboxDetails before that activity
 * starts.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFavourites extends Activity {

	Context context;
	ListView jukeboxList;
	public ArrayList<HashMap<String, String>> jukeboxes = null;

	private void loadJukeboxes() {
		try {

			// Each load starts from a new list, so no rows from an earlier load are kept. If the
			// query throws, the list holds only the rows copied before the failure.
			jukeboxes = null;
			jukeboxes = new ArrayList<HashMap<String, String>>();

			SQLiteDatabase database = NSM_home.controller.database;
			Cursor cursor = database.query("Fav_Jukeboxes", null, "UserId = ?",
					new String[] { AppState.getCustomerId() }, null, null, null);

			// moveToFirst is false when the customer has no favourites, which leaves the list
			// empty. Otherwise the loop visits each of the getCount rows once, advancing after
			// each copy.
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					HashMap<String, String> jukebox = new HashMap<String, String>();
					jukebox.put("id", cursor.getString(cursor.getColumnIndex("id")));
					jukebox.put("Name", cursor.getString(cursor.getColumnIndex("Name")));
					jukebox.put("Description", cursor.getString(cursor.getColumnIndex("Description")));
					jukebox.put("Coordinates", cursor.getString(cursor.getColumnIndex("Coordinates")));

					jukeboxes.add(jukebox);

					cursor.moveToNext();
				}
			}
			cursor.close();

		} catch (Exception e) {
		}
	}

	public void showJukeboxes() {
		loadJukeboxes();

		jukeboxList.setAdapter(new JukeboxListAdapter());
		jukeboxList.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> jukebox = jukeboxes.get(position);
				// Only the id is trimmed; the other values pass unchanged. The details travel
				// through static fields, not intent extras, so they must be set before
				// startActivity.
				SelectedjukeboxDetails.jukeboxId = jukebox.get("id").trim();
				SelectedjukeboxDetails.jukeboxName = jukebox.get("Name");
				SelectedjukeboxDetails.jukeboxDescription = jukebox.get("Description");
				SelectedjukeboxDetails.coordinates = jukebox.get("Coordinates");
				Intent jukeboxDetail = new Intent(context, SelectedjukeboxDetails.class);
				context.startActivity(jukeboxDetail);
			}
		});
	}

	public class JukeboxListAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;

		public JukeboxListAdapter() {
			// Uses the activity's context field, which onCreate assigns before showJukeboxes
			// creates the first adapter.
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return jukeboxes.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused as is, but the delete listener is attached again on
			// every bind, so it always captures the position being shown.
			if (view == null) {
				view = inflater.inflate(R.layout.listitem_jukebox_fav, null);

			}
			ImageView imgDeleteFav = (ImageView) view.findViewById(R.id.deleteFromFav);

			imgDeleteFav.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						SQLiteDatabase database = NSM_home.controller.database;
						// Matching both id and UserId limits the delete to this customer's
						// favourite. refreshJukeboxes then rebuilds the list and the adapter.
						database.delete("Fav_Jukeboxes", "id = ? AND UserId = ?", new String[] {
								jukeboxes.get(position).get("id"), AppState.getCustomerId() });

						refreshJukeboxes();
					} catch (Exception e) {

					}

				}

			});

			try {
				TextView jukeName = (TextView) view.findViewById(R.id.txtJukeBoxName);
				TextView jukeLocation = (TextView) view.findViewById(R.id.txtJukeBoxLocation);

				HashMap<String, String> jukebox = jukeboxes.get(position);

				jukeName.setText(jukebox.get("Name"));
				jukeLocation.setText(jukebox.get("Description"));
			} catch (Exception e) {
			}
			return view;
		}

	}

	public void refreshJukeboxes() {
		try {
			loadJukeboxes();
			// Only the adapter is replaced. The click listener set in showJukeboxes stays and
			// reads the reloaded jukeboxes list by position.
			jukeboxList.setAdapter(new JukeboxListAdapter());
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_favourites);
		AppState.forceOverflowMenuButton(this);

		// Must be assigned before showJukeboxes, because the adapter constructor and the click
		// handler both use it.
		context = this;
		jukeboxList = (ListView) findViewById(R.id.listViewMyFavourites);
		AppState.setActionBarTitle(this, "My Favourites", true);
		showJukeboxes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (AppState.isHomeIntercepted(keyCode))
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);
	}

	@Override
	protected void onResume() {
		AppState.appContext = this;
		AppState.refreshHomeHeader(this);
		super.onResume();
		// Runs after super.onResume and the header refresh, so the login check is the last step of
		// every resume.
		AppState.redirectIfNotLoggedIn(this);
	}

}
