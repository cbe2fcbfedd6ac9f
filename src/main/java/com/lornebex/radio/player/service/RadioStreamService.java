/*
 * Background service that plays one radio stream and keeps it going with a foreground
 * notification, audio focus, a wifi lock and a becoming-noisy receiver. Commands arrive as start
 * Intents. ACTION_LINK registers the client's ResultReceiver and, on first use, resolves the
 * stream URL through RadioStreamUrlLoader and hands it to the player; play, pause, stop and volume
 * then drive moveToState. Player progress comes back through onPlayerStateChanged, which acquires
 * or releases the platform resources, and focus changes arrive through AudioFocusable. Each
 * moveToState sends the new RADIO_SERVICE_STATE_ code to the linked client.
 */
package com.lornebex.radio.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lornebex.radio.api.EquidiaStreamInfo;
import com.lornebex.radio.player.IRadioStreamPlayer;
import com.lornebex.radio.player.PlayerState;
import com.lornebex.radio.player.RadioStreamPlayer;
import com.lornebex.radio.player.model.RadioStreamSource;
import com.lornebex.radio.player.notification.NotificationHelper;

public class RadioStreamService extends Service implements AudioFocusHelper.AudioFocusable,
        IRadioStreamPlayer.PlayerStateListener{

    private static final String TAG = "RadioStreamService";
    public static final float DUCK_VOLUME = 0.1f;

    /**
     * True between onCreate and onDestroy. Because it is static, it can be read without a service
     * reference.
     */
    public static boolean started = false;

    protected AudioFocusHelper audioFocusHelper;
    private WifiManager.WifiLock wifiLock;
    protected NotificationHelper notification;
    protected BecomingNoisyHelper becomingNoisyHelper;

    /**
     * Set on focus loss to whether the player was playing at that moment. After full focus
     * returns, configureAndStartPlayer resumes playback only when this is true.
     */
    private boolean playOnFocused;
    /**
     * Focus state, using the AF_ constants. It starts with no focus and becomes AF_FOCUSED only
     * through a granted request or a gain callback.
     */
    private int audioFocus = AudioFocusHelper.AF_NO_FOCUS_NO_DUCK;
    /**
     * Autoplay flag from the ACTION_LINK intent, read when the player reports STATE_PREPARED while
     * still LOADING.
     */
    private boolean playOnLoad;
    /**
     * Last volume set through ACTION_VOLUME, restored when full focus returns after ducking.
     */
    private float streamVolume = 1.0f;

    /**
     * Radio player instance
     */
    protected IRadioStreamPlayer player;

    protected ResultReceiver callback;

    public static final int RADIO_SERVICE_STATE_NOT_INIT =  0;
    public static final int RADIO_SERVICE_STATE_LOADING  =  1;
    public static final int RADIO_SERVICE_STATE_ON       =  2;
    public static final int RADIO_SERVICE_STATE_OFF      =  3;
    public static final int RADIO_SERVICE_STATE_STOP     =  4;

    /**
     * State reported to clients. NOT_INIT also makes the next ACTION_LINK initialise the stream
     * again.
     */
    private int radioServiceState = RADIO_SERVICE_STATE_NOT_INIT;

    /**
     * Kept after the first successful load, so re-initialising after a player error skips the
     * network lookup and goes straight to setDataSource.
     */
    private EquidiaStreamInfo mStreamInfo;

    @Override
    public void onCreate() {
        super.onCreate();
        started = true;
        player = new RadioStreamPlayer(this);
        player.setPlayerStateListener(this);

        // Created here but acquired only on STATE_STARTED and released on STATE_PAUSED, on error
        // and on destroy.
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "equidia_lock");

        notification = new NotificationHelper(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        becomingNoisyHelper = new BecomingNoisyHelper(this);
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "onStartCommand: " + action);
            switch (action) {
                case PlayAction.ACTION_LINK:
                    onLinkToService(intent);
                    break;
                case PlayAction.ACTION_PLAY:
                    // Play is ignored until audio focus is held; muted, it asks again, since another
                    // app may have taken the focus for good.
                    if (radioServiceState == RADIO_SERVICE_STATE_OFF)
                        tryToGetAudioFocus();
                    if (audioFocus == AudioFocusHelper.AF_FOCUSED)
                        moveToState(RADIO_SERVICE_STATE_ON);
                    break;
                case PlayAction.ACTION_PAUSE:
                    // Pause before any load has started is ignored. Otherwise the service moves to
                    // OFF, which calls player.mute() rather than stop().
                    if (radioServiceState != RADIO_SERVICE_STATE_NOT_INIT)
                        moveToState(RADIO_SERVICE_STATE_OFF);

                    break;
                case PlayAction.ACTION_STOP:
                    moveToState(RADIO_SERVICE_STATE_STOP);
                    // stopSelf leads to onDestroy, which releases the player, notification, focus,
                    // wifi lock and noisy receiver.
                    stopSelf();
                    break;
                case PlayAction.ACTION_VOLUME:
                    streamVolume = intent.getFloatExtra(PlayAction.EXTRA_VOLUME, 1.0f);
                    // Negative values are clamped, so -0.5 becomes 0; values above 1.0 pass
                    // through unchanged.
                    if(streamVolume < 0) streamVolume = 0;
                    player.setVolume(streamVolume, streamVolume);
                    break;
                default:
                    //Bad intent
                    break;
            }
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return Service.START_REDELIVER_INTENT;
    }

    protected void onLinkToService(Intent intent) {
        ResultReceiver responseReceiver = intent.getParcelableExtra(PlayAction.EXTRA_CALLBACK);
        Log.d(TAG, "onLinkToService: " + responseReceiver);
        // A link without a receiver keeps the one registered before. A new receiver replaces the
        // old, so only the latest client gets state updates.
        if (responseReceiver != null) {
            callback = responseReceiver;
        }

        if (radioServiceState == RADIO_SERVICE_STATE_NOT_INIT) {
            //First run
            moveToState(RADIO_SERVICE_STATE_LOADING);
            String radioUrl = intent.getStringExtra(PlayAction.EXTRA_RADIO_URL);
            boolean playOnLoad = intent.getBooleanExtra(PlayAction.EXTRA_PLAY_ON_LOAD, false);
            initRadioStreamUrl(radioUrl, playOnLoad);
        }else {
            //Already initialized: report the current state
            callback();
        }
    }

    protected void initRadioStreamUrl(String radioUrl, boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
        if (mStreamInfo == null) {
            // A new loader is made for each load. Its callbacks fire later, after this method has
            // returned.
            new RadioStreamUrlLoader().loadStreamUrl(radioUrl, new RadioStreamUrlLoader.Callback() {
                @Override
                public void onSuccess(EquidiaStreamInfo streamInfo) {
                    mStreamInfo = streamInfo;
                    // A service stopped during the load has released its player.
                    if (player != null)
                        player.setDataSource(new RadioStreamSource(streamInfo.stream_url));
                }

                @Override
                public void onError(int status, Throwable t) {
                    Log.e(TAG, "initRadioStreamUrl onError: " + status, t);
                    // Back to NOT_INIT, so the next ACTION_LINK retries the load; the client
                    // learns this through the callback.
                    moveToState(RADIO_SERVICE_STATE_NOT_INIT);
                }
            });
        } else {
            player.setDataSource(new RadioStreamSource(mStreamInfo.stream_url));
        }

    }

    /**
     * Stores the state first, then makes the matching player call, then reports to the client.
     * LOADING and NOT_INIT make no player call. ON, OFF and STOP need a non-null player.
     */
    protected void moveToState(int newState) {
        radioServiceState = newState;
        switch (radioServiceState) {
            case RADIO_SERVICE_STATE_ON:
                player.play();
                break;
            case RADIO_SERVICE_STATE_OFF:
                player.mute();
                break;
            case RADIO_SERVICE_STATE_STOP:
                player.stop();
                break;
        }
        callback();
    }

    /**
     * Player state updates
     * @param state Radio player state
     */
    @Override
    public void onPlayerStateChanged(int state, int what, int extra) {
        // A non-zero what marks an error, and state is then ignored.
        if (what == 0) {
            switch(state){
                case PlayerState.STATE_PREPARING:
                    // Loading: show background loading notification
                    startForeground(NotificationHelper.NOTIFICATION_ID, notification.updateNotification());
                    break;
                case PlayerState.STATE_PREPARED:
                    // Prepared:
                    // Request Audio focus
                    // Play if autoplay was requested and focus is held, otherwise mute
                    tryToGetAudioFocus();
                    // Autoplay needs both the request flag and granted focus; anything else ends
                    // muted. Only the load ends here: a prepare that resumes after a mute plays on.
                    if (radioServiceState == RADIO_SERVICE_STATE_LOADING)
                        moveToState(playOnLoad && audioFocus == AudioFocusHelper.AF_FOCUSED ? RADIO_SERVICE_STATE_ON : RADIO_SERVICE_STATE_OFF);
                    break;
                case PlayerState.STATE_STARTED:
                    // Playing:
                    // Request Audio focus
                    // Move to foreground state
                    // Take wifilock
                    // Update notification
                    // register becomingNoisyReceiver
                    tryToGetAudioFocus();
                    // true selects the mute action, since playback has begun.
                    startForeground(NotificationHelper.NOTIFICATION_ID, notification.updateNotification(true));
                    setWifiLockEnabled(true);
                    becomingNoisyHelper.onPlay();
                    break;
                case PlayerState.STATE_PAUSED:
                    // Paused (muted):
                    // Move to background state
                    // Give up wifilock
                    // Update notification
                    // unregister becomingNoisyReceiver
                    notification.updateNotification(false);
                    // false drops foreground status but keeps the paused notification, so the user
                    // can resume from it.
                    stopForeground(false);
                    setWifiLockEnabled(false);
                    becomingNoisyHelper.onStop();
                    break;
            }
        } else {
            onPlayerError(what, extra);
        }
    }

    /**
     * Moves to "not init" state.
     * Releases resources and cancels the notification.
     * @param what int
     * @param extra int
     */
    protected void onPlayerError(int what, int extra) {
        // false keeps the player object. A later ACTION_LINK finds NOT_INIT and gives it the
        // cached URL again.
        relaxResources(false);
        moveToState(RADIO_SERVICE_STATE_NOT_INIT);
    }

    /**
     * Applies the current focus state. With no focus it mutes through OFF; with duck focus it
     * lowers the volume to DUCK_VOLUME (0.1); with full focus it restores streamVolume and, if
     * playOnFocused is set, restarts a player that isn't playing.
     */
    private void configureAndStartPlayer() {
        switch (audioFocus) {
            case AudioFocusHelper.AF_NO_FOCUS_NO_DUCK:
                moveToState(RADIO_SERVICE_STATE_OFF);
                break;
            case AudioFocusHelper.AF_NO_FOCUS_CAN_DUCK:
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            default:
                try {
                    player.setVolume(streamVolume, streamVolume);
                    if (!player.isPlaying() && playOnFocused) {
                        moveToState(RADIO_SERVICE_STATE_ON);
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }catch (Throwable t){
                    t.printStackTrace();
                }

        }
    }
    /**
     * Requests audio focus if it is not already held.
     */
    private void tryToGetAudioFocus() {
        // Skips the system call when focus is already held. A refused request leaves audioFocus
        // unchanged.
        if (audioFocus != AudioFocusHelper.AF_FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus())
            audioFocus = AudioFocusHelper.AF_FOCUSED;
    }

    private void giveUpAudioFocus() {
        // Only a granted abandon clears the tracked focus; otherwise audioFocus stays AF_FOCUSED.
        if (audioFocus == AudioFocusHelper.AF_FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus())
            audioFocus = AudioFocusHelper.AF_NO_FOCUS_NO_DUCK;
    }

    @Override
    public void onGainedAudioFocus() {
        audioFocus = AudioFocusHelper.AF_FOCUSED;
        configureAndStartPlayer();
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        audioFocus = canDuck ? AudioFocusHelper.AF_NO_FOCUS_CAN_DUCK :
                AudioFocusHelper.AF_NO_FOCUS_NO_DUCK;
        // Saved before configureAndStartPlayer runs. For example: while playing, a transient loss
        // sets playOnFocused true and moves to OFF; the next gain restores the volume and moves to
        // ON if the player no longer reports playing. A loss while silent changes nothing else.
        playOnFocused = player != null && player.isPlaying();
        if (playOnFocused)
            configureAndStartPlayer();
    }

    protected void setWifiLockEnabled(boolean acquire) {
        if (acquire) {
            wifiLock.acquire();
        } else if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    protected void callback(){
        // Sends the state code as the resultCode, with no Bundle; nothing is sent before a client
        // links.
        if(callback != null)
            callback.send(radioServiceState, null);
    }

    /**
     * releasePlayer true is used on destroy: it detaches the listener and nulls player, which is
     * why the loader's success callback checks player. The notification, focus, wifi lock and
     * foreground status are released in both cases.
     */
    protected void relaxResources(boolean releasePlayer) {
        if (releasePlayer){
            player.release();
            player.setPlayerStateListener(null);
            player = null;
        }
        notification.cancelNotification();
        giveUpAudioFocus();
        setWifiLockEnabled(false);
        stopForeground(true);
    }

    @Override
    public void onDestroy() {
        relaxResources(true);
        // relaxResources doesn't touch the noisy receiver, so it is removed here; onStop tolerates
        // a receiver that isn't registered.
        becomingNoisyHelper.onStop();
        started = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound. All communication goes through start intents and the
        // ResultReceiver.
        return null;
    }

    /**
     * Maps enabled to ACTION_PLAY or ACTION_PAUSE and sends it as a start command, which also
     * creates the service if it isn't running.
     */
    public static void setRadioEnabled(Context context, boolean enabled) {
        Intent intent = new Intent(context, RadioStreamService.class);
        intent.setAction(enabled ? PlayAction.ACTION_PLAY : PlayAction.ACTION_PAUSE);
        context.startService(intent);

    }
}
