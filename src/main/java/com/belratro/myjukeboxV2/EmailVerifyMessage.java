package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells the user that the account's email address must be verified before signing in. email is
 * set by the screen that opens it.
 */
public class EmailVerifyMessage extends Activity {

	public static String email = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email_verify_message);
		AppState.setActionBarTitle(this, "Verify Email", false);
		((TextView) findViewById(R.id.txtVerifyMessage)).setText("A verification link has been sent for "
				+ email + ". Please verify your email address, then log in.");
	}
}
