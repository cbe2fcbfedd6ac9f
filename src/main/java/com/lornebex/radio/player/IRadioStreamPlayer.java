/*
 * Contract for a stream player that is given a data source, is driven by play, pause, stop and
 * mute, and reports each state change, with error codes, to one listener.
 */
package com.lornebex.radio.player;

import com.lornebex.radio.player.model.IPlayerDataSource;

public interface IRadioStreamPlayer {

    void reset();
    void release();

    boolean setDataSource(IPlayerDataSource dataSource);
    IPlayerDataSource getDataSource();

    void play();
    void stop();
    void mute();
    void pause();
    void setVolume(float leftVolume, float rightVolume);
    void seekTo(int seekTime);

    boolean isPlaying();

    void setPlayerStateListener(PlayerStateListener playerStateListener);

    interface PlayerStateListener {
        void onPlayerStateChanged(int currentState, int error, int errorExtra);
    }

}
