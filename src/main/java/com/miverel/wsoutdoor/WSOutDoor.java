/*
 * Performs a two-step exchange with the web service. It first calls GEN_Register with an
 * identifier derived from the current UTC time in ten-minute slots. It then passes the returned
 * token as the sJeton parameter of the caller's chosen operation. Each step goes through
 * SOAPHelper with its own SOAPReceiver, whose callback either starts the next step or passes the
 * result to the caller's Receiver. A code 2 result from either step ends in onErrorReceived.
 */
package com.miverel.wsoutdoor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.TimeZone;

public class WSOutDoor {

    private static final String TAG = WSOutDoor.class.getSimpleName();
    private Context context;
    private String server;
    private String function;
    /**
     * The caller's own map, not a copy: handleToken writes sJeton into it before the second call.
     */
    private HashMap<String, String> params;
    /**
     * May be null, in which case data and errors are dropped.
     */
    private Receiver receiver ;

    public WSOutDoor(Context context, String server, String function, HashMap<String, String> params, Receiver receiver) {
        this.context = context;
        this.server = server;
        this.function = function;
        this.params = params;
        this.receiver = receiver;
    }

    /**
     * The Handler is created on the calling thread, which must have a Looper, and both steps'
     * callbacks run there. Result codes other than 1 and 2 are ignored.
     */
    public void send() {
        HashMap<String, String> paramsRegister = new HashMap<>();
        // Only this value is sent to GEN_Register. The caller's params are used only in the second
        // call.
        paramsRegister.put("sIdentifiant", Encryption.encrypt(getIdentifier()));
        SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
        soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    case 1:
                        handleToken(resultData);
                        break;
                    case 2:
                        handleError(resultData);
                        break;
                }
            }
        });
        SOAPHelper.startService(context, server, "GEN_Register", paramsRegister, soapReceiver);
    }

    private void handleToken(Bundle bundle) {
        if (bundle != null) {
            String token = bundle.getString("data");
            // A missing or empty token ends the exchange without calling either Receiver method.
            if (!TextUtils.isEmpty(token)) {
                // Overwrites any sJeton the caller had already put in the map.
                params.put("sJeton", token);
                SOAPReceiver soapReceiver = new SOAPReceiver(new Handler());
                soapReceiver.setReceiver(new SOAPReceiver.Receiver() {
                    @Override
                    public void onReceiveResult(int resultCode, Bundle resultData) {
                        switch (resultCode) {
                            case 1:
                                handleData(resultData);
                                break;
                            case 2:
                                handleError(resultData);
                                break;
                        }
                    }
                });
                SOAPHelper.startService(context, server, function, params, soapReceiver);
            }
        }
    }

    private void handleData(Bundle bundle) {
        if (bundle != null) {
            String data = bundle.getString("data");
            // Empty or missing replies are dropped silently. Errors, by contrast, are always
            // forwarded.
            if (!TextUtils.isEmpty(data) && receiver !=null) {
                receiver.onDataReceived(data);
            }
        }
    }

    private void handleError(Bundle bundle) {
        if (bundle != null) {
            String error = bundle.getString("response");
            // The error text may be null if the bundle has no "response" key; it is forwarded as
            // it is.
            if (receiver !=null) {
                receiver.onErrorReceived(error);
            }
        }
    }

    // Identifier built from the UTC date and hour plus the current ten-minute slot
    private String getIdentifier() {
        // Minutes come from UTC too. Minute 37 gives 37 / 10 = 3, so at hour 14 the string ends "- 1430".
        int min = (int) (System.currentTimeMillis() / 60000 % 60);
        // The pattern gives the eight-digit date, then " - " and the two-digit hour. The slot
        // digit and a trailing 0 are appended after it.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd - HH");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "Bienvenue chez CONTOSO le " + simpleDateFormat.format(System.currentTimeMillis()) + min / 10 + "0";
    }

    /**
     * Final-outcome callbacks, run on the thread that called send.
     */
    public interface Receiver {

        void onDataReceived(String data) ;
        void onErrorReceived(String error);
    }
}
