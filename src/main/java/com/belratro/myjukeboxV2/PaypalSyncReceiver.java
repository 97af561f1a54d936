/*
 * Broadcast receiver that syncs the current customer's payment rows still marked pending ('P') in
 * PayPal_Log with the web service, one row at a time. syncPendingPayments loads the rows into
 * three queues and points the static current fields at the first row. PaypalSyncTask fetches
 * details for the queue head over SOAP and pops it, and saveSyncResult writes the result back and
 * starts the next task until the queues are empty. The static current fields and currentPayment
 * carry the row being handled between the worker thread and these main-thread steps. Rows not
 * marked synced stay pending and are picked up again by a later alarm.
 */
package com.belratro.myjukeboxV2;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PaypalSyncReceiver extends BroadcastReceiver {

    Context context;
    /**
     * Static copies of the row being handled; fetchPaymentDetails sends them, and saveSyncResult
     * uses the id as its update key.
     */
    static String currentPaymentId = "";
    static String currentPayKey = "";
    static String currentPaypalStatus = "";
    PaypalSyncReceiver self = this;
    ArrayList<String> paymentIds = new ArrayList<String>();
    ArrayList<String> payKeys = new ArrayList<String>();
    ArrayList<String> paypalStatuses = new ArrayList<String>();

    /**
     * Details fetched for the current row, or null when the fetch or the parse failed.
     */
    static PaypalPayment currentPayment;

    /**
     * Non-null while a fetch is queued or running; onReceive starts no new pass until it is
     * cleared.
     */
    PaypalSyncTask syncTask = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if(syncTask == null){
            syncPendingPayments();
        }
    }

    public void syncPendingPayments() {
        try {
            // The queues are rebuilt from the database on every pass, so rows already marked
            // synced drop out.
            paymentIds.clear();
            payKeys.clear();
            paypalStatuses.clear();

            String cmdPendingPayments = "Select PaymentID,PayKey,PaypalStatus from PayPal_Log "
                    + "where SyncStatus ='P' AND Userid = ?";
            Cursor c = NSM_home.controller.database.rawQuery(cmdPendingPayments,
                    new String[]{String.valueOf(AppState.getCustomerId())});
            // An empty result makes moveToFirst return false, and nothing runs.
            if (c.moveToFirst()) {
                for (int i = 0; i < c.getCount(); i++) {
                    if(!c.getString(0).isEmpty()){
                        paymentIds.add(c.getString(0));
                    }
                    payKeys.add(c.getString(1));
                    paypalStatuses.add(c.getString(2));
                    c.moveToNext();
                }

                PaypalSyncReceiver.currentPaymentId = paymentIds.get(0);
                PaypalSyncReceiver.currentPayKey = payKeys.get(0);
                PaypalSyncReceiver.currentPaypalStatus= paypalStatuses.get(0);

                // Fetch payment request
                syncTask = null;

                // Only a first row whose status equals TransfercreditNew.STATUS_SUCCESS starts the
                // fetch chain here. Otherwise saveSyncResult runs directly with whatever
                // currentPayment holds, and its finally block then starts the task for the rows
                // still queued.
                if(PaypalSyncReceiver.currentPaypalStatus.equalsIgnoreCase(TransfercreditNew.STATUS_SUCCESS)){
                    syncTask = new PaypalSyncTask(context);
                    syncTask.executeOnExecutor(PaypalSyncTask.THREAD_POOL_EXECUTOR, context);
                }else{
                    saveSyncResult(true);
                }
            }
        } catch (Exception ex) {
            ex.toString();
        }
    }

    public class PaypalSyncTask extends AsyncTask<Context, Void, Boolean> {
        String label = "";
        Context context;

        public PaypalSyncTask(Context context){
            this.context =context;
        }

        @Override
        protected Boolean doInBackground(Context... ctx) {
            // Reset so that a failed fetch leaves null instead of the previous row's details.
            currentPayment = null;
            currentPaymentId = paymentIds.get(0);
            currentPayKey= payKeys.get(0);
            currentPaypalStatus = paypalStatuses.get(0);

            currentPayment = fetchPaymentDetails();

            // The head is popped whether or not the fetch succeeded, so a failed row is not
            // retried in this pass; it keeps SyncStatus 'P' for a later alarm.
            paymentIds.remove(0);
            payKeys.remove(0);
            paypalStatuses.remove(0);

            if(currentPayment == null){
                return false;
            }else{
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            syncTask = null;
            // Runs on the main thread, which then chains the next task if any rows remain.
            saveSyncResult(result);
        }
    }

    /**
     * false only skips the write; the finally block still starts the next fetch while rows remain,
     * so a pass with three queued rows runs three tasks one after another.
     */
    public void saveSyncResult(Boolean result) {
        try {

            if(result){
                // Refreshes the display with the balance that parsePayment stored in AppState.
                AppState.updateCreditsDisplay();
                // save payment in sqlite
                String paymentId = PaypalSyncReceiver.currentPaymentId;
                ContentValues paymentKeyValues = new ContentValues();
                paymentKeyValues.put("TransactionId", currentPayment.transactionId);
                paymentKeyValues.put("Amount", currentPayment.amount);
                paymentKeyValues.put("PaypalAmount", currentPayment.paypalAmount);
                paymentKeyValues.put("PaymentDatetime", currentPayment.paymentDatetime);
                paymentKeyValues.put("TransactionStatus", currentPayment.transactionStatus);
                paymentKeyValues.put("Remark", currentPayment.remark);
                paymentKeyValues.put("PaypalXml", currentPayment.paypalXml);

                // Marks the row synced when the server returned a transaction id or the status is
                // cancelled; otherwise the update saves the details, but the row stays 'P' and is
                // fetched again later.
                if (!currentPayment.transactionId.isEmpty()
                        || PaypalSyncReceiver.currentPaypalStatus
                        .toLowerCase().equalsIgnoreCase("cancelled")) {
                    paymentKeyValues.put("SyncStatus", "S");
                }
                String where = "PaymentId = ?";
                String[] whereArgs = {paymentId};
                try {
                    NSM_home.controller.database.update("PayPal_Log", paymentKeyValues,
                            where, whereArgs);
                } catch (Exception ex) {
                    ex.toString();
                }
            }

        } catch (Exception ex) {
        } finally {
            try {
                if (paymentIds.size() > 0) {
                    syncTask = null;
                    syncTask = new PaypalSyncTask(context);
                    syncTask.executeOnExecutor(PaypalSyncTask.THREAD_POOL_EXECUTOR, context);
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Holder for one fetched row; saveSyncResult reads its private fields directly, which the
     * enclosing class is allowed to do.
     */
    public class PaypalPayment {
        private String transactionId;
        private String amount;
        private String paypalAmount;
        private String paymentDatetime;
        private String transactionStatus;
        private String remark;
        private String paypalXml;

        public PaypalPayment(String transactionId, String amount, String paypalAmount,
                             String paymentDatetime, String transactionStatus, String remark, String paypalXml) {
            this.transactionId = transactionId;
            this.amount = amount;
            this.paypalAmount = paypalAmount;
            this.paymentDatetime = paymentDatetime;
            this.transactionStatus = transactionStatus;
            this.remark = remark;
            this.paypalXml = paypalXml;
        }
    }

    /**
     * Calls the SOAP 1.1 web method with the row's id, pay key and status, all sent as strings,
     * and returns the parsed result; any transport or parse error returns null, which the task
     * reports as false.
     */
    public PaypalPayment fetchPaymentDetails() {
        try {
            String URL = AppState.getBaseUrlPlain(context)
                    + AppState.webServicePath + "service1.asmx";

            String SOAP_ACTION = "http://tempuri.org/fnGetPayPalDetailsByPayIDForiOS";
            String METHOD_NAME = "fnGetPayPalDetailsByPayIDForiOS";
            String NAMESPACE = "http://tempuri.org/";

            org.ksoap2.serialization.SoapObject request = new org.ksoap2.serialization.SoapObject(NAMESPACE, METHOD_NAME);

            org.ksoap2.serialization.PropertyInfo pi = new org.ksoap2.serialization.PropertyInfo();
            pi.setName("Paymentid");
            pi.setValue((Object) PaypalSyncReceiver.currentPaymentId);
            pi.setType(String.class);
            request.addProperty(pi);

            org.ksoap2.serialization.PropertyInfo pk = new org.ksoap2.serialization.PropertyInfo();
            pk.setName("PayID");
            pk.setValue((Object) PaypalSyncReceiver.currentPayKey);
            pk.setType(String.class);
            request.addProperty(pk);

            org.ksoap2.serialization.PropertyInfo paypalStatus = new org.ksoap2.serialization.PropertyInfo();
            paypalStatus.setName("AppStatus");
            paypalStatus.setValue((Object) PaypalSyncReceiver.currentPaypalStatus);
            paypalStatus.setType(String.class);
            request.addProperty(paypalStatus);

            // SOAP 1.1 envelope
            org.ksoap2.serialization.SoapSerializationEnvelope soap = new org.ksoap2.serialization.SoapSerializationEnvelope(org.ksoap2.SoapEnvelope.VER11);
            // dotNet selects ksoap2's .NET-style encoding for the request.
            soap.dotNet = true;
            soap.setOutputSoapObject(request);

            org.ksoap2.transport.HttpTransportSE androidHttpTransport = new org.ksoap2.transport.HttpTransportSE(URL, AppState.connectTimeout );
            androidHttpTransport.call(SOAP_ACTION, soap);

            // The response's string form is handed to parsePayment and parsed as XML.
            String payPalSyncDisplay = soap.getResponse().toString();

            return parsePayment(payPalSyncDisplay);

        } catch (Exception ex) {

        }
        return null;
    }

    PaypalPayment parsePayment(String payPalSyncDisplay) {
        try {
            XmlParser xmlParser = new XmlParser();
            Document doc = xmlParser.parse(payPalSyncDisplay);

            Element tran = (Element) doc.getElementsByTagName("Table")
                    .item(0);

            String transactionId = xmlParser.getValue(tran, "TransactionId");
            String amount = xmlParser.getValue(tran, "AmountRequsted");
            String paypalAmount = xmlParser.getValue(tran, "PaypalAmount");
            String paymentDatetime = xmlParser.getValue(tran, "PaymentDatetime");
            String transactionStatus = xmlParser.getValue(tran, "Status");
            String remark = xmlParser.getValue(tran, "Remark");
            String paypalXml = xmlParser.getValue(tran, "PaypalXml");

            // The balance is parsed as a double and truncated toward zero, so "12.75" stores "12";
            // a missing or non-numeric value throws, and the whole parse returns null.
            double credits = Double.parseDouble(xmlParser.getValue(tran, "BalanceCredits"));
            String currentCredit = String.valueOf((int) credits);
            if(!currentCredit.isEmpty()){
                AppState.setCredits(currentCredit);
            }

            // An inner class instance needs its enclosing receiver, which self supplies here.
            PaypalPayment paypalPayment = self.new PaypalPayment(
                    transactionId, amount, paypalAmount,
                    paymentDatetime, transactionStatus, remark, paypalXml);

            return paypalPayment;
        } catch (Exception ex) {

        }
        return null;
    }
}
