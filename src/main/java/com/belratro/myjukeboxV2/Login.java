/*
 * Signs a user in against a SOAP web service; on success it stores the customer id and credits in
 * AppState and opens the map screen. The login button checks that both fields are non-blank, shows
 * a progress dialog and runs LoginTask. LoginTask calls checkValidUser in the background and reads
 * its reply in onPostExecute. Remembered credentials are read from the SavedUser preferences in
 * onCreate and written back after a successful login. The screen also handles a double back press
 * to exit and a hidden action bar tap sequence that opens SecretActivity.
 */
package com.belratro.myjukeboxV2;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Login extends Activity {
	CheckBox rememberCheckBox = null;
	EditText userIdField = null;
	EditText passwordField = null;
	ImageView loginButton = null;
	SharedPreferences prefs;
	LoginTask loginTask;
	/**
	 * Sliding window of the most recent home and version taps, never longer than secretCode.
	 */
	private List<Boolean> secretHistory = new ArrayList<Boolean>();
	/**
	 * true stands for a tap on the home icon and false for the version item, so the sequence is
	 * home, version, home, version, home, version.
	 */
	private Boolean[] secretCode = { true, false, true, false, true, false };
	int backPressCount = 0;
	private Handler handler = new Handler();
	/**
	 * Posted 500 ms after the first back press; if it runs before a second press, the count
	 * returns to 0 and the next press only warns again.
	 */
	private final Runnable resetBackPress = new Runnable() {
		public void run() {
			backPressCount = 0;

		}
	};

	public ProgressDialog progressDialog = null;

	@SuppressLint("ShowToast")
	public void OnButtonClick(View v) {
		try {
			Context context = getApplicationContext();
			switch (v.getId()) {
			case R.id.loginButton:
				// Both fields must be non-blank after trimming, but the task receives the text
				// exactly as typed.
				if (userIdField.getText().toString().trim().length() > 0) {
					if (passwordField.getText().toString().trim().length() > 0) {
						try {
							progressDialog = ProgressDialog.show(Login.this,
									"Signing In", "Please Wait");
							loginTask = null;
							
							loginTask = new LoginTask(Login.this,
									userIdField.getText().toString(),
									passwordField.getText().toString());
							loginTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									Login.this);
						} catch (Exception e) {
						}
					} else {
						AppState.showShortToast(context, "Enter Password");
					}
				} else {
					AppState.showShortToast(context, "Enter Username or Email");
				}
				break;
			case R.id.ForgotPswrd:
				Intent goToForgotPassword = new Intent(Login.this, ForgotPassword.class);
				startActivity(goToForgotPassword);
				break;
			case R.id.Signup:
				Intent goToSignup = new Intent(Login.this, Signup.class);
				startActivity(goToSignup);
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns the raw reply text, or an empty string if the call throws, since response keeps its
	 * "" default; LoginTask treats empty as a connection failure.
	 */
	public String checkValidUser(String username, String password) {
		String result = "";
		String URL = AppState.getBaseUrlPlain(getApplicationContext())
				+ AppState.webServicePath + "service1.asmx";

		final String SOAP_ACTION = "http://tempuri.org/fnCheckValidUser";
		final String METHOD_NAME = "fnCheckValidUser";
		final String NAMESPACE = "http://tempuri.org/";

		SoapObject request = new SoapObject(NAMESPACE,
				METHOD_NAME);

		PropertyInfo userNameProperty = new PropertyInfo();

		userNameProperty.setName("UserName");
		userNameProperty.setValue(username);
		userNameProperty.setType(String.class);
		request.addProperty(userNameProperty);


		PropertyInfo passwordProperty = new PropertyInfo();

		passwordProperty.setName("pwd");
		passwordProperty.setValue(password);
		passwordProperty.setType(String.class);
		request.addProperty(passwordProperty);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);

		HttpTransportSE httpTransport = new HttpTransportSE(URL,
				AppState.connectTimeout);

		Object response = "";
		try {
			httpTransport.call(SOAP_ACTION,envelope);
			response = envelope.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(AppState.logTag, URL);
		}
		result = response.toString();
		return result;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		rememberCheckBox = (CheckBox) findViewById(R.id.chkBoxRemember);
		userIdField = (EditText) findViewById(R.id.editText1);
		passwordField = (EditText) findViewById(R.id.editText2);
		loginButton = (ImageView) findViewById(R.id.loginButton);
		
		prefs = getApplicationContext().getSharedPreferences("SavedUser", Context.MODE_PRIVATE);
		String UserName = prefs.getString("UserId", "");
		String Password = prefs.getString("Password", "");
		
		// Configure the action bar
		ActionBar actionbar = getActionBar();		
		actionbar.setDisplayHomeAsUpEnabled(false);
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayUseLogoEnabled(true);

		actionbar.setHomeButtonEnabled(true);

		// Allow network access on the UI thread
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);

		}
		// The later username check overrides this one, so the checkbox ends checked when a
		// password was saved, unchecked when only a username was saved, and checked when nothing
		// was saved.
		if(!Password.isEmpty())
		{
			passwordField.setText(Password);
			rememberCheckBox.setChecked(true);
		}
		else rememberCheckBox.setChecked(false);
			
		
		
		if(!UserName.isEmpty()){
			userIdField.setText(UserName);
			}
		else  rememberCheckBox.setChecked(true);

		TextView txtPrivacyPolicy = (TextView) findViewById(R.id.readprivacypolicy);
		txtPrivacyPolicy.setPaintFlags(txtPrivacyPolicy.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_login, menu);
		try {
			// The version item's title shows the installed package's versionName; if the lookup
			// fails, the title keeps its menu resource text.
			MenuItem actionVersion = menu.findItem(R.id.version);

			PackageInfo pInfo;
			pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			String versionName = pInfo.versionName;
			actionVersion.setTitle("version: " + versionName);
		} catch (Exception e) {
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// getRepeatCount() == 0 ignores auto-repeats from a held key, so only distinct presses
		// count.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// A second press within 500 ms clears the checked-in location, starts the home screen
			// with exit "true", then ends the process with System.exit(0).
			if (backPressCount >= 1) {
				Login.this.finish();
				AppState.setCheckedInLocation(null);
				Intent goToHome = new Intent(Login.this, NSM_home.class);
				goToHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				goToHome.putExtra("exit", "true");
				startActivity(goToHome);
				System.exit(0);
			} else {
				handler.postDelayed(resetBackPress, 500); // resets backPressCount to 0 after 500 milliseconds
					backPressCount++;
				AppState.showShortToast(Login.this, "Click Twice to Close.");
			}
			return true; // block event
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home icon and the version item feed the tap sequence; every other item is consumed
		// with no action.
		case android.R.id.home:
			showSecretView(true);
			break;
		case R.id.version: {
			showSecretView(false);
			break;
		}
		}
		return true;
	}

	@Override
	protected void onPause() {
		AppState.hideKeyboard(Login.this,passwordField);
		super.onPause();
	}

	public void onPrivacyPolicyClick(View v) {
		Intent goToPrivacyPolicy = new Intent(Login.this, Privacy_policy.class);
		startActivity(goToPrivacyPolicy);
	}

	@Override
	protected void onResume() {
		AppState.appContext = this;
		// Rebuilt on every resume so the shared list holds just this screen's two fields before
		// KeyboardFocusHelper receives it.
		AppState.editTexts = null;
		AppState.editTexts=new ArrayList<EditText>();
		AppState.editTexts.add(userIdField);
		AppState.editTexts.add(passwordField);
		new KeyboardFocusHelper(Login.this,AppState.editTexts);
		super.onResume();
		AppState.redirectIfNotLoggedIn(Login.this);
		
		
	
	}

	public void showSecretView(boolean isHome) {

		secretHistory.add(isHome);
		// Dropping the oldest entry keeps at most six taps, so extra taps before the correct six
		// still match. Arrays.equals compares element by element with equals, so the Object array
		// from toArray can match the Boolean array. A match clears the history so the next
		// sequence starts fresh.
		if (secretHistory.size() > secretCode.length) {
			secretHistory.remove(0);
		}
		// Compare secretHistory with secretCode
		if (Arrays.equals(secretHistory.toArray(), secretCode)) {
			// Code matches, show secret view/activity
			secretHistory.clear();
			Intent goToSecretActivity = new Intent(Login.this,
					SecretActivity.class);
			startActivity(goToSecretActivity);
		}
	}
	

	/**
	 * Holds its own copy of the credentials so the background call does not read the fields.
	 */
	public class LoginTask extends AsyncTask<Context, Void, String> {
		Context context;
		boolean verifyFlag=false,pendingFlag=false;
		String username="",password="";
		public LoginTask(Context context,String username,String password) {
			this.context = context;
			this.username=username;
			this.password=password;
		}
		
		protected String doInBackground(Context... params) {
			String result="";
			try
			{
				result=checkValidUser(username,password);
			}catch(Exception ex)
			{
				
			}
			
			return result;
		}

		protected void onPostExecute(String result) {
			try
			{
				progressDialog.dismiss();
				
				// An empty reply means the call failed, "e" means bad credentials, and "n" means
				// an unverified email, which opens EmailVerifyMessage with the trimmed username;
				// anything else is parsed as id~~credits.
				if(result.isEmpty())
				{
					AppState.showShortToast(context, "Unable to connect to Server");
				}
				else {
					
					if(result.toLowerCase().equalsIgnoreCase("e"))
					{
						AppState.showShortToast(context, "Invalid Username or Password");
					}
					else if (result.toLowerCase().equalsIgnoreCase("n")) {
						EmailVerifyMessage.email=userIdField.getText().toString().trim();
						Intent goToEmailVerify = new Intent(Login.this,EmailVerifyMessage.class);
						context.startActivity(goToEmailVerify);
					}
					else {

						String[] parts = result.split("~~");
						AppState.userName = userIdField.getText().toString()
								.trim();
						AppState.setCustomerId(parts[0]);

						// Credits arrive as a decimal and are truncated, so "5001~~12.75" stores
						// customer id "5001" and credits "12".
						double dcred = Double.parseDouble(parts[1]);
						String credits = String.valueOf((int) dcred);
						if (!credits.isEmpty()) {
							
							AppState.setCredits(credits);
							Intent goToMap = new Intent(Login.this,
									MapViewV2.class);
							goToMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(goToMap);
							((Activity) context).finish();
						
							// With remember checked, both username and password are saved;
							// otherwise the username is saved with an empty password, which leaves
							// the checkbox unchecked on the next onCreate.
							if (rememberCheckBox.isChecked()) {

								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("UserId", userIdField.getText()
										.toString());
								editor.putString("Password", passwordField
										.getText().toString());
								editor.commit();

							}
							else {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("UserId", userIdField.getText()
										.toString());
								editor.putString("Password", "");
								editor.commit();
							}
							
							
						} 
						else {
							AppState.showShortToast(context,
									"Unable to connect to Server");
						}
					}
					super.onPostExecute(result);
				}
				
			}catch(Exception ex)
			{
			}
			}
	}

	}
