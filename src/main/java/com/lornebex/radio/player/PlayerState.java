/*
 * Player state codes: negatives are end, error and completion; zero is idle, with no source
 * loaded.
 */
package com.lornebex.radio.player;

public interface PlayerState {

    int STATE_END = -3;
    int STATE_ERROR = -2;
    int STATE_PLAYBACK_COMPLETED = -1;
    int STATE_IDLE = 0;
    int STATE_INITIALIZED = 1;
    int STATE_PREPARING = 2;
    int STATE_PREPARED = 3;
    int STATE_STARTED = 4;
    int STATE_PAUSED = 5;
    int STATE_STOPPED = 6;

}
