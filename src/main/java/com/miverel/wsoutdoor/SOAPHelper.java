/*
 * Runs SOAP 1.0 calls against the WS_OutDoor web service on an IntentService worker thread and
 * reports each outcome through a ResultReceiver. Callers use startService to pack the server,
 * operation name, string parameters and receiver into an Intent. onHandleIntent unpacks them,
 * builds the request and posts it over HTTPS. It then sends code 1 with the reply text or code 2
 * with the exception text. A static SOAP header carries over from one successful reply to the next
 * request within the process.
 */
package com.miverel.wsoutdoor;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class SOAPHelper extends IntentService {

    private static final String TAG = SOAPHelper.class.getSimpleName();
    private static final String ACTION_SEND = "com.miverel.esafeme.launcher.action.SEND";
    private static final String EXTRA_SERVER = "com.miverel.esafeme.launcher." + TAG + ".extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.esafeme.launcher." + TAG + ".extra.FUNCTION";
    private static final String EXTRA_PARAMS = "com.miverel.esafeme.launcher." + TAG + ".extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.esafeme.launcher." + TAG + ".extra.RECEIVER";
    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    /**
     * Shared by every request in the process. It is null until a call succeeds, then replaced by
     * each successful reply's incoming header, which may itself be null.
     */
    private static Element[] header;

    public SOAPHelper() {
        super(TAG);
    }

    /**
     * The params map travels as a Serializable extra. The receiver is read back in onHandleIntent
     * as a ResultReceiver, so it must be one.
     */
    public static void startService(Context context, String server, String function, HashMap<String, String> params, SOAPReceiver receiver) {
        Intent intent = new Intent(context, SOAPHelper.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        intent.putExtra(EXTRA_PARAMS, params);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent or an intent with any other action is ignored, and no callback is
            // sent.
            if (ACTION_SEND.equals(action)) {
                final String server = intent.getStringExtra(EXTRA_SERVER);
                final String function = intent.getStringExtra(EXTRA_FUNCTION);
                HashMap<String, String> params = (HashMap<String, String>)intent.getSerializableExtra(EXTRA_PARAMS);
                final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
                SoapObject request = new SoapObject(NAMESPACE, function);
                if (params != null) {
                    // Properties are added in HashMap iteration order, not in the order the caller
                    // put them.
                    for (String key: params.keySet()) {
                        request.addProperty(key, params.get(key));
                    }
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER10);
                envelope.setOutputSoapObject(request);
                envelope.dotNet = false;
                // Reuse the SOAP header returned by the previous call
                if (header != null) {
                    envelope.headerOut = header;
                }
                Bundle bundle = new Bundle();
                // The server value sits between the scheme and the fixed path, so it must be a
                // host name with an optional port and no scheme or trailing slash.
                HttpTransportSE httpRequest = new HttpTransportSE("https://" + server + URL);
                try {
                    // The SOAPAction is the namespace and the operation joined by a slash. For
                    // example, GEN_Register gives urn:WS_OutDoor/GEN_Register.
                    httpRequest.call(NAMESPACE + "/" + function, envelope);
                    // If the reply body is not a single primitive value, this cast fails and the
                    // catch block reports code 2 instead.
                    SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
                    bundle.putString("data", response.toString());
                    // Updated only after the reply has been read, so a failed call keeps the
                    // previous header for the next request.
                    header = envelope.headerIn;
                    // Code 1 carries the reply text under "data"; code 2 the failure's under "response".
                    receiver.send(1, bundle);
                }
                catch (Exception e) {
                    // Network errors, SOAP faults and cast failures all arrive here and are
                    // reported as their toString text.
                    bundle.putString("response", e.toString());
                    receiver.send(2, bundle);
                }
            }
        }
    }
}
