/*
 * Drives TelecHid against a loopback server socket that plays the TV box, checking both the
 * listener states and the text lines written on the wire. The listener callbacks are posted to the
 * main looper, so they only land in the states list when a test idles that looper, which is what
 * await does. The helper chain is fixed: accepted opens the socket and reads the app-name line,
 * connected then replies "OK" and reads the enable line, and every test reads the remaining lines
 * strictly in the order they were sent.
 */
package fr.eltaren.teleclib;

import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_CONNECTED;
import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_CONNECTING;
import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_CONNECT_ERROR;
import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_CONNECT_TIMEOUT;
import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_DISCONNECTED;
import static fr.eltaren.teleclib.TelecHid.TelecHidState.STATE_DROPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelecHidTest {

    /**
     * Numeric loopback address string, the same interface the device socket binds to.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /** The TV box: it accepts the remote by sending one line, then reads what the remote writes. */
    private final ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    /**
     * Filled only while the main looper is idled, so reading it without idling first can miss
     * transitions.
     */
    private final List<TelecHid.TelecHidState> states = new ArrayList<>();
    // TelecHid holds its listener weakly.
    private final TelecHid.TelecHidListener listener = (telecHid, newState) -> states.add(newState);
    private Socket remote;
    private BufferedReader lines;

    /**
     * Declared to throw because the device field initializer can throw IOException.
     */
    public TelecHidTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        // connectFailures closes the device itself; closing it a second time here has no effect.
        device.close();
    }

    private TelecHid hid(int port) throws Exception {
        return new TelecHid("Box app", LOOPBACK, port, listener);
    }

    /** Runs the listener calls that TelecHid posts, up to the given state. */
    private void await(TelecHid.TelecHidState state) throws InterruptedException {
        // At most 200 rounds: about 2 s of real time for socket threads, and 20 s of looper time
        // for posted callbacks and timeouts.
        for (int i = 0; i < 200 && !states.contains(state); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The state must also be the latest one, so any transition after it fails the check.
        assertEquals(state, states.get(states.size() - 1));
    }

    /** Connects a TelecHid to the device, which reads the app's name as the first line. */
    private TelecHid accepted(int timeout) throws Exception {
        TelecHid hid = hid(device.getLocalPort());
        hid.connect(timeout);
        remote = device.accept();
        lines = new BufferedReader(new InputStreamReader(remote.getInputStream(), StandardCharsets.UTF_8));
        await(STATE_CONNECTING);
        assertEquals("appName Box app", lines.readLine());
        return hid;
    }

    private TelecHid connected() throws Exception {
        TelecHid hid = accepted(30);
        OutputStream out = remote.getOutputStream();
        out.write("OK\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        await(STATE_CONNECTED);
        assertEquals("setTelecEnabled 1", lines.readLine());
        return hid;
    }

    private void assertSent(String... expected) throws Exception {
        for (String line : expected) {
            assertEquals(line, lines.readLine());
        }
    }

    /**
     * The three zero lines sent when a key is released.
     */
    private static final String[] RELEASE = {"sendTelecKey 0", "sendTelecKeycode 0", "sendDesktopKey 0"};

    /**
     * For example, press(92) gives "sendTelecKeycode 92" followed by the three RELEASE lines.
     */
    private static String[] press(int telecKeycode) {
        List<String> sent = new ArrayList<>();
        sent.add("sendTelecKeycode " + telecKeycode);
        sent.addAll(Arrays.asList(RELEASE));
        return sent.toArray(new String[0]);
    }

    @Test
    public void connectsRefusesASecondConnectAndDisconnects() throws Exception {
        TelecHid hid = connected();
        assertEquals(Arrays.asList(STATE_CONNECTING, STATE_CONNECTED), states);
        // A second connect on a connected instance must throw rather than open another socket.
        assertThrows(TelecHidException.class, () -> hid.connect(30));

        hid.disconnect();
        await(STATE_DISCONNECTED);
        // End of stream shows that disconnect closed the socket.
        assertNull(lines.readLine());
    }

    @Test
    public void connectFailures() throws Exception {
        // 70000 is above the highest TCP port, 65535, so construction fails.
        assertThrows(Exception.class, () -> hid(70000));

        int closedPort = device.getLocalPort();
        device.close();
        // Nothing listens on the freed port, so the connection is refused; no DISCONNECTED
        // follows.
        hid(closedPort).connect(30);
        await(STATE_CONNECT_ERROR);
        assertEquals(Arrays.asList(STATE_CONNECTING, STATE_CONNECT_ERROR), states);
    }

    @Test
    public void aDeviceThatNeverAnswersTimesOut() throws Exception {
        accepted(5);
        // The argument works as seconds of looper time: four idle seconds still leave only
        // CONNECTING, and the fifth second fires the timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList(STATE_CONNECTING), states);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(STATE_DISCONNECTED);
        assertEquals(Arrays.asList(STATE_CONNECTING, STATE_CONNECT_TIMEOUT, STATE_DISCONNECTED), states);
        assertNull(lines.readLine());
    }

    @Test
    public void theDeviceClosingDrops() throws Exception {
        connected();
        // The peer closing without any disconnect call yields DROPPED before DISCONNECTED.
        remote.close();
        await(STATE_DISCONNECTED);
        assertEquals(Arrays.asList(STATE_CONNECTING, STATE_CONNECTED, STATE_DROPPED, STATE_DISCONNECTED), states);
    }

    @Test
    public void keysAreMappedAndReleased() throws Exception {
        TelecHid hid = connected();
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_GREEN)));
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // Three downs produce three different command kinds, one line each, with no release lines
        // between them.
        assertSent("sendTelecKeycode 40", "sendDesktopKey 8", "sendTelecKey 233");
        // Only the ACTION_UP of the volume key emits the release.
        assertSent(RELEASE);

        assertFalse(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // ACTION_MULTIPLE is refused even for a mapped key, which the next line accepts as a plain
        // down.
        assertFalse(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_POWER)));
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        assertSent("sendTelecKey 48");
    }

    @Test
    public void tuneToChannelSendsEachDigit() throws Exception {
        TelecHid hid = connected();
        assertTrue(hid.tuneToChannel(42));
        // Each digit is sent as its own press; here 4 maps to 92 and 2 to 90, which fits 88 plus
        // the digit.
        assertSent(press(92));
        assertSent(press(90));
        assertTrue(hid.tuneToChannel(7));
        assertSent(press(95));
        assertTrue(hid.tuneToChannel(123));
        assertSent(press(89));
        assertSent(press(90));
        assertSent(press(91));

        // Out of range values return false and write nothing, so the next line read is the one
        // from the key-0 event.
        assertFalse(hid.tuneToChannel(-1));
        assertFalse(hid.tuneToChannel(1001));
        assertTrue(hid.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0)));
        // A plain 0 key sends 98, not 88, and being only a down it is followed by no release.
        assertSent("sendTelecKeycode 98");
    }
}
