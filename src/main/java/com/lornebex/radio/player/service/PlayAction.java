/*
 * Shared action names and extra keys on which RadioStreamService's onStartCommand dispatches.
 * Clients and the notification build their start Intents with these values.
 */
package com.lornebex.radio.player.service;

public interface PlayAction {
    String ACTION_LINK = "ACTION_LINK";
    String ACTION_VOLUME = "ACTION_VOLUME";
    String ACTION_PLAY = "ACTION_PLAY";
    String ACTION_PAUSE = "ACTION_PAUSE";
    String ACTION_STOP = "ACTION_STOP";

    String EXTRA_CALLBACK = "EXTRA_CALLBACK";
    String EXTRA_RADIO_URL = "EXTRA_RADIO_URL";
    String EXTRA_PLAY_ON_LOAD = "EXTRA_PLAY_ON_LOAD";
    String EXTRA_VOLUME = "EXTRA_VOLUME";
}
