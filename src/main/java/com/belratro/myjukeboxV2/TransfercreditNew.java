/*
 * Sells credit packages through PayPal. onCreate starts PayPalService and lists two packages, 5
 * credits for 2.00 and 13 for 5.00. A click stores the choice and runs GeneratePaymentTask, which
 * gets a payment id from a SOAP service, inserts a pending PayPal_Log row and opens
 * PaymentActivity. onActivityResult records PayPal's outcome in that row. After a success,
 * PaymentDetailsTask fetches the server's transaction, parseTransaction updates the balance, and
 * showPaymentResult writes the row and toasts. Each step passes its state through static fields
 * (paymentId, payId, paymentStatus, creditsUsed, progressDialog, appContext), so only one payment
 * can be in flight at a time.
 */
package com.belratro.myjukeboxV2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TransfercreditNew extends Activity  implements View.OnClickListener{

	/**
	 * Cleared on each package click and set in onActivityResult to one of the STATUS constants.
	 * The tasks and the static helpers read it to choose messages and log values.
	 */
	public static String paymentStatus = "";
    public static String STATUS_SUCCESS = "Success";
    public static String STATUS_FAILED = "Failed";
    public static String STATUS_CANCELLED = "Cancelled";
		
	/**
	 * Built once when the class loads: live environment, client id read from AppState.getApiKey()
	 * at that moment, and card payments turned off. onCreate hands it to PayPalService.
	 */
	private static PayPalConfiguration paypalConfig = new PayPalConfiguration()
	.environment("live")
	.clientId(AppState.getApiKey())
	.acceptCreditCards(false);
	/**
	 * Credits in the chosen package. It is sent as CreditUsed, logged as CreditRequested and shown
	 * in the PayPal description.
	 */
	static int creditsUsed = 0;
	/**
	 * The latest created instance. parseTransaction casts it to TransfercreditNew to build the
	 * inner TransactionRecord, and onActivityResult passes it to PaymentDetailsTask.
	 */
	static Context appContext;
	/**
	 * Whole-unit part of the chosen price; for example, "5.00" gives 5.
	 */
	public static int amountValue = 0; 
	public static ProgressDialog progressDialog = null;
	/**
	 * PayPal's payment id, taken from the confirmation's response.id; it is "" after a
	 * cancellation or failure.
	 */
	public static String payId = "";
	ListView listView;
	/**
	 * Server-issued id from fnGeneratePaymentID_New. It keys the PayPal_Log row and is sent as the
	 * PayPal payment's custom field.
	 */
	public static String paymentId = "";
	String selectedCredits = "";
	 ArrayList<String> no = new ArrayList<String>();
	 int position = 0;
	 /**
	  * Parallel arrays: row i sells items[i] credits for price[i].
	  */
	 String[] items = {"5","13"};
	 String[] price = {"2.00","5.00"};
	 int[] image = {R.drawable.flat};
	 
	 static TransfercreditNew.PaymentDetailsTask pendingPaymentTask;
	 GeneratePaymentTask paymentTask = null;
  
	 /**
	  * A non-static inner class, so an instance needs an enclosing TransfercreditNew. Its fields
	  * hold the columns of the server's Table element.
	  */
	 public class TransactionRecord {
	        private String transactionId;
	        private String amountRequested;
	        private String paypalAmount;
	        private String paymentDatetime;
	        private String status;
	        private String remark;
	        private String paypalXml;
	 
	        public TransactionRecord(String id, String amtReq, String paypalAmt, String paymentDate,
	                String status, String remark, String paypalXml) {
	            transactionId = id;
	            amountRequested = amtReq;
	            paypalAmount = paypalAmt;
	            paymentDatetime = paymentDate;
	            this.status = status;
	            this.remark = remark;
	            this.paypalXml = paypalXml;
	        }
	    }
	
	/**
	 * Reads only the first Table element of the SOAP reply. Any exception, including a failed cast
	 * of appContext, returns null, which PaymentDetailsTask treats as details not yet available.
	 */
	static TransactionRecord parseTransaction(String response) {
		TransactionRecord record = null;
        try{
                XmlParser parser = new XmlParser();
                Document prmDoc = parser.parse(response);
                NodeList tableNodes = prmDoc.getElementsByTagName("Table");
                Element transElement = (Element) tableNodes.item(0);
                
                String id = parser.getValue(transElement, "TransactionId");
                String amtReq = parser.getValue(transElement, "AmountRequsted");
                String paypalAmt = parser.getValue(transElement, "PaypalAmount");
                String paymentDate = parser.getValue(transElement, "PaymentDatetime");
                String status = parser.getValue(transElement, "Status");
                String remark = parser.getValue(transElement, "Remark");
                String paypalXml = parser.getValue(transElement, "PaypalXml");
                
                try {
                	// BalanceCredits may be decimal text and is cut to an int, so "17.0" becomes
                	// "17". If parsing fails, the stored balance stays unchanged.
                	String balanceCredits = String.valueOf((int)Double.parseDouble(parser.getValue(transElement, "BalanceCredits")));
                	if(! balanceCredits.isEmpty())
                		AppState.setCredits(balanceCredits);
                }catch(Exception ex){
                }
                
                record = ((TransfercreditNew) appContext).new TransactionRecord(id, amtReq, paypalAmt, 
                		paymentDate, status, remark, paypalXml);
                
        }catch(Exception ex){
               ex.toString();
        }
        
        return record;
	}

	/**
	 * Writes the server's transaction into the PayPal_Log row for the current paymentId, then
	 * shows one toast. Database errors are swallowed, so the toast is still attempted.
	 */
	public static void showPaymentResult(TransactionRecord record, Context parentContext) {
        try{
        		ContentValues logValues = new ContentValues();
                logValues.put("TransactionId", record.transactionId);
                logValues.put("Amount", record.amountRequested);
                logValues.put("PaypalAmount", record.paypalAmount);
                logValues.put("PaymentDatetime", record.paymentDatetime);
                logValues.put("TransactionStatus", record.status);
                logValues.put("Remark", record.remark);
                logValues.put("PaypalXml", record.paypalXml);
                // SyncStatus becomes "S" once the server returned a transaction id or the user
                // cancelled. Otherwise the row keeps the "P" set by insertPayLog.
                if(!record.transactionId.isEmpty() || paymentStatus.toLowerCase().equalsIgnoreCase("cancelled")) {
	                logValues.put("SyncStatus", "S");
	            }
	            
	            
	            String condition = "PaymentID = ?";
	            String[] arguments = { paymentId };
                // The row is matched on the static paymentId, so this must run before another
                // package click replaces it.
                NSM_home.controller.database.update("PayPal_Log", logValues, condition, arguments);
        }catch(Exception ex){
                ex.toString();
        }
   
        try {
        	// A cancellation wins over the record's status. A status of "c" or "completed" in any
        	// case means success, and anything else gets the awaiting message.
        	if(paymentStatus.equalsIgnoreCase("cancelled")) {
    			AppState.showShortToast(parentContext, 
    					"Your payment was cancelled.");
    		}
    		else if(record.status.toLowerCase().equalsIgnoreCase("c") || 
                	record.status.toLowerCase().equalsIgnoreCase("completed")) {
    			AppState.showShortToast(parentContext, 
    					"Your payment was successfull.");
    		}
    		else {
    			AppState.showShortToast(parentContext, 
    					"Awaiting payment info. Please check payment status after sometime.");
    		}
		} catch (Exception e) {
		}
    }
	
	/**
	 * Records PayPal's id and the app-side status on the current row. TransactionStatus is written
	 * only for the exact, case-sensitive value "Cancelled".
	 */
	public static void updatePaymentLog(String payKey, String paypalStatus) {
        try{
		ContentValues logValues = new ContentValues();
		logValues.put("PayKey", payKey);   
		logValues.put("PaypalStatus", paypalStatus);
		if(paypalStatus.equals("Cancelled"))
		{
		logValues.put("TransactionStatus", paypalStatus );
		}		

		String updatequery = "PaymentID = ?"; 
		String[] whereArgs = { paymentId };
		
		try{
	        NSM_home.controller.database.update("PayPal_Log", logValues, updatequery, whereArgs);
		}catch(Exception ex){
        	ex.toString();
        }
        }catch(Exception ex){
        }
	}

	/**
	 * The amount is AppState's account-id value, which the click handler sets to the chosen price,
	 * such as "5.00"; a non-numeric value makes BigDecimal throw. The description reads like
	 * "Tunebox Credits: 13", and custom() carries paymentId so the PayPal payment can be matched
	 * to the server record.
	 */
	private PayPalPayment buildPayment(String intent) {
    	PayPalPayment payment = new PayPalPayment(new BigDecimal(AppState.getAccountId()),AppState.getCurrencyCode(),
        "Tunebox Credits: "+String.valueOf(creditsUsed),intent);
		payment.custom(paymentId);
        return payment; 
	}
	
	public void startPayment() {
		PayPalPayment payment = buildPayment(PayPalPayment.PAYMENT_INTENT_SALE);
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
		// Request code 1 is the value onActivityResult checks.
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Makes a blocking SOAP call, so it runs from GeneratePaymentTask's background thread.
	 * response starts as "" and call failures are swallowed, so a failed call returns "", which
	 * the caller treats as no connection.
	 */
	public String generatePaymentId() {
	
		String nameSpace = "http://tempuri.org/";
		String serviceURL = AppState.getBaseUrlPlain(getApplicationContext())+AppState.webServicePath+"service1.asmx";
		String methodName = "fnGeneratePaymentID_New";
		
		SoapObject Request = new SoapObject(nameSpace, methodName);
		
		PropertyInfo userIdProp = new PropertyInfo();
		userIdProp.setName("UserID");
		userIdProp.setValue(AppState.getCustomerId());
		userIdProp.setType(String.class);
		Request.addProperty(userIdProp);
		
		PropertyInfo deviceIdProp = new PropertyInfo();
		deviceIdProp.setName("DeviceID");
		deviceIdProp.setValue(AppState.loggedInUserId);
		deviceIdProp.setType(String.class);
		Request.addProperty(deviceIdProp);
		
		PropertyInfo deviceTypeProp = new PropertyInfo();
		deviceTypeProp.setName("DeviceType");		
		deviceTypeProp.setValue("Android");		
		deviceTypeProp.setType(String.class);
		Request.addProperty(deviceTypeProp);
		
        // DeviceDateTime is formatted in GMT, and the string carries no zone offset.
        Calendar c1 = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String dateTime = sdf1.format(c1.getTime());
		
        PropertyInfo deviceDateTimeProp = new PropertyInfo();
		deviceDateTimeProp.setName("DeviceDateTime");
		deviceDateTimeProp.setValue(dateTime);
		deviceDateTimeProp.setType(String.class);
		Request.addProperty(deviceDateTimeProp);
				
		PropertyInfo amountRequstedProp = new PropertyInfo();
		amountRequstedProp.setName("AmountRequsted");
		amountRequstedProp.setValue(AppState.getAccountId());
		amountRequstedProp.setType(String.class);
		Request.addProperty(amountRequstedProp);
		
		PropertyInfo creditUsedProp = new PropertyInfo();
		creditUsedProp.setName("CreditUsed");
		creditUsedProp.setValue(creditsUsed);
		creditUsedProp.setType(String.class);
		Request.addProperty(creditUsedProp);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Puts the envelope in ksoap2's .NET mode, as the .asmx endpoint expects.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(Request);
		
		// This call uses connectTimeout, while the details lookup uses readTimeout.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceURL, AppState.connectTimeout);
		String SOAP_ACTION = nameSpace+methodName;
		Object response = "";
		try
		{
			androidHttpTransport.call(SOAP_ACTION, envelope);
			response = envelope.getResponse();
		}
		catch (Exception ex)
		{
		}
		return response.toString();
	}

	/**
	 * Inserts the pending row ("P") before PayPal opens, so the later updates keyed on PaymentID
	 * have a row to change. Datetime is in GMT with milliseconds, and insert failures are ignored.
	 */
	public void insertPayLog(String payId) {
		try
		{
			ContentValues logValues = new ContentValues();
			logValues.put("PaymentID", payId);
			logValues.put("Userid", AppState.getCustomerId());
			logValues.put("SyncStatus", "P");
			logValues.put("AmountRequsted", AppState.getAccountId());
			logValues.put("CreditRequested", creditsUsed);
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String datetime = simpleDateFormat.format(cal.getTime());
			logValues.put("Datetime", datetime);
			
			NSM_home.controller.database.insert("PayPal_Log", null, logValues);
		}
		catch(Exception e)
		{
			
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			try
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// On RESULT_OK, the confirmation's JSON response.id becomes payId. If confirm
					// is null, paymentStatus stays "" from the click and the flow ends on the
					// failure toast below.
					PaymentConfirmation confirm = 
							data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirm != null) {
						try {
							paymentStatus = STATUS_SUCCESS;
		                    JSONObject jsonObj = confirm.toJSONObject();
		                    JSONObject responseObj = jsonObj.getJSONObject("response");
		                	payId = responseObj.getString("id");
		                    
						} catch (JSONException e) {
		                    paymentStatus = STATUS_FAILED;
		                    payId = "";
		                }
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					paymentStatus = STATUS_CANCELLED;
                    payId = "";
				} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
					paymentStatus = "Failed";
                    payId = "";
				}
				try
				{
					// The log is updated before any follow-up, so the row shows PayPal's outcome
					// even if the details lookup fails.
					updatePaymentLog(payId,paymentStatus);
					
					pendingPaymentTask = null;
	                if(paymentStatus.equalsIgnoreCase(STATUS_SUCCESS)) {
		    			// On success the progress dialog stays open until PaymentDetailsTask's
		    			// onPostExecute; the other branches close it right away.
		    			pendingPaymentTask = new PaymentDetailsTask(appContext);
		    			pendingPaymentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, appContext);
	                }
	                else if(paymentStatus.equalsIgnoreCase(STATUS_CANCELLED)) {
	                	if(progressDialog != null)
	                		progressDialog.dismiss();
	                	AppState.showShortToast(this, 
	        					"Your payment was cancelled.");
	                }
	                else {
	                	if(progressDialog != null)
	                		progressDialog.dismiss();
	                	AppState.showShortToast(this, 
	                			"The payment failed. Please try again.");
	                }
				}
				catch(Exception ex)
				{
					ex.toString();
				}
				
			}
			catch(Exception e)
			{
				
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfercreditnew);
		AppState.forceOverflowMenuButton(this);
	
		// The service runs for as long as this screen exists; onDestroy stops it.
		Intent intent = new Intent(this, PayPalService.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        startService(intent);
		
		
		
		amountValue = 0;
		TextView amountText = (TextView) findViewById(R.id.amount);
	    	
		  amountText.setText(AppState.getCredits());
				

		// Set before any payment can begin, because the static helpers and PaymentDetailsTask
		// depend on it.
		appContext=this;
		listView = (ListView) findViewById(R.id.listcredit);
		AppState.setActionBarTitle(this, "Add Credits", true);
		// CreateArrayList Loop
		  List my_list	= new ArrayList();
		  // The bound of 2 matches the length of items and price. Each map feeds the four views
		  // named in from/to.
		  for(int i=0;i<2;i++){
		   HashMap<String,String> hm = new HashMap<String,String>();
		   hm.put("cheading", items[i]+" Credits");
		   // For example, with a currency symbol of "$", row 0 reads "this shall cost $2.00".
		   hm.put("cost","this shall cost "+AppState.getCurrencySymbol()+price[i]);
		   hm.put("costv", items[i]);
		   hm.put("dolcost", price[i]);
		   my_list.add(hm);
		  }
		  // CreateArrayList Loop Ends here
		  String[] from = {"cheading","cost" ,"costv","dolcost"};
		  
		  int[] to = { R.id.creditheading,R.id.creditcost,R.id.costv,R.id.dolcost};
		  SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), my_list, R.layout.listitem_add_credit,from,to);
		  listView.setAdapter(adapter);
		  // ON ITEM CLICK LISTENER
		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            public void onItemClick(AdapterView<?> adapter, View v, final int i, long id) {
		            	try
		            	{
		            		// Clears the previous payment's status so it cannot affect this one.
		            		paymentStatus = "";

		                	// Every failure path and PaymentDetailsTask dismiss this static
		                	// dialog.
		                	progressDialog = ProgressDialog.show(v.getContext(), "Loading ", "Please Wait");
		            		
		            		// Row 0 picks 5 credits at 2.00 (amountValue 2), and row 1 picks 13
		            		// credits at 5.00 (amountValue 5).
		            		if(i==0) {
				        		AppState.setAccountId(price[0]);
				        		creditsUsed = Integer.parseInt(items[0]);
		            			amountValue = Double.valueOf(Double.parseDouble(price[0])).intValue();
		            			selectedCredits = "2";
							}
							else if(i==1) {
								AppState.setAccountId(price[1]);
								creditsUsed = Integer.parseInt(items[1]);
		            			amountValue = Double.valueOf(Double.parseDouble(price[1])).intValue();
		            			selectedCredits = "5";
							}
							else {
								AppState.setAccountId(price[2]);
								creditsUsed = Integer.parseInt(items[2]);
		            			amountValue = Double.valueOf(Double.parseDouble(price[2])).intValue();
		            			selectedCredits = "13";
							}
		            		
	            			// Each click needs a new task, because an AsyncTask instance can run
	            			// only once.
	            			paymentTask = null;
	        				paymentTask = new GeneratePaymentTask();
	        				paymentTask.executeOnExecutor(
	        						AsyncTask.THREAD_POOL_EXECUTOR, v.getContext());
		            	}
	        			catch(Exception ex) 
	        			{
	        				// Closes the dialog if setting up the purchase threw. The nested catch
	        				// covers a dialog that was never shown.
	        				try
	        				{
		        				progressDialog.dismiss();
	        				}
	        				catch(Exception exc)
	        				{
	        				}
	        			}
		              		
		            }
		           		        	
		  });

	}
	
	
	
	@Override
	public void onClick(View v) {
		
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
	    	AppState.appContext = this;
	    	AppState.refreshHomeHeader(this);
	        super.onResume();
	        AppState.redirectIfNotLoggedIn(this);
	    }
	 
	 public void onCreditHistoryClick(View view) {
		 Intent localIntent = new Intent(this, CreditHistory.class);
		 startActivity(localIntent);
		 
	 }
	 
	 @Override
		public void onDestroy() {
		    // Stops the PayPalService started in onCreate.
		    stopService(new Intent(this, PayPalService.class));
		    super.onDestroy();
		}
		
	 /**
	  * A static nested task that reads the static paymentId, payId and paymentStatus. It asks the
	  * server for the recorded PayPal transaction and reports the result on the UI thread.
	  */
	 public static class PaymentDetailsTask extends AsyncTask<Context, Integer, TransactionRecord> {
   		 
	        Context context;
	        public PaymentDetailsTask(Context context) {
	            this.context = context;
	        }
	 
	        @Override
	        protected TransactionRecord doInBackground(Context... params) {
	        	TransactionRecord record = null;
	            try {
	                // Uses the context given to the constructor; the execute() arguments are
	                // ignored.
	                String serviceURL = AppState.getBaseUrlPlain(context)+AppState.webServicePath+"service1.asmx";
	                
	                String NAMESPACE = "http://tempuri.org/";
	                String METHOD_NAME = "fnGetPayPalDetailsByPayIDForiOS";
	                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	                
	                PropertyInfo paymentIdProp = new PropertyInfo();
	                paymentIdProp.setName("Paymentid");
	                paymentIdProp.setValue(paymentId);
	                paymentIdProp.setType(String.class);
	                request.addProperty(paymentIdProp);
	                
	                PropertyInfo payIdProp = new PropertyInfo();
	                payIdProp.setName("PayID");
	                payIdProp.setValue(payId);
	                payIdProp.setType(String.class);
	                request.addProperty(payIdProp);
	                
	                PropertyInfo appStatusProp = new PropertyInfo();
	                appStatusProp.setName("AppStatus");
	                appStatusProp.setValue(paymentStatus);
	                appStatusProp.setType(String.class);
	                request.addProperty(appStatusProp);
	                
	                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	                envelope.dotNet = true;
	                envelope.setOutputSoapObject(request);
	           
	                HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceURL, AppState.readTimeout);
	                String SOAP_ACTION = NAMESPACE+METHOD_NAME;
	                androidHttpTransport.call(SOAP_ACTION, envelope);
	                Object resultsString = envelope.getResponse();
	 
	                // Any SOAP or parsing failure leaves record null.
	                record = parseTransaction(resultsString.toString());
	            }catch(Exception ex){
	            }
	            return record;
	        }
	 
	        @Override
	        protected void onPostExecute(TransactionRecord record) {
	            try {
	            	if(progressDialog != null)
	            		progressDialog.dismiss();
	                
	            	if(record != null) {
		            	showPaymentResult(record, context);
	            	}
	            	else{
	            		// With no record, success gets the awaiting message and cancellation gets
	            		// the cancelled toast; any other status shows nothing.
	            		if(paymentStatus.equalsIgnoreCase("success")) {
			    			AppState.showShortToast(context, 
			    					"Awaiting payment info. Please check payment status after sometime.");
			    		}
	            		else if(paymentStatus.equalsIgnoreCase("error")) {
			    			AppState.showShortToast(context, 
			    					"Awaiting payment info. Please check payment status after sometime.");
			    		}
	            		else if(paymentStatus.equalsIgnoreCase("cancelled")) {
		    				AppState.showShortToast(context, 
		    						"Your payment was cancelled.");
		            	}
	            	}
	            	
	                // Refreshes the header so a balance updated by parseTransaction is shown.
	                AppState.refreshHomeHeader(context);
	            }
	            catch(Exception e)
	            {
	            	
	            }		
	        }
	        
	        @Override
	        protected void onCancelled() {
	        	progressDialog.dismiss();
	        	pendingPaymentTask = null;
	        }
	    }
	 
	 /**
	  * An inner task so it can call the activity's generatePaymentId, insertPayLog and
	  * startPayment. It takes its toast context from the first execute() argument.
	  */
	 public class GeneratePaymentTask extends AsyncTask<Context, Integer, String> {
	        Context context;
	 
	        @Override
	        protected String doInBackground(Context... params) {
	        	
	        	// Clears the old id before requesting a new one, so an earlier id is not reused.
	        	paymentId = "";
	        	context = params[0];
	        	return generatePaymentId();
	        }
	 
	        @Override
	        protected void onPostExecute(String payId) {
	            try 
	            {
					super.onPostExecute(payId);
					// An empty result means generatePaymentId failed, for example because the SOAP
					// call threw; the dialog is closed and the user is told to retry.
					if (payId.isEmpty()) {
						if(progressDialog != null)
		            		progressDialog.dismiss();
						AppState.showShortToast(context, 
								"Unable to connect to server. Please try after sometime.");
					} else {

						// Must be assigned before insertPayLog and startPayment, because the log
						// row and buildPayment's custom field both use it.
						paymentId = payId;
						insertPayLog(paymentId);
						startPayment();
					}

				} 
	            catch (Exception e) 
				{

				}
	        }
	    }
}
