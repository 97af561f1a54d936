/*
 * Reads the signed-in customer's rows from the local PayPal_Log table with one query, turns each
 * row into a two-line list entry and shows the entries in a ListView through a SimpleAdapter. The
 * options menu is passed to AppState's shared handler.
 */
package com.belratro.myjukeboxV2;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

/**
 * Lists the signed-in customer's credit purchases from PayPal_Log, newest first.
 */
public class CreditHistory extends Activity {

	ArrayList<HashMap<String, String>> payments = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit_history);
		AppState.setActionBarTitle(this, "Credit History", true);
		// Binding the customer id as a parameter means an empty id simply matches no rows.
		// Datetime is a TEXT column, so rows are ordered by string comparison.
		Cursor cursor = NSM_home.controller.database.rawQuery(
				"Select Datetime, AmountRequsted, CreditRequested, TransactionStatus from PayPal_Log where Userid = ? order by Datetime DESC",
				new String[] { AppState.getCustomerId() });
		while (cursor.moveToNext()) {
			HashMap<String, String> payment = new HashMap<String, String>();
			// A row without a transaction status yet is shown as "Pending".
			String status = cursor.getString(3) == null ? "Pending" : cursor.getString(3);
			// Columns are read by position from the select list, giving for example "5 credits for
			// $4.99 - Pending".
			payment.put("line1", cursor.getString(2) + " credits for " + AppState.getCurrencySymbol() + cursor.getString(1) + " - " + status);
			payment.put("line2", cursor.getString(0));
			payments.add(payment);
		}
		// All rows have already been copied into payments, so the cursor can be closed before the
		// adapter is built.
		cursor.close();
		((ListView) findViewById(R.id.list)).setAdapter(new SimpleAdapter(this, payments,
				android.R.layout.simple_list_item_2, new String[] { "line1", "line2" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), this);
	}
}
