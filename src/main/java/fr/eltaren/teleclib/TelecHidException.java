/*
 * Checked exception that TelecHid.connect throws, naming the current state, when a connection is
 * already active, pending, dropped or timed out.
 */
package fr.eltaren.teleclib;

public class TelecHidException extends Exception {

    public TelecHidException(String message) {
        super(message);
    }

    public TelecHidException(String message, Throwable cause) {
        super(message, cause);
    }

    public TelecHidException(Throwable cause) {
        super(cause);
    }

}
