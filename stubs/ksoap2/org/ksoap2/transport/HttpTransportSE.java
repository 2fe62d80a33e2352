// Stand-in for ksoap2-android's HttpTransportSE.
package org.ksoap2.transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        connection.setRequestProperty("SOAPAction", soapAction);
        envelope.write(connection.getOutputStream());
        int status = connection.getResponseCode();
        // Any status but 200 throws here, whereas ksoap2 parses an XML error body such as a SOAP
        // fault.
        if (status != 200) {
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
        }
        envelope.parse(connection.getInputStream());
    }
}
