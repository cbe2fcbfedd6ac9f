/*
 * Parses a failed response's error body as JSON into an ErrorMessage; if reading or parsing
 * throws, or the body is null, that exception is returned as the error object instead.
 */
package com.lornebex.radio.api;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

public class EquidiaApiCallback<R> extends ServiceBaseCallback<R> {
    public EquidiaApiCallback(ApiCallback<R> callback) {
        super(callback);
    }

    @Override
    protected Throwable obtainErrorObject(ResponseBody errorRawBody) {
        Throwable e = null;
        try {
            String errStr = errorRawBody.string();
            e = EquidiaApi.getGsonInstance().fromJson(errStr, ErrorMessage.class);

        } catch (IOException | JsonSyntaxException | NullPointerException ex) {
            e = ex;
        }
        return e;
    }
}
