/*
 * Apache DefaultHttpClient that uses AppState.httpClientTimeout as both the connect timeout and
 * the socket read timeout.
 */
package com.belratro.myjukeboxV2;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TimeoutHttpClient extends DefaultHttpClient {

    public TimeoutHttpClient() {

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(
                httpParams, AppState.httpClientTimeout);
        // The socket timeout limits each wait for data after the connection is open, not the
        // length of the whole request.
        HttpConnectionParams.setSoTimeout(httpParams, AppState.httpClientTimeout);

        setParams(httpParams);
    }
}
