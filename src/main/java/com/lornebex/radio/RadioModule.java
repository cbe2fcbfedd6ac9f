/*
 * Bridges JavaScript calls to the radio service. link, stop and setVolume each build an explicit
 * intent for RadioStreamService with an action and extras, then start the service with it;
 * setRadioEnabled goes through a static helper on the service instead. Only link attaches the
 * RadioCallbackReceiver. The states that the service reports through it arrive in
 * onRadioStateReceived on the main looper and are passed on to JavaScript as bare integers.
 */
package com.lornebex.radio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lornebex.radio.player.service.PlayAction;
import com.lornebex.radio.player.service.RadioCallbackReceiver;
import com.lornebex.radio.player.service.RadioStreamService;

/**
 * The radio's React Native module: it sends the service its intents and emits each state that
 * the service reports as a RADIO_STATE_EVENT device event.
 */
public class RadioModule extends ReactContextBaseJavaModule implements RadioCallbackReceiver.CallbackReceiver {
    public static final String RADIO_STATE_EVENT = "RadioState";

    private final RadioCallbackReceiver radioCallbackReceiver;

    public RadioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The Handler on the main looper makes the receiver deliver each result on the main
        // thread, whatever thread the service sends it from.
        radioCallbackReceiver = new RadioCallbackReceiver(new Handler(Looper.getMainLooper()));
        // Registering this module as the target routes every result the receiver gets to
        // onRadioStateReceived.
        radioCallbackReceiver.setCallbackReceiver(this);
    }

    @Override
    public String getName() {
        // The simple class name, "RadioModule", is the name that JavaScript and the tests look the
        // module up by.
        return RadioModule.class.getSimpleName();
    }

    @ReactMethod
    public void link(String radioUrl, boolean playOnLoad) {
        Intent intent = serviceIntent(PlayAction.ACTION_LINK);
        // The receiver travels inside the intent, which lets the service report states back to
        // this module.
        intent.putExtra(PlayAction.EXTRA_CALLBACK, radioCallbackReceiver);
        intent.putExtra(PlayAction.EXTRA_RADIO_URL, radioUrl);
        intent.putExtra(PlayAction.EXTRA_PLAY_ON_LOAD, playOnLoad);
        getReactApplicationContext().startService(intent);
    }

    @ReactMethod
    public void setRadioEnabled(boolean enabled) {
        RadioStreamService.setRadioEnabled(getReactApplicationContext(), enabled);
    }

    @ReactMethod
    public void stop() {
        getReactApplicationContext().startService(serviceIntent(PlayAction.ACTION_STOP));
    }

    @ReactMethod
    public void setVolume(float volume) {
        Intent intent = serviceIntent(PlayAction.ACTION_VOLUME);
        intent.putExtra(PlayAction.EXTRA_VOLUME, volume);
        getReactApplicationContext().startService(intent);
    }

    @Override
    public void onRadioStateReceived(int resultCode, Bundle resultData) {
        // Only the result code is emitted and resultData is not read, so JavaScript receives the
        // state number alone, for example RADIO_SERVICE_STATE_ON.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(RADIO_STATE_EVENT, resultCode);
    }

    private Intent serviceIntent(String action) {
        // Each call returns a new explicit intent, so extras put by one call never appear in
        // another call's intent.
        Intent intent = new Intent(getReactApplicationContext(), RadioStreamService.class);
        intent.setAction(action);
        return intent;
    }
}
