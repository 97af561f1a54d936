/*
 * Screen for moving credits. It shows the user's balance and check-in location, and two buttons
 * move a counter between 0 and the balance. The transfer button maps the counter to an amount and
 * makes a blocking HTTP GET to /updatecredit/<customerId>?p=<remaining credits>, then reads the
 * boolean elements of the XML reply. Because this request runs on the UI thread, onCreate relaxes
 * StrictMode first. onResume registers the screen with AppState and sends users who are not logged
 * in away.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Tranfercredit extends Activity {
	
	TextView myCreditView ;
	TextView locationView;
	TextView creditView;
	Button incButton;
	Button decButton;
	Button transferButton;
	/**
	 * The counter's upper bound, parsed once in onCreate, so it does not follow later changes to
	 * the balance.
	 */
	Integer maxCredit;
	/**
	 * Stays null until an inc or dec button is pressed; the transfer handler treats null as
	 * nothing selected.
	 */
	Integer creditCount;
	Integer creditAmount;
	/**
	 * The balance left after the transfer, sent as the p query parameter.
	 */
	Integer costCredit;
	TextView amountText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tranfercredit);
		AppState.forceOverflowMenuButton(this);
		 TextView Info1 = ( TextView) findViewById(R.id.Info1);
			TextView Info2 = ( TextView) findViewById(R.id.Info2);
			amountText = (TextView) findViewById(R.id.amount);
	    	  LinearLayout amountBox=(LinearLayout) findViewById(R.id.amtbox);
				
				
				amountText.setText(AppState.getCredits());
		
		

		 
	
		
		
	
		// Permits every operation on the main thread, which is what lets the transfer click run
		// its network call synchronously.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		myCreditView = (TextView) findViewById(R.id.mycredit);
		locationView =(TextView) findViewById(R.id.locationView);
		creditView =(TextView) findViewById(R.id.creditview);
		incButton =(Button) findViewById(R.id.inc_credit_button);
		decButton =(Button) findViewById(R.id.dec_credit_button);
		transferButton =(Button) findViewById(R.id.transferbutton);
				
		myCreditView.setText("MyCredits: "+AppState.getCredits());
		locationView.setText("Location: "+AppState.getCheckInName());
		
		// AppState.getCredits() must be an integer string here; any other value makes parseInt
		// throw and onCreate fail.
		maxCredit = Integer.parseInt(AppState.getCredits());
		
		incButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The counter is read back from creditView's text, so that view has to start with
				// an integer. With a balance of 3, the counter stops at 3.
				if(Integer.parseInt(creditView.getText().toString()) < maxCredit){
				creditCount = Integer.parseInt(creditView.getText().toString()) + 1;
				creditView.setText(creditCount.toString());
			}
			}
		});
		
		decButton.setOnClickListener(new View.OnClickListener() {
			
		
				public void onClick(View v) {
					// Stops at 0 so the counter never goes negative.
					if(Integer.parseInt(creditView.getText().toString()) > 0){
					creditCount = Integer.parseInt(creditView.getText().toString()) - 1;
					creditView.setText(creditCount.toString());
				}
				}
			
		});
		
	transferButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A null counter (no button pressed yet) or a counter of 0 falls through
						// to the "Please add credit" toast.
						if(creditCount != null && creditCount != 0){
							// Counts of 5, 10 and 20 map to 10, 20 and 30, and any other count
							// keeps its own value. For example, counter 5 with a balance of 12
							// gives costCredit 7 and creditAmount 22.
							switch (creditCount){
								case 1:
									creditAmount = 1;
									break;
								case 5:
									creditAmount = 10;
									break;
								case 10:
									creditAmount = 20;
									break;
								case 20:
									creditAmount = 30;
									break;
								default:
									creditAmount = creditCount;
								break;
						}

					costCredit = Integer.parseInt(AppState.getCredits()) - creditCount;
					creditAmount = Integer.parseInt(AppState.getCredits()) + creditAmount;
					
					try {
						XmlParser parser = new XmlParser();
						// With the example above, the request ends in
						// /updatecredit/<customerId>?p=7.
						String queryURL = AppState.getBaseUrl(getApplicationContext()).trim()+ "/updatecredit/"+ AppState.getCustomerId().toString().trim()+"?p="+costCredit.toString().trim();
						URI customerURI = new URI(queryURL);
		            	HttpClient httpclient = new TimeoutHttpClient();
		            	HttpGet httpget = new HttpGet(customerURI);
		                httpget.setHeader("Accept","application/xml");
		                httpget.setHeader("Content-type","application/xml");
		                // Blocks the UI thread until a reply arrives or the TimeoutHttpClient
		                // timeouts expire.
		                HttpResponse response = httpclient.execute(httpget);
		                HttpEntity responseEntity = response.getEntity();
		                String responseXML = EntityUtils.toString(responseEntity);
		                Document resultDoc = parser.parse(responseXML);
		                NodeList booleanNodes = resultDoc.getElementsByTagName("boolean");
						
						// Walks the returned boolean elements and stops at the first whose text is
						// not exactly "true".
						for (int i=0;i<booleanNodes.getLength();i++) {
							Element eRow =  (Element)booleanNodes.item(i);
							String bValue = eRow.getFirstChild().getNodeValue().toString();
							if(!bValue.equals("true")) break;
						}
						
					} catch (Exception e) {
						// Any failure, such as a bad URI, a timeout, unparsable XML or an empty
						// boolean element, is shown as the exception's text in a short toast.
						AppState.showShortToast(Tranfercredit.this, e.toString()); 
					}
						}
					else
					{	AppState.showShortToast(Tranfercredit.this, "Please add credit to transfer");}
					
					
					
					
					
				}
		});
	}
	

	
	
	
	//Menu 
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        MenuInflater inflater = new MenuInflater(this);
	        inflater.inflate(R.menu.menu, menu);
	        return super.onCreateOptionsMenu(menu);
	 }
	 @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key when AppState intercepts it as the home key.
		if (AppState.isHomeIntercepted(keyCode))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item){
	        return AppState.handleMenuSelection(item.getItemId(), this);
	 }
	 
	 @Override
	    protected void onResume() {
	    	// AppState.appContext is set before the header refresh so that AppState's helpers act
	    	// on this screen. The login check runs after super.onResume.
	    	AppState.appContext = this;
	    	AppState.refreshHomeHeader(this);
	        super.onResume();
	        AppState.redirectIfNotLoggedIn(this);
	    }	
	 
	 
}
