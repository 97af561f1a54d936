/*
 * Shows a server-hosted help page in a WebView behind a blocking progress dialog. onCreate builds
 * the page address once from the configured server host. Each onResume then shows the dialog,
 * configures the WebView and its client, and starts the load. The client's callbacks close the
 * dialog when the page finishes; on a load error they also show a toast and finish the activity.
 * Both callbacks read the progressDialog and context fields, which onResume sets before the load
 * begins.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FAQ extends Activity {
	public ProgressDialog progressDialog = null;
	 WebView webView;
	 String faqUrl;
	 Context context;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.faq);
		// The application context is only available once the activity is attached
		faqUrl = AppState.getServerHost(getApplicationContext()) + "/NsmMobileWs/faq.html";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return AppState.handleMenuSelection(item.getItemId(), FAQ.this);
	}


		
		@Override
		protected void onResume() {
			super.onResume();
			// Stored so the anonymous client below can cast it back to an Activity and finish it
			// on a load error.
			context=this;
			// Shown on every resume, so returning to this screen reloads the page behind a fresh
			// dialog.
			progressDialog = ProgressDialog.show(FAQ.this, "Loading", "Please Wait");
			
			
		AppState.forceOverflowMenuButton(FAQ.this);
		AppState.setActionBarTitle(FAQ.this, "FAQ", true);
			

	        webView =  (WebView) findViewById(R.id.webViewFAQ);
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.setWebViewClient(new WebViewClient(){
	        	
	        	 // Exceptions from dismiss are swallowed so a dialog that is already gone cannot
	        	 // crash the callback.
	        	 public void onPageFinished(WebView view, String url) {
	        		 try
	        		 {
	        			if(progressDialog!=null)
							progressDialog.dismiss();
	        		 }catch(Exception ex)
	        		 {}
	        		
	        		    super.onPageFinished(view, url);
	        	     }
	        	 
	                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

	                	try
	        		 {
	        			if(progressDialog!=null)
							progressDialog.dismiss();
						AppState.showShortToast(context, "Unable to load FAQ. Please check your internet connectivity.");
	        			
	        			((Activity)context).finish();
	        			 
	        		 }catch(Exception ex)
	        		 {}
	        		
	        		    super.onReceivedError(view, errorCode, description, failingUrl);
	        	    
	                }
	        });
	        // The client is set before loading so both callbacks fire for this request.
	        webView.loadUrl(faqUrl);
	      
	        // Below API 17 every public method of a bridge object, getClass() included, is open
	        // to the page's script, so the bridge is added only from API 17 on.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	        	webView.addJavascriptInterface(new ContextHolder(FAQ.this), "AndroidFunction");
	    
		
		}
}
