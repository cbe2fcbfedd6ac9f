/*
 * Adapts Retrofit's callback to an ApiCallback: a 2xx response calls onSuccess then onFinal(true),
 * while an HTTP error has its body turned into a Throwable by the subclass and calls onError then
 * onFinal(false).
 */
package com.lornebex.radio.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base Retrofit callback that forwards results to an {@link ApiCallback}.
 *
 * @param <R> The response class.
 */
public abstract class ServiceBaseCallback<R> implements Callback<R> {

    /**
     * Code passed to onError when the call fails without an HTTP status, such as a network or
     * conversion failure.
     */
    public static final int EXCEPTION_INTERNAL = 4012;

    private ApiCallback<R> callback;

    public ServiceBaseCallback(ApiCallback<R> callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(Call<R> call, Response<R> response) {
        // With a null callback, results are dropped.
        if (callback != null) {
            int statusCode = response.code();
            if (response.isSuccessful()) {
                callback.onSuccess(response.body());
                callback.onFinal(true);
            } else {
                // handling failure
                ResponseBody errorRawBody = response.errorBody();
                Throwable errorObj = obtainErrorObject(errorRawBody);
                callback.onError(statusCode, errorObj);
                callback.onFinal(false);
            }
        }
    }

    @Override
    public void onFailure(Call<R> call, Throwable throwable) {
        if (callback != null) {
            // A cancelled call skips onError but still gets onFinal(false), so onFinal runs
            // exactly once per outcome.
            if (!call.isCanceled()) {
                callback.onError(EXCEPTION_INTERNAL, throwable);
            }
            callback.onFinal(false);
        }
    }

    protected abstract Throwable obtainErrorObject(ResponseBody responseBody);

}
