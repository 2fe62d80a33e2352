/*
 * Adapts ResultReceiver's protected callback to the Receiver interface, so a caller gets each
 * result without subclassing; the Handler given to the constructor picks the thread that callback
 * runs on.
 */
package com.miverel.wsoutdoor;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands a SOAPHelper result to the receiver set, on the Handler's looper.
 */
public class SOAPReceiver extends ResultReceiver {

    private Receiver receiver;

    public SOAPReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // setReceiver has to run before any result is sent, since a null receiver here throws
        // NullPointerException.
        receiver.onReceiveResult(resultCode, resultData);
    }

    public interface Receiver {

        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
