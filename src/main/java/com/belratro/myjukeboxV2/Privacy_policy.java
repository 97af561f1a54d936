/*
 * Shows the privacy policy page in a WebView, with a progress dialog while it loads. All set-up
 * runs in onResume, so each return to the activity shows the dialog, builds a new client and loads
 * the page again. The client closes the dialog when the page finishes; on a load error it also
 * shows a toast and finishes the activity. The menu's Up item finishes the activity, and Exit
 * restarts NSM_home in a fresh task with an "exit" extra.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Privacy_policy extends Activity {
	WebView webView;
	public ProgressDialog loadingDialog = null;
	Context activity;
	
	String policyUrl = "https://www.policyhost.example/MobileService/PrivacyPolicy.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_policy);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_exit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aMenuItem) {
		if (aMenuItem.getItemId() == android.R.id.home) {

			finish();
			return true;
		} else if (aMenuItem.getItemId() == R.id.Exit)

		{
			Intent intent = new Intent(Privacy_policy.this, NSM_home.class);
			intent.putExtra("exit", "0");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// setFlags replaces the flag added just above, so only NEW_TASK and CLEAR_TASK remain;
			// these distinct bits add like OR and clear the existing task before NSM_home starts.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
			return true;
		}

		// Any other item is reported as handled as well.
		return true;
	}

	@Override
	protected void onResume() {

		super.onResume();

		activity = this;
		loadingDialog = ProgressDialog.show(this, "Loading", "Please Wait");
		AppState.forceOverflowMenuButton(this);

		AppState.setActionBarTitle(this, "Privacy Policy", true);

		webView = (WebView) findViewById(R.id.webViewFAQ);

		WebSettings webSettings = webView.getSettings();

		// JavaScript is enabled for the loaded page, which can also reach the AndroidFunction
		// bridge added below.
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
				} catch (Exception ex) {
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				try {
					if (loadingDialog != null) {
						loadingDialog.dismiss();

					}
					// activity holds this Activity, set at the start of onResume, so the cast to
					// Activity holds when finishing.
					AppState.showShortToast(activity,
							"Unable to load FAQ. Please check your internet connectivity.");
					((Activity) activity).finish();
				} catch (Exception ex) {
				}

				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		// The load starts before the bridge is added; on API levels below 17 the page gets no
		// bridge at all.
		webView.loadUrl(policyUrl);
		// Below API 17 every public method of a bridge object, getClass() included, is open to
		// the page's script, so the bridge is added only from API 17 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			webView.addJavascriptInterface(new ContextHolder(this),
					"AndroidFunction");
	}

}
