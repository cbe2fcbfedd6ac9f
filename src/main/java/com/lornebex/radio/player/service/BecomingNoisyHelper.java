/*
 * Listens for the system's becoming-noisy broadcast, sent when audio output is about to move to
 * the speaker (for example when headphones are unplugged). On receiving it, the radio is muted by
 * sending a pause command to RadioStreamService. The receiver is registered in onPlay and removed
 * in onStop.
 */
package com.lornebex.radio.player.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class BecomingNoisyHelper {
    private Context mContext;

    private final IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private final BecomingNoisyReceiver myNoisyAudioStreamReceiver = new BecomingNoisyReceiver();

    public BecomingNoisyHelper(Context context) {
        mContext = context;
    }

    public void onPlay(){
        mContext.registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
    }

    public void onStop(){
        // Unregistering a receiver that isn't registered throws IllegalArgumentException. Catching
        // it lets onStop run both on pause and on destroy.
        try {
            mContext.unregisterReceiver(myNoisyAudioStreamReceiver);
        }catch (IllegalArgumentException ignore) { }
    }


    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mutes through setRadioEnabled(false), which sends ACTION_PAUSE with startService
            // instead of calling the service directly.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                RadioStreamService.setRadioEnabled(mContext, false);
        }
    }
}
