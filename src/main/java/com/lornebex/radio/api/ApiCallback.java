/*
 * Per-request callback: a success body, or an error code and cause, then onFinal.
 */
package com.lornebex.radio.api;

public abstract class ApiCallback<R> {

    protected abstract void onSuccess(R response);

    protected void onError(int responseCode, Throwable errorObj) { }

    protected void onFinal(boolean success) { }

}
