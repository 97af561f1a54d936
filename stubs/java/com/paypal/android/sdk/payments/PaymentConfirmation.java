// Stand-in for the PayPal Android SDK (no network, no account, no key):
// the proof of a paid payment, whose JSON carries response.id.
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentConfirmation implements Parcelable {
    private final String paymentId;

    PaymentConfirmation(String paymentId) {
        this.paymentId = paymentId;
    }

    /** {"response":{"id":...,"state":"approved"},"response_type":"payment"} */
    public JSONObject toJSONObject() {
        try {
            // This stub fills only response.id, response.state and response_type; the PayPal SDK's
            // JSON also has a client block, create_time and intent.
            return new JSONObject()
                    .put("response", new JSONObject().put("id", paymentId).put("state", "approved"))
                    .put("response_type", "payment");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentId);
    }

    public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
        @Override
        public PaymentConfirmation createFromParcel(Parcel in) {
            return new PaymentConfirmation(in.readString());
        }

        @Override
        public PaymentConfirmation[] newArray(int size) {
            return new PaymentConfirmation[size];
        }
    };
}
