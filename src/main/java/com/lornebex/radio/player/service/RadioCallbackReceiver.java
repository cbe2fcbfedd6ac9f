/*
 * ResultReceiver that a client parcels into ACTION_LINK's EXTRA_CALLBACK, so the service can send
 * its state code back. Results are delivered on the given Handler and passed on to whichever
 * CallbackReceiver is currently set.
 */
package com.lornebex.radio.player.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class RadioCallbackReceiver extends ResultReceiver {
    public RadioCallbackReceiver(Handler handler) {
        super(handler);
    }

    public interface CallbackReceiver {
        void onRadioStateReceived(int resultCode, Bundle resultData);
    }

    private CallbackReceiver callbackReceiver;

    public void setCallbackReceiver(CallbackReceiver callbackReceiver){
        this.callbackReceiver = callbackReceiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no listener is set are dropped, not queued.
        if(callbackReceiver != null) callbackReceiver.onRadioStateReceived(resultCode, resultData);
    }
}
