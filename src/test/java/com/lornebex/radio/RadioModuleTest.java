/*
 * Runs RadioModule against a real RadioStreamService under Robolectric, with a MockWebServer
 * answering the radio's HTTP calls and ShadowMediaPlayer doing the playback. A module call only
 * queues an intent. deliver hands it to the one service built through a ServiceController and
 * idles the main looper, and await keeps idling while OkHttp threads finish their work. Every
 * state that the service reports reaches the mocked device event emitter and is appended to
 * states, so the tests compare whole sequences. serve must run before any link that should load,
 * because it queues, in order, the two JSON responses the load asks for.
 */
package com.lornebex.radio;

import static com.lornebex.radio.player.service.RadioStreamService.RADIO_SERVICE_STATE_LOADING;
import static com.lornebex.radio.player.service.RadioStreamService.RADIO_SERVICE_STATE_NOT_INIT;
import static com.lornebex.radio.player.service.RadioStreamService.RADIO_SERVICE_STATE_OFF;
import static com.lornebex.radio.player.service.RadioStreamService.RADIO_SERVICE_STATE_ON;
import static com.lornebex.radio.player.service.RadioStreamService.RADIO_SERVICE_STATE_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lornebex.AppPackage;
import com.lornebex.MainActivity;
import com.lornebex.radio.api.ErrorMessage;
import com.lornebex.radio.api.ServiceBaseCallback;
import com.lornebex.radio.player.IRadioStreamPlayer;
import com.lornebex.radio.player.notification.NotificationHelper;
import com.lornebex.radio.player.service.PlayAction;
import com.lornebex.radio.player.service.RadioStreamService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RadioModuleTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Every RADIO_STATE_EVENT value in arrival order. The tests compare whole lists, so one extra
     * or missing report fails them.
     */
    private final List<Integer> states = new ArrayList<>();
    private String streamUrl;
    /**
     * The most recently created MediaPlayer, set by the create listener in setUp.
     */
    private MediaPlayer mediaPlayer;
    private RadioModule module;
    /**
     * Built on the first deliver and reused afterwards, so each later intent reaches the same
     * service instance, as repeated startService calls would. stopAndDestroy clears it so that the
     * next deliver builds a fresh service.
     */
    private ServiceController<RadioStreamService> service;

    @Before
    public void setUp() {
        // The hosts' parts: a stream that MediaPlayer can play, and React Native's bridge.
        streamUrl = server.url("/stream.mp3").toString();
        // MediaInfo takes a duration of 3600000 ms and a preparation delay of 0, so prepare
        // completes as soon as the looper runs. linkUntilPreparing replaces this with a delay of
        // 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            mediaPlayer = player;
            // As on a device, a call in a state that MediaPlayer forbids fails.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });

        // The mocked catalyst supplies only what the context and the emitter lookup need: a queue
        // configuration and an event emitter.
        CatalystInstance catalyst = mock(CatalystInstance.class);
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        // The lambda stands in for RCTDeviceEventEmitter.emit(name, data). Each call checks the
        // event name and appends the state to states.
        when(catalyst.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)).thenReturn((name, data) -> {
            assertEquals(RadioModule.RADIO_STATE_EVENT, name);
            states.add((Integer) data);
        });
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.initializeWithInstance(catalyst);
        // Taking the module from AppPackage also checks that the package registers a module under
        // the name "RadioModule".
        module = (RadioModule) new AppPackage().createNativeModules(reactContext).stream()
                .filter(m -> m.getName().equals("RadioModule")).findFirst().get();
    }

    private void serve() {
        // The first body answers the radio URL with the address of /info, and the second answers
        // /info with the stream URL that ShadowMediaPlayer knows. MockWebServer hands out queued
        // responses in request order, so this order has to match the order of the load's calls.
        server.enqueue(new MockResponse().setBody("{\"content\":{\"launchData\":{\"url\":\"" + server.url("/info") + "\"}}}"));
        server.enqueue(new MockResponse().setBody("{\"stream_url\":\"" + streamUrl + "\"}"));
    }

    /** Android's part: it starts the service with the intent that the module sent. */
    private void deliver() {
        // Takes the next intent that was passed to startService, in the order they were sent.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // create runs onCreate once. Every later intent goes to the same instance, as
            // startService does for a service that is already running.
            service = Robolectric.buildService(RadioStreamService.class, intent).create();
        }
        // Calls onStartCommand with flags 0 and startId 0, then idles so that anything the service
        // posted has run before the caller's asserts.
        service.withIntent(intent).startCommand(0, 0);
        idle();
    }

    private void idle() {
        // Runs every task queued on the paused main looper, including the receiver's results and
        // MediaPlayer callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what OkHttp's threads post to the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds in all, each followed by idle so that
        // callbacks posted from OkHttp threads run. The final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private void link(String radioUrl, boolean playOnLoad) throws InterruptedException {
        module.link(radioUrl, playOnLoad);
        deliver();
        // Waits until the last reported state is no longer LOADING, meaning the load has ended in
        // ON, OFF or NOT_INIT. A state must already have been reported by then, because get on an
        // empty list throws.
        await(() -> states.get(states.size() - 1) != RADIO_SERVICE_STATE_LOADING);
    }

    private void link(boolean playOnLoad) throws InterruptedException {
        link(server.url("/radio").toString(), playOnLoad);
    }

    /** Links with a stream whose prepare lasts a second, and returns while the player prepares. */
    private void linkUntilPreparing() throws InterruptedException {
        // A preparation delay of 1000 ms keeps the player in PREPARING until the looper clock is
        // advanced by a second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(streamUrl), new ShadowMediaPlayer.MediaInfo(3600000, 1000));
        serve();
        module.link(server.url("/radio").toString(), true);
        deliver();
        // The condition covers the network answers and the player's creation together; the player
        // only exists once the stream URL has arrived.
        await(() -> mediaPlayer != null && shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.PREPARING);
    }

    /** The service logs each load error with its status and error object. */
    private static ShadowLog.LogItem lastError() {
        // Takes the newest entry under the service's log tag, so the error tests rely on the error
        // being the last line logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RadioStreamService");
        return logs.get(logs.size() - 1);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // The listener from the service's most recent focus request. Calling it plays the part of
        // the system changing the audio focus.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    private Notification notification() {
        // Returns null when no notification is shown under NOTIFICATION_ID, which is what
        // assertReleased expects.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.NOTIFICATION_ID);
    }

    private void assertReleased() {
        assertNull(notification());
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        // The wifi lock is read by reflection from the service's private wifiLock field, because
        // the shadows offer no other view of it.
        assertFalse(((WifiManager.WifiLock) ReflectionHelpers.getField(service.get(), "wifiLock")).isHeld());
    }

    private static void assertServiceActions(Notification notification, String... actions) {
        // The counts are compared first, so a missing or extra button fails before the loop
        // indexes into the actions.
        assertEquals(actions.length, notification.actions.length);
        for (int i = 0; i < actions.length; i++) {
            // Each button must be a service PendingIntent aimed at RadioStreamService and carrying
            // the expected action, in the given order.
            ShadowPendingIntent pendingIntent = shadowOf(notification.actions[i].actionIntent);
            assertTrue(pendingIntent.isServiceIntent());
            assertEquals(RadioStreamService.class.getName(), pendingIntent.getSavedIntent().getComponent().getClassName());
            assertEquals(actions[i], pendingIntent.getSavedIntent().getAction());
        }
    }

    @Test
    public void linkLoadsTheStreamAndASecondLinkOnlyReports() throws Exception {
        serve();
        link(true);
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_ON), states);
        assertTrue(mediaPlayer.isPlaying());
        // takeRequest returns requests in the order they arrived: first the radio URL, asked for
        // as JSON, then the info URL taken from the first response.
        RecordedRequest secretUrlInfo = server.takeRequest();
        assertEquals("/radio", secretUrlInfo.getPath());
        assertEquals("application/json", secretUrlInfo.getHeader("Accept"));
        assertEquals("/info", server.takeRequest().getPath());

        // A link to another URL on a service that has already loaded reports its current state,
        // ON, and makes no request; the request count stays at the two from the first load.
        module.link(server.url("/other").toString(), false);
        deliver();
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_ON, RADIO_SERVICE_STATE_ON), states);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void loadErrorsReturnToNotInitAndALaterLinkRetries() throws Exception {
        String closedUrl;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the link's connection is expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedUrl = "http://localhost:" + socket.getLocalPort() + "/radio";
        }
        link(closedUrl, true);
        // The test expects a connection failure to be logged with EXCEPTION_INTERNAL as its
        // status.
        assertTrue(lastError().msg.endsWith(": " + ServiceBaseCallback.EXCEPTION_INTERNAL));

        // For an HTTP 500 with a JSON error body, the test expects the log to carry status 500 and
        // an ErrorMessage parsed from the body, with code 42 and the toString "radio down".
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":42,\"message\":\"radio down\"}"));
        link(true);
        ShadowLog.LogItem error = lastError();
        assertTrue(error.msg.endsWith(": 500"));
        assertEquals(42, ((ErrorMessage) error.throwable).code);
        assertEquals("radio down", error.throwable.toString());

        // After two failures that each ended in NOT_INIT, a third link loads. Because playOnLoad
        // is false, it ends at OFF rather than ON.
        serve();
        link(false);
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_NOT_INIT,
                RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_NOT_INIT,
                RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_OFF), states);
    }

    @Test
    public void controlsNeedFocusAndStopReleasesEverything() throws Exception {
        // A pause before the first link is ignored, so the link still loads.
        module.setRadioEnabled(false);
        deliver();
        // The next focus request fails, so this load ends at OFF even though playOnLoad is true.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        serve();
        link(true);
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_OFF), states);

        // While focus is not granted, enabling adds no state: the list keeps its two entries and
        // the player stays silent.
        module.setRadioEnabled(true);
        deliver();
        assertEquals(2, states.size());
        assertFalse(mediaPlayer.isPlaying());

        // The focus gain itself reports no state. Each of the three calls after it adds one,
        // giving ON, OFF, ON.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        module.setRadioEnabled(true);
        deliver();
        module.setRadioEnabled(false);
        deliver();
        module.setRadioEnabled(true);
        deliver();
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_OFF,
                RADIO_SERVICE_STATE_ON, RADIO_SERVICE_STATE_OFF, RADIO_SERVICE_STATE_ON), states);
        assertTrue(mediaPlayer.isPlaying());

        // The player's pause, which the service leaves to mute, resumes with play as well.
        IRadioStreamPlayer player = ReflectionHelpers.getField(service.get(), "player");
        // The player is called directly, bypassing the service, so no intent is sent and no state
        // is reported.
        player.pause();
        player.play();
        idle();
        assertTrue(mediaPlayer.isPlaying());

        // A negative volume is expected to reach MediaPlayer as 0, its lowest value.
        module.setVolume(-0.5f);
        deliver();
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        // stop must report STOP and make the service stop itself; destroy then has to bring
        // MediaPlayer to END and release everything that assertReleased checks.
        module.stop();
        deliver();
        assertEquals(RADIO_SERVICE_STATE_STOP, (int) states.get(states.size() - 1));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertReleased();
    }

    @Test
    public void notificationFollowsThePlayer() throws Exception {
        // While the player prepares, the notification shows indeterminate progress, has no action
        // buttons and opens MainActivity.
        linkUntilPreparing();
        Notification loading = notification();
        assertTrue(loading.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertNull(loading.actions);
        assertEquals(MainActivity.class.getName(), shadowOf(loading.contentIntent).getSavedIntent().getComponent().getClassName());

        // Advancing the clock by the 1000 ms preparation delay completes prepare. The playing
        // notification then offers pause and stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertServiceActions(notification(), PlayAction.ACTION_PAUSE, PlayAction.ACTION_STOP);

        // Turning the radio off swaps the pause button for play, and stop stays in place.
        module.setRadioEnabled(false);
        deliver();
        assertServiceActions(notification(), PlayAction.ACTION_PLAY, PlayAction.ACTION_STOP);
    }

    @Test
    public void focusLossMutesDucksAndResumesAndNoiseMutes() throws Exception {
        serve();
        link(true);
        // The volume is set to 0.5 first, so the test can see ducking return to that value.
        module.setVolume(0.5f);
        deliver();

        // A loss that allows ducking lowers the volume to DUCK_VOLUME without pausing, and the
        // next gain restores the 0.5 set before.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(RadioStreamService.DUCK_VOLUME, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        // A full loss pauses the player and the following gain resumes it. The idle calls run the
        // posted callbacks before each check.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(mediaPlayer.isPlaying());
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(mediaPlayer.isPlaying());

        // The noisy broadcast leads to a started-service intent, which deliver passes to the
        // service, and the player ends up paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        deliver();
        assertFalse(mediaPlayer.isPlaying());

        // Another app takes the focus for good; play asks for it again.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        module.setRadioEnabled(true);
        deliver();
        assertTrue(mediaPlayer.isPlaying());
        // Volume and ducking report nothing. The first full loss gives OFF and its gain ON, the
        // noisy pause gives OFF, the second loss adds nothing, and the final enable gives ON.
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_ON,
                RADIO_SERVICE_STATE_OFF, RADIO_SERVICE_STATE_ON, RADIO_SERVICE_STATE_OFF,
                RADIO_SERVICE_STATE_ON), states);
    }

    /**
     * Clearing service makes the next deliver build a new service, as a startService after
     * destruction would.
     */
    private void stopAndDestroy() {
        module.stop();
        deliver();
        service.destroy();
        service = null;
    }

    @Test
    public void stopEndsTheServiceWhileLoadingMutedOrPreparing() throws Exception {
        // Stopped before the stream's URL has come; the load ends after the service.
        serve();
        // The link reports LOADING and starts the network calls. Stop is delivered before any
        // await, so STOP follows LOADING directly.
        module.link(server.url("/radio").toString(), true);
        deliver();
        RadioStreamService stopped = service.get();
        stopAndDestroy();
        // Waits until the destroyed instance has stored its stream info, so the old load's
        // requests have finished before the next part queues its own responses. The expected list
        // shows no state coming from that late answer.
        await(() -> ReflectionHelpers.getField(stopped, "mStreamInfo") != null);

        serve();
        link(true);
        module.setRadioEnabled(false);
        deliver();
        // A service turned off after loading stops as well, reporting STOP after its ON and OFF.
        stopAndDestroy();

        linkUntilPreparing();
        stopAndDestroy();
        // Three rounds: stopped while loading, stopped while off, and stopped while the player
        // prepared, each round ending at STOP.
        assertEquals(List.of(RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_STOP,
                RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_ON, RADIO_SERVICE_STATE_OFF, RADIO_SERVICE_STATE_STOP,
                RADIO_SERVICE_STATE_LOADING, RADIO_SERVICE_STATE_STOP), states);
    }

    @Test
    public void playerErrorReleasesAndALaterLinkPlaysAgain() throws Exception {
        serve();
        link(true);
        // A server-died error is expected to bring the state back to NOT_INIT and release the
        // notification, the focus and the wifi lock.
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(RADIO_SERVICE_STATE_NOT_INIT, (int) states.get(states.size() - 1));
        assertReleased();

        // No responses are queued for this link, yet the test expects it to reach ON with a
        // playing player.
        link(true);
        assertEquals(RADIO_SERVICE_STATE_ON, (int) states.get(states.size() - 1));
        assertTrue(mediaPlayer.isPlaying());

        // A stop after an error, when MediaPlayer has also reported completion, still ends at STOP.
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The error listener has just run on the new player, and stop must still end at STOP.
        module.stop();
        deliver();
        assertEquals(RADIO_SERVICE_STATE_STOP, (int) states.get(states.size() - 1));
    }
}
