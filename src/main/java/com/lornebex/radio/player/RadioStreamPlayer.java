/*
 * Wraps an Android MediaPlayer in a state machine that keeps its own PlayerState code and reports
 * each change to one listener. setDataSource resets, loads the URL and starts an asynchronous
 * prepare without playback; play starts a prepared player, or prepares again with autoplay from
 * initialized, paused or stopped. Pause and mute both report PAUSED but tear the stream down
 * (stop, or reset and reload the URL), so resuming goes through a fresh prepare. MediaPlayer
 * prepared, completion and error events arrive through the listeners registered on itself.
 */
package com.lornebex.radio.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.lornebex.radio.player.model.IPlayerDataSource;

import java.io.IOException;

public class RadioStreamPlayer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, IRadioStreamPlayer {

    private static final String TAG = RadioStreamPlayer.class.getSimpleName();

    private IPlayerDataSource streamSource;

    private MediaPlayer mediaPlayer;
    private int seekTime;

    /**
     * Volume last requested through setVolume; 1 is full volume on each channel.
     */
    private float leftVolume = 1;
    private float rightVolume = 1;

    /**
     * Current PlayerState code; most transitions set it before the matching MediaPlayer call, so
     * the listener hears of the new state first.
     */
    private int playerState;
    /**
     * Set by playerPrepare; onPrepared starts playback only when true, so setDataSource preloads
     * silently while play prepares and then starts.
     */
    private boolean playOnPrepared;

    private IRadioStreamPlayer.PlayerStateListener playerStateListener;

    public RadioStreamPlayer(Context context) {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setVolume(leftVolume, rightVolume);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while audio plays; this needs the WAKE_LOCK
        // permission.
        this.mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // Sets the state to IDLE; no listener can be attached yet, so none is told.
        this.reset();
    }

    @Override
    public void reset() {
        this.mediaPlayer.reset();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        moveToState(PlayerState.STATE_IDLE);
    }

    @Override
    public void release() {
        // Every other method uses mediaPlayer, so the object must not be used after release.
        this.mediaPlayer.release();
        this.mediaPlayer = null;
        moveToState(PlayerState.STATE_END);
    }

    @Override
    public boolean setDataSource(IPlayerDataSource streamSource) {
        // A null source or empty URL returns false and leaves the previous source and state as
        // they were.
        if (streamSource != null) {
            String streamUrl = streamSource.getStreamUrl();
            if (!TextUtils.isEmpty(streamUrl)) {
                this.streamSource = streamSource;
                try {
                    // MediaPlayer takes a source only in IDLE, so a used player (after an error,
                    // say) is reset first.
                    reset();
                    moveToState(PlayerState.STATE_INITIALIZED);
                    mediaPlayer.setDataSource(streamUrl);
                    // Loads without autoplay; the state stays PREPARING until onPrepared.
                    playerPrepare(false);
                    return true;
                } catch (IOException | IllegalStateException e) {
                    // The player ends IDLE and false is returned, though streamSource already
                    // holds the new source.
                    reset();
                }
            }
        }
        return false;
    }

    @Override
    public IPlayerDataSource getDataSource() {
        return streamSource;
    }

    protected void playerStart() {
        moveToState(PlayerState.STATE_STARTED);
        mediaPlayer.start();
    }

    protected void playerPrepare(boolean playOnPrepared) {
        this.playOnPrepared = playOnPrepared;
        moveToState(PlayerState.STATE_PREPARING);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // If the state has moved on since prepareAsync, the late callback changes nothing.
        if (playerState == PlayerState.STATE_PREPARING) {
            moveToState(PlayerState.STATE_PREPARED);
            if (playOnPrepared) {
                play();
            }
        }
    }

    @Override
    public void play() {
        // STARTED and PLAYBACK_COMPLETED fall to default, so a repeated play call while playing
        // does nothing.
        switch (playerState) {
            case PlayerState.STATE_INITIALIZED:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_STOPPED:
                playerPrepare(true);
                break;
            case PlayerState.STATE_PREPARED:
                playerStart();
                break;
            case PlayerState.STATE_ERROR:
                reset();
                play();
                break;
            case PlayerState.STATE_IDLE:
            default:
                break;
        }
    }

    @Override
    public void stop() {
        // MediaPlayer stops only once prepared; a muted player holds no stream, and after an error
        // MediaPlayer also reports completion.
        switch (playerState) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_STARTED:
                moveToState(PlayerState.STATE_STOPPED);
                mediaPlayer.stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void mute() {
        // Unlike pause, this resets the MediaPlayer and reloads the same URL, leaving it
        // initialized so play prepares from scratch. streamSource is set here, as these states are
        // only reached after setDataSource stored one.
        switch (playerState) {
            case PlayerState.STATE_STARTED:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_PLAYBACK_COMPLETED:
                moveToState(PlayerState.STATE_PAUSED);
                this.mediaPlayer.reset();
                this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    mediaPlayer.setDataSource(streamSource.getStreamUrl());
                } catch (IOException e) {
                    // A failed reload leaves the player IDLE, so a later play does nothing until a
                    // new source is set.
                    reset();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void pause() {
        switch (playerState) {
            case PlayerState.STATE_STARTED:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_PLAYBACK_COMPLETED:
                moveToState(PlayerState.STATE_PAUSED);
                // Stopped rather than paused, as play prepares again from PAUSED.
                this.mediaPlayer.stop();
                break;
            default:
                break;
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        // Applied at once in any state.
        this.mediaPlayer.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void seekTo(int seekTime) {
        // Seeking is passed on only once the stream is prepared; in any other state the request is
        // dropped.
        switch (playerState) {
            case PlayerState.STATE_PREPARED:
            case PlayerState.STATE_STARTED:
            case PlayerState.STATE_PLAYBACK_COMPLETED:
                this.seekTime = seekTime;
                mediaPlayer.seekTo(seekTime);
                break;
            case PlayerState.STATE_IDLE:
            case PlayerState.STATE_INITIALIZED:
            case PlayerState.STATE_PREPARING:
            case PlayerState.STATE_PAUSED:
            case PlayerState.STATE_STOPPED:
            case PlayerState.STATE_ERROR:
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Pause and mute accept this state, so a finished stream can be torn down and later
        // prepared again.
        moveToState(PlayerState.STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int errorCode, int errorCodeExtra) {
        // Known codes are logged by name; any other code is only passed on to the listener.
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                Log.e(TAG, "MEDIA_ERROR_UNSUPPORTED");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED");
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                Log.e(TAG, "MEDIA_ERROR_TIMED_OUT");
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                Log.e(TAG, "MEDIA_ERROR_IO");
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                Log.e(TAG, "MEDIA_ERROR_MALFORMED");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.e(TAG, "MEDIA_ERROR_UNKNOWN");
                break;
            default:
                break;
        }
        moveToState(PlayerState.STATE_ERROR, errorCode, errorCodeExtra);
        // Returning false makes MediaPlayer also call onCompletion, so the listener sees ERROR
        // with the codes and then PLAYBACK_COMPLETED with zeros.
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // ignore
    }

    @Override
    public boolean isPlaying() {
        // Read from the tracked state, not from MediaPlayer.
        return playerState == PlayerState.STATE_STARTED;
    }

    protected void moveToState(int playerState) {
        // A plain transition reports 0 for both error values.
        moveToState(playerState, 0, 0);
    }

    protected void moveToState(int playerState, int error, int errorExtra) {
        this.playerState = playerState;
        // The listener is called synchronously; with none set, the change is only recorded.
        if (this.playerStateListener != null) {
            this.playerStateListener.onPlayerStateChanged(playerState, error, errorExtra);
        }
    }

    @Override
    public void setPlayerStateListener(IRadioStreamPlayer.PlayerStateListener playerStateListener) {
        // Only one listener is kept: a new one replaces the old, and null detaches it.
        this.playerStateListener = playerStateListener;
    }

}
