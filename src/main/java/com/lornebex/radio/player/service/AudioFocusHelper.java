/*
 * Wraps AudioManager audio focus for music playback and turns system focus changes into the two
 * calls of AudioFocusable. requestFocus and abandonFocus register this object as the listener and
 * report whether the system granted the request. The three AF_ constants are focus states for the
 * owner to track; this class never reads them.
 */
package com.lornebex.radio.player.service;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    public static final int AF_NO_FOCUS_NO_DUCK = 10;
    public static final int AF_NO_FOCUS_CAN_DUCK = 11;
    public static final int AF_FOCUSED = 12;

    private AudioManager mAudioManager;
    private AudioFocusable mFocusable;

    public AudioFocusHelper(Context context, AudioFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without an owner, focus changes are dropped.
        if (mFocusable == null)
            return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Permanent and transient loss are handled alike: the owner is told it cannot duck.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
            // Any other code, such as a transient gain, is ignored.
            default:
                break;
        }
    }

    public interface AudioFocusable {

        void onGainedAudioFocus();
        void onLostAudioFocus(boolean canDuck);
    }
}
