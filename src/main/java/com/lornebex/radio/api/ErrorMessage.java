/*
 * Error JSON body as a Throwable; toString returns only its message.
 */
package com.lornebex.radio.api;

public class ErrorMessage extends Throwable {

    public int code;
    public String message;

    @Override
    public String toString() {
        return this.message;
    }
}
