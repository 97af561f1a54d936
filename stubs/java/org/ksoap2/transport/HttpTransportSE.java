// Small working replacement for the kSOAP2 client: POSTs a SOAP 1.1 envelope with
// HttpURLConnection (connect and read timeout applied) and parses the reply into the envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.toXml().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // Always sends text/xml and ignores the envelope version; the kSOAP2 transport instead
            // sends application/soap+xml for SOAP 1.2 envelopes.
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();

            int status = conn.getResponseCode();
            InputStream in;
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_ACCEPTED) {
                in = conn.getInputStream();
            } else {
                // A SOAP fault arrives as an XML body with an error status (usually 500).
                String type = conn.getContentType();
                in = conn.getErrorStream();
                if (in == null || type == null || !type.toLowerCase().contains("xml"))
                    throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            try {
                envelope.parse(in);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
