/*
 * Sends a username to a SOAP web service that emails the account's password, then reports the
 * outcome in a toast. Tapping the button shows a progress dialog and runs ResetPasswordTask. Its
 * background step calls requestPasswordReset, and its onPostExecute closes the dialog and maps the
 * single-letter reply to a message. The menu either finishes this screen or returns to the home
 * screen.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ForgotPassword extends Activity {
	EditText usernameField;
	public ProgressDialog progressDialog = null;
	ResetPasswordTask resetTask = null;
	
	/**
	 * Asks the server to send the password to the user's registered email address.
	 */
	public String requestPasswordReset() {

		

		String result = "f";//if exception
		try {
			
			
			String SOAP_ACTION="http://tempuri.org/fnforgotpassword";
			String METHOD_NAME="fnforgotpassword";
			// The endpoint is the plain base URL plus the shared web service path and
			// service1.asmx; the call uses SOAP 1.1 with dotNet encoding and a 15000 ms timeout.
			String URL = AppState.getBaseUrlPlain(getApplicationContext())
					+ AppState.webServicePath + "service1.asmx";
			String NAMESPACE="http://tempuri.org/";
			SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
			PropertyInfo usernameProperty=new PropertyInfo();
			
			
			usernameProperty.setName("username");
			// The username is trimmed, so "  user1 " is sent as "user1".
			usernameProperty.setValue(usernameField.getText().toString().trim());
			usernameProperty.setType(String.class);
			request.addProperty(usernameProperty);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			HttpTransportSE httpTransport = new HttpTransportSE(URL,15000);
			
			Object response="f";// stays "f" if the call fails
			try {
				httpTransport.call(SOAP_ACTION, envelope);
				response = envelope.getResponse();
			}
			catch (Exception e) {
			}
			// If the call failed, response still holds the "f" default, so the caller shows the
			// send-failure message.
			result = response.toString();
		} catch (Exception e) {
		}
		return result;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		usernameField = (EditText) findViewById(R.id.editText1);
		AppState.setActionBarTitle(ForgotPassword.this, "Forgot Password", true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_exit, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (AppState.isHomeIntercepted(keyCode))
			return true;

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if(item.getItemId()==android.R.id.home)
		{
			finish();
		}
		else if (item.getItemId() == R.id.Exit) {
			Intent goToHome = new Intent(ForgotPassword.this, NSM_home.class);
			// The "exit" extra and the clear-task flags hand control to the home screen with this
			// task emptied; setFlags replaces the CLEAR_TOP added just before.
			goToHome.putExtra("exit", "0");
			goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			goToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(goToHome);
			finish();
		}
		return true;

	}
	@Override
	protected void onPause() {
		// Hides the soft keyboard before the screen leaves the foreground.
		AppState.hideKeyboard(ForgotPassword.this,usernameField);
		super.onPause();
	}

	@Override
	protected void onResume() {
		AppState.appContext = this;
		new KeyboardFocusHelper(ForgotPassword.this,usernameField);
		super.onResume();
		AppState.redirectIfNotLoggedIn(ForgotPassword.this);


	}

	public void onclickForgotPasword(View v) {
		progressDialog = ProgressDialog.show(ForgotPassword.this, "Loading",
				"Please Wait");
		
		resetTask = null;
		resetTask = new ResetPasswordTask(ForgotPassword.this);

		resetTask
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ForgotPassword.this);
		
	}
	public class ResetPasswordTask extends
	AsyncTask<Context, Void, String> {
Context context;
public ResetPasswordTask(Context context) {
	this.context = context;
}

protected String doInBackground(Context... params) {
	return requestPasswordReset();
}

protected void onPostExecute(String result) {
	try
	{
		progressDialog.dismiss();
		
		// Reply codes: "t" means sent, "f" means the send failed or the call did not complete, and
		// "n" means the username was not found; any other reply closes the dialog with no toast.
		// An exception anywhere in this block, such as from dismiss, falls to the catch below,
		// which shows the sent-style message.
		if (result.toString().toLowerCase().equalsIgnoreCase("t")) {
			AppState.showShortToast(context,
					"Password sent to your registered email address.");
		}
		else if (result.toString().toLowerCase().equalsIgnoreCase("f")) {
			AppState.showShortToast(context,
					"Unable to send email. Please try again.");
		}
		else if(result.toString().toLowerCase().equalsIgnoreCase("n"))
		{
			AppState.showShortToast(context,
					"Username is incorrect.");
		}
		
	}catch(Exception ex)
	{
		AppState.showShortToast(context,
				"Email sent to your registered email address.");
	}

	super.onPostExecute(result);
}

};
}
