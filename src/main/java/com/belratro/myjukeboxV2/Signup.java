/*
 * Registration screen. OnClickRegister checks the form in a fixed order and shows a toast for the
 * first failure; only when every check passes does it show a progress dialog and run RegisterTask
 * on the thread pool. RegisterTask calls registerUser, which sends the trimmed fields to the
 * fnRegisterUser SOAP method and maps the reply to a status number. onRegisterFinished, on the UI
 * thread, dismisses the dialog and then opens EmailVerifyMessage with the email on success or
 * shows an error toast.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class Signup extends Activity {
	
	EditText firstNameEdit;
		
	EditText lastNameEdit;
	
	EditText passwordEdit;
	EditText userNameEdit;
	EditText confirmPasswordEdit;
	EditText emailEdit;
	CheckBox acceptCheckBox;
	
	View bottomBlankArea;
	/**
	 * Shown by OnClickRegister and dismissed in onRegisterFinished or onCancelled.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Kept so a new submit can cancel a task that is still running.
	 */
	RegisterTask registerTask = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_exit, menu);
		return true;
	}
	@Override
  	protected void onResume(){
  		AppState.appContext = this;
  		super.onResume();
  		AppState.redirectIfNotLoggedIn(this);
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (AppState.isHomeIntercepted(keyCode))
			return true;
		else 
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		// Hides the keyboard before the screen is paused, using the first-name field as the view
		// passed to hideKeyboard.
		AppState.hideKeyboard(this, firstNameEdit);
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		
		firstNameEdit = (EditText)findViewById(R.id.reg_firstname);
		lastNameEdit = (EditText)findViewById(R.id.reg_lastname);
		passwordEdit = (EditText)findViewById(R.id.reg_password);
		userNameEdit = (EditText)findViewById(R.id.reg_username);
		confirmPasswordEdit = (EditText)findViewById(R.id.cnf_password);
		emailEdit = (EditText)findViewById(R.id.editText1);
		acceptCheckBox = (CheckBox)findViewById(R.id.checkBoxAccept);
		bottomBlankArea = findViewById(R.id.viewBottomBlankArea);
		AppState.setActionBarTitle(this, "Register", true);

		// The blank area's height is one third of AppState.screenHeight, using integer division; for
		// example 1280 gives 426.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppState.screenHeight/3);
 		bottomBlankArea.setLayoutParams(layoutParams);		
		new KeyboardFocusHelper(this, firstNameEdit, bottomBlankArea);
		
		// permitAll turns off StrictMode checks for this thread, network access on the main thread
		// included, on versions newer than GINGERBREAD.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	          StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	          StrictMode.setThreadPolicy(policy);
	    }  
	}
	
	/**
	 * Returns 1 when the reply is "s", 2 when it is "e" (either case), and 3 for an empty or any
	 * other reply and for any exception, such as a timeout or a SOAP fault.
	 */
	private Integer registerUser()
	{
		try
		{
			// The endpoint is the plain base URL, then webServicePath, then service1.asmx.
			String Base_Domain_Address=AppState.getBaseUrlPlain(getApplicationContext());
			Base_Domain_Address=Base_Domain_Address+AppState.webServicePath;
			String URI_Address=Base_Domain_Address + "service1.asmx";

			String NAMESPACE="http://tempuri.org/";
			String METHOD_NAME="fnRegisterUser";
			// The SOAPAction header value is the namespace followed by the method name.
			String SOAP_ACTION=NAMESPACE+METHOD_NAME;

			SoapObject request=new SoapObject(NAMESPACE,METHOD_NAME);

			// Configure Outgoing Parameter
			PropertyInfo userNameProperty = new PropertyInfo();
			// Parameters are added in the order UserName, pwd, FName, LName, Email, and each value
			// is trimmed.
			userNameProperty.setName("UserName");
			userNameProperty.setValue(userNameEdit.getText().toString().trim());
			userNameProperty.setType(String.class);
			request.addProperty(userNameProperty);

			PropertyInfo passwordProperty = new PropertyInfo();
			passwordProperty.setName("pwd");
			passwordProperty.setValue(passwordEdit.getText().toString().trim());
			passwordProperty.setType(String.class);
			request.addProperty(passwordProperty);

			PropertyInfo firstNameProperty = new  PropertyInfo();
			firstNameProperty.setName("FName");
			firstNameProperty.setValue(firstNameEdit.getText().toString().trim());
			firstNameProperty.setType(String.class);
			request.addProperty(firstNameProperty);

			PropertyInfo lastNameProperty = new  PropertyInfo();
			lastNameProperty.setName("LName");
			lastNameProperty.setValue(lastNameEdit.getText().toString().trim());
			lastNameProperty.setType(String.class);
			request.addProperty(lastNameProperty);
			
			PropertyInfo emailProperty = new  PropertyInfo();
			emailProperty.setName("Email");
			emailProperty.setValue(emailEdit.getText().toString().trim());
			emailProperty.setType(String.class);
			request.addProperty(emailProperty);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// The dotNet flag makes ksoap2 format the envelope for a .NET service such as this
			// .asmx endpoint.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			// 20000 is the transport timeout in milliseconds.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URI_Address,20000);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			Object result = envelope.getResponse();
			
			String remotemsg = result.toString();
			// An empty reply is treated the same as a failure.
			if(remotemsg.isEmpty())
				return 3;
			if(remotemsg.toLowerCase().equalsIgnoreCase("e"))
				return 2;
			else if(remotemsg.toLowerCase().equalsIgnoreCase("s"))
				return 1;
		}catch(Exception ex){
			return 3;
		}
		
		return 3 ;
	}
	
	/**
	 * Holds the Context used for toasts; the Context array passed to execute is not used by
	 * registerUser.
	 */
	public class RegisterTask extends AsyncTask<Context,Void,Integer>
	{
		Context context ;
		public RegisterTask(Context context){
			this.context = context;
		}
		
		@Override
		protected Integer doInBackground(Context... params) {
			return registerInBackground(params);
		}
		
		protected Integer registerInBackground(Context... params) {
			return registerUser();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onRegisterFinished(result);
		}

		/**
		 * Runs in place of onPostExecute after cancel, so no result is handled for a cancelled
		 * task.
		 */
		@Override
		protected void onCancelled() {
			progressDialog.dismiss();
			registerTask = null;
		}
		
		protected void onRegisterFinished(Integer statusNumber)
		{
			
			try{
				if(progressDialog!=null)
					progressDialog.dismiss();
				
				// registerUser never returns null, so unboxing statusNumber here cannot throw.
				if(statusNumber == 1)
				{
					// The trimmed email is handed over through a static field before the
					// verification screen starts.
					EmailVerifyMessage.email =	emailEdit.getText().toString().trim();
					Intent intent = new Intent(Signup.this, EmailVerifyMessage.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();					
				}
				else if(statusNumber == 2)
				{
					AppState.showShortToast(context, "User already exist.");
				}
				else
				{
					AppState.showShortToast(context, "Registration is not sucessful..Check your network connection and try again." );
				}
			}
			catch(Exception ex){
				
			}
		}
	}
	
	/**
	 * The checks run in a fixed order and only the first failure is reported, so fixing one field
	 * can reveal the next message.
	 */
	public void OnClickRegister(View view)
	{
		
		// find matches anywhere in the raw, untrimmed user name, so "dj#1" is rejected for its
		// single '#'.
		Pattern specialChars =Pattern.compile ("[$&:;=#|/]");
		Matcher matcher = specialChars.matcher(userNameEdit.getText().toString());
		boolean found = matcher.find();
		if(found){
			AppState.showShortToast(this, "Please remove special characters from UserName.");
		}
		else {
			Pattern emailValidator = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher emailMatcher = emailValidator.matcher(emailEdit.getText().toString());
			boolean validEmail = emailMatcher.matches();
			if(!validEmail)
			{
				AppState.showShortToast(this, "Invalid Email");	
			}
			else if(passwordEdit.getText().toString().trim().length() < 6)
			{
				// Length is counted after trimming, so "abc12 " counts 5 characters and is
				// rejected.
				AppState.showShortToast(this, "Password too short");
			}
			else if(!passwordEdit.getText().toString().trim().equals(confirmPasswordEdit.getText().toString().trim()))
			{
				AppState.showShortToast(this, "Password Does Not Match");
			}
			else if(firstNameEdit.getText().toString().trim().isEmpty())
			{
				AppState.showShortToast(this, "Enter First Name");
			}
			else if(lastNameEdit.getText().toString().trim().isEmpty())
			{
				AppState.showShortToast(this, "Enter Last Name");
			}
			else if(userNameEdit.getText().toString().trim().isEmpty())
			{
				AppState.showShortToast(this, "Enter UserName");
			}
			else if(!acceptCheckBox.isChecked())
			{
				AppState.showShortToast(this, "Please accept Melodia Privacy Policy.");
			}
			else
			{
				// The dialog is shown on the UI thread before the task starts and is dismissed
				// when the task finishes or is cancelled.
				progressDialog = ProgressDialog.show(view.getContext(), "Registering User", "Please Wait");
				// A running task is cancelled first, so only the latest submit reaches
				// onRegisterFinished.
				if(registerTask!=null) {
					registerTask.cancel(true);
					registerTask = null;
					registerTask =new RegisterTask(this);
					registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{this});
				}
				else {
					registerTask =new RegisterTask(this);
					registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Context[]{this});
				}
			}
		}
		
	}
	
	public void onPrivacyPolicyClick(View view)
	{
		startActivity(new Intent(Signup.this, Privacy_policy.class));
	}
	
	public void OnClickCancel(View view)
	{
		Signup.this.finish();
	}
	
	/**
	 * Returns true for every item, including those matched by neither branch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			Signup.this.finish();
		else if (item.getItemId() == R.id.Exit) {	  							
			Intent intent = new Intent(Signup.this,NSM_home.class);
			// The extra "exit" with value "0" is set for NSM_home, which opens in a fresh task.
			intent.putExtra("exit", "0");					
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// setFlags replaces the CLEAR_TOP added above, leaving NEW_TASK and CLEAR_TASK.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			Signup.this.startActivity(intent);
			Signup.this.finish();
	    }
		return true;
	}	
}
