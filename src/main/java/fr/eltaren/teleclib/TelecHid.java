package fr.eltaren.teleclib;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;

/**
 * TelecHid allows to send telec keys, keycodes and desktop keys to the host
 */
public class TelecHid {

	/**
	 * Enum which represent connection states
	 */
	public enum TelecHidState {
		STATE_DISCONNECTED,
		STATE_CONNECTING,
		STATE_CONNECTED,
		STATE_CONNECT_TIMEOUT,
		STATE_CONNECT_ERROR,
		STATE_DROPPED
	}

	/**
	 * Listener for state changes
	 */
	public interface TelecHidListener {
		void onStateChanged(final TelecHid telecHid, final TelecHidState newState);
	}

	/// Map Android keycodes to Telec HID events (key type: 1 = telec key, 2 = telec keycode, 3 = desktop key)
	private static SparseArray<Pair<Integer, Integer>> keyMap;

	static {
		debugLog("Load library");
		System.loadLibrary("telec_fbx");
		debugLog("Load library DONE");

		keyMap = new SparseArray<>();

		keyMap.put(KeyEvent.KEYCODE_PROG_RED, new Pair<>(1, 516));
		keyMap.put(KeyEvent.KEYCODE_PROG_YELLOW, new Pair<>(1, 521));
		keyMap.put(KeyEvent.KEYCODE_PROG_GREEN, new Pair<>(3, 8));
		keyMap.put(KeyEvent.KEYCODE_PROG_BLUE, new Pair<>(1, 545));

		keyMap.put(KeyEvent.KEYCODE_POWER, new Pair<>(1, 48));

		keyMap.put(KeyEvent.KEYCODE_0, new Pair<>(2, 98));
		keyMap.put(KeyEvent.KEYCODE_1, new Pair<>(2, 89));
		keyMap.put(KeyEvent.KEYCODE_2, new Pair<>(2, 90));
		keyMap.put(KeyEvent.KEYCODE_3, new Pair<>(2, 91));
		keyMap.put(KeyEvent.KEYCODE_4, new Pair<>(2, 92));
		keyMap.put(KeyEvent.KEYCODE_5, new Pair<>(2, 93));
		keyMap.put(KeyEvent.KEYCODE_6, new Pair<>(2, 94));
		keyMap.put(KeyEvent.KEYCODE_7, new Pair<>(2, 95));
		keyMap.put(KeyEvent.KEYCODE_8, new Pair<>(2, 96));
		keyMap.put(KeyEvent.KEYCODE_9, new Pair<>(2, 97));

		keyMap.put(KeyEvent.KEYCODE_DPAD_UP, new Pair<>(2, 82));
		keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, new Pair<>(2, 80));
		keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, new Pair<>(2, 81));
		keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, new Pair<>(2, 79));
		keyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, new Pair<>(2, 40)); // OK
		keyMap.put(KeyEvent.KEYCODE_VOLUME_UP, new Pair<>(1, 233)); // VOL +
		keyMap.put(KeyEvent.KEYCODE_VOLUME_DOWN, new Pair<>(1, 234)); // VOL -
		keyMap.put(KeyEvent.KEYCODE_CHANNEL_UP, new Pair<>(1, 156));
		keyMap.put(KeyEvent.KEYCODE_CHANNEL_DOWN, new Pair<>(1, 157));
		keyMap.put(KeyEvent.KEYCODE_VOLUME_MUTE, new Pair<>(1, 226));

		keyMap.put(KeyEvent.KEYCODE_HOME, new Pair<>(1, 399));
		keyMap.put(KeyEvent.KEYCODE_MEDIA_RECORD, new Pair<>(1, 178));
		keyMap.put(KeyEvent.KEYCODE_MEDIA_REWIND, new Pair<>(1, 180));
		keyMap.put(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new Pair<>(1, 179));
		keyMap.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new Pair<>(1, 205)); // Play / Pause
	}

	/// Name of application (shown in interface)
	private String mAppName;
	/// Hostname (IP address) of remote
	private String mHostname;
	/// Port number of remote
	private int mPort;
	private static boolean debugEnabled = false;
	private WeakReference<TelecHidListener> listenerRef;
	private Handler handler;
	private TelecHidState state = TelecHidState.STATE_DISCONNECTED;
	private long native_ctx_ptr = 0;

	/**
	 * Create a new TelecHid object.
	 * @param appName Name of application
	 * @param hostname IP address of remote
	 * @param port Port number of remote
	 * @param listener TelecHid listener object
	 * @throws Exception if the port is invalid
	 */
	public TelecHid(String appName, String hostname, int port, TelecHidListener listener) throws Exception {
		mAppName = appName;
		mHostname = hostname;
		mPort = port;

		// The fields above are assigned before this check, but the object is never returned when
		// the port is out of range.
		if (port < 0 || port > 65535) {
			throw new Exception("Invalid port value");
		}

		// Only weakly held, so the caller must keep its own reference to the listener, or state
		// callbacks will stop.
		this.listenerRef = new WeakReference<>(listener);
		// Uses the constructor's Looper, so the thread that creates the object needs one.
		this.handler = new Handler();
	}

	/**
	 * Relies on KEYCODE_0..KEYCODE_9 being consecutive. For example, 7 gives KEYCODE_7.
	 */
	private static int keyCodeForDigit(int digit) {
		return KeyEvent.KEYCODE_0 + digit;
	}

	/**
	 * Synchronized because both the connect thread and the handler's thread call it. Repeating the
	 * current state does nothing: no log and no listener call.
	 */
	private synchronized void setState(final TelecHidState newState) {
		if (this.state != newState) {
			Log.i("TelecHid", "connection state changed from " + this.state.name() + " to " + newState.name());

			// Listeners hear of a change 100 ms after it, or 1000 ms for STATE_CONNECTED.
			int delay = 100;
			switch (newState) {
				// Falls through on purpose, so reaching STATE_CONNECTED also cancels the pending
				// timeout.
				case STATE_CONNECTED:
					delay = 1000;
				case STATE_DISCONNECTED:
				case STATE_CONNECT_ERROR:
					handler.removeCallbacks(connectTimeoutTask);
					break;
			}

			// The state changes at once, even though the listener is told later.
			state = newState;

			if (this.listenerRef != null) {
				final TelecHidListener listener = this.listenerRef.get();
				if (listener != null) {
					// The listener is called on the handler's thread, not on the caller's thread.
					// It gets the newState captured here, even if the state has changed again by
					// then.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							listener.onStateChanged(TelecHid.this, newState);
						}
					}, delay);
				}
			}
		}
	}

	/**
	 * Runs on the handler once the connect timeout has passed. It only reports a timeout if the
	 * connection is still in progress, but it always asks the native side to disconnect.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		@Override
		public void run() {
			Log.w("TelecHid", "connection timeout");
			if (state == TelecHidState.STATE_CONNECTING) {
				setState(TelecHidState.STATE_CONNECT_TIMEOUT);
			}
			disconnect();
		}
	};

	private static void debugLog(String str) {
		if (debugEnabled) {
			Log.v("TelecHid", str);
		}
	}

	// called by JNI
	@SuppressWarnings("unused")
	private void onConnectionStatus(int status) {
		debugLog("Telec state is : " + status);

		// Idle and unknown codes both end up as STATE_DISCONNECTED.
		TelecHidState newState = TelecHidState.STATE_DISCONNECTED;

		switch (status) {
			case 0: {
				debugLog("telec is idle");
				break;
			}
			case 1: {
				debugLog("telec is connecting");
				newState = TelecHidState.STATE_CONNECTING;
				break;
			}
			case 2: {
				debugLog("telec is connected");
				newState = TelecHidState.STATE_CONNECTED;
				// Telec key actions are turned on whenever the native side reports status 2.
				setTelecEnabled(true);
				break;
			}
			case 3: {
				Log.w("TelecHid", "telec failed to resolve");
				newState = TelecHidState.STATE_CONNECT_ERROR;
				break;
			}
			case 4: {
				Log.w("TelecHid", "telec dropped");
				newState = TelecHidState.STATE_DROPPED;
				break;
			}
			default: {
				Log.w("TelecHid", "unexpected status : " + status);
				break;
			}
		}
		setState(newState);
	}

	/**
	 * Enable or disable debug mode
	 * @param enable wether to enable or disable debug mode
	 */
	public static void setDebugEnabled(boolean enable) {
		debugEnabled = enable;
	}

	/**
	 * Connect to a telec remote
	 * @param timeout connection timeout in seconds
	 * @throws TelecHidException if in invalid state
	 */
	public synchronized void connect(final int timeout) throws TelecHidException {
		// Only STATE_DISCONNECTED and STATE_CONNECT_ERROR allow a new attempt. After a drop or a
		// timeout, the state must first return to STATE_DISCONNECTED.
		switch (this.state) {
			case STATE_CONNECTED:
			case STATE_CONNECTING:
			case STATE_DROPPED:
			case STATE_CONNECT_TIMEOUT:
				throw new TelecHidException("Cannot connect when in state " + this.state.name());
		}

		debugLog("connect to hid remote " + mHostname + ":" + mPort);

		// Set before the thread starts, so a second call to connect() is rejected straight away.
		setState(TelecHidState.STATE_CONNECTING);

		handler.removeCallbacks(connectTimeoutTask);

		new Thread(new Runnable() {
			@Override
			public void run() {
				debugLog("do connect");

				try {
					// The timeout is in seconds. For example, 5 gives 5000 ms. The task is posted
					// before nConnect because nConnect blocks this thread while the session lasts.
					handler.postDelayed(connectTimeoutTask, timeout * 1000);

					nConnect();
				} catch (Exception e) {
					Log.e("TelecHid", "exception while connecting " + e);
					setState(TelecHidState.STATE_CONNECT_ERROR);
				}

				debugLog("after connect");

				// nConnect has returned, so the session is over. Any state that still looks live
				// is reset to STATE_DISCONNECTED. Error and timeout states are kept, so the
				// listener can see them.
				switch (state) {
					case STATE_CONNECTED:
					case STATE_CONNECTING:
					case STATE_DROPPED:
						setState(TelecHidState.STATE_DISCONNECTED);
				}
			}
		}).start();
	}

	/**
	 * Disconnect already established connection (if any)
	 */
	public void disconnect() {
		// Skipped only when already disconnected. In every other state the native side is told to
		// disconnect.
		if (state != TelecHidState.STATE_DISCONNECTED) {
			debugLog("disconnect");
			nDisconnect();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		Log.i("TelecHid", "finalize " + this);

		disconnect();

		super.finalize();
	}

	/**
	 * Enable or disable telec key actions
	 * @param enable enable
	 */
	public native void setTelecEnabled(boolean enable);

	/**
	 * Enable or disable desktop keyboard actions
	 * @param enable enable
	 */
	public native void setKeyboardEnabled(boolean enable);

	/**
	 * Enable or disable mouse actions
	 * @param enable enable
	 */
	public native void setMouseEnabled(boolean enable);

	/**
	 * Get the current connection state
	 * @return the current connection state
	 */
	public TelecHidState getConnectionState() {
		return state;
	}

	private native void nConnect();
	private native void nDisconnect();
	private native void sendTelecKeycode(int keycode);
	private native void sendTelecKey(int key);
	private native void sendDesktopKey(int key);

	/**
	 * Send a KeyEvent to remote
	 * @param keyEvent event
	 * @return true if key was sent successfully
	 */
	public boolean sendKeyEvent(KeyEvent keyEvent) {
		debugLog("sending " + keyEvent);
		boolean sent = true;

		// convert to internal event type
		int keyCode = keyEvent.getKeyCode();

		// Only keys in keyMap are supported. The pair's first value picks the native send method.
		Pair<Integer, Integer> result = keyMap.get(keyCode);
		if (result == null) {
			Log.e("TelecHid", "unsupported key: " + keyEvent);
			sent = false;
		} else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
			sendTelecKey(0);
			sendTelecKeycode(0);
			sendDesktopKey(0);
		} else if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
			Log.e("TelecHid", "unsupported action: " + keyEvent);
			sent = false;
		} else {
			switch (result.first) {
				case 1: sendTelecKey(result.second); break;
				case 2: sendTelecKeycode(result.second); break;
				case 3: sendDesktopKey(result.second); break;
				default:
					Log.e("TelecHid", "invalid key type " + result.first);
					sent = false;
			}
		}

		return sent;
	}

	/**
	 * Change the current channel id to given one
	 * @param channelId Id of channel (up to 1000)
	 * @return true if successfuly sent channel digis
	 */
	public boolean tuneToChannel(int channelId) {
		boolean sent = true;

		// Accepts 0..1000 inclusive.
		if (channelId > 1000 || channelId < 0) {
			Log.e("TelecHid", "invalid channel id " + channelId);
			sent = false;
		} else {
			debugLog("tuneToChannel: " + channelId);

			// For example, 42 has 2 digits and is sent as 4 then 2, each as a press followed by a
			// release.
			int digitCount = 0;
			if (channelId >= 1000) {
				digitCount = 4;
			} else if (channelId >= 100) {
				digitCount = 3;
			} else if (channelId >= 10) {
				digitCount = 2;
			} else {
				digitCount = 1;
			}

			if (digitCount > 3) {
				// Only 1000 has four digits: 1, then the zeros below.
				if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1))
						|| !sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1))) {
					return false;
				}
				channelId -= 1000;
			}

			if (digitCount > 2) {
				int digit = channelId / 100;
				int keyCode = keyCodeForDigit(digit);

				// Stops at the first digit that fails to send, so part of the number may already
				// have reached the host.
				if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
					return false;
				}
				if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode))) {
					return false;
				}

				channelId -= digit * 100;
			}

			if (digitCount > 1) {
				int digit = channelId / 10;
				int keyCode = keyCodeForDigit(digit);

				if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
					return false;
				}
				if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode))) {
					return false;
				}

				channelId -= digit * 10;
			}

			int keyCode = keyCodeForDigit(channelId);

			if (!sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
				return false;
			}
			sent = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}

		return sent;
	}
}
