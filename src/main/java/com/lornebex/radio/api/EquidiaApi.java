/*
 * Static entry point for the radio HTTP API. Each request method gets a Call from the lazily built
 * Retrofit service and either enqueues it with an EquidiaApiCallback that forwards to the caller's
 * ApiCallback, or runs it on the calling thread. The service and a shared Gson are each created on
 * first use and reused afterwards.
 */
package com.lornebex.radio.api;

import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;

public class EquidiaApi {

    private static EquidiaService equidiaApi;
    private static Gson gsonInstance;

    /**
     * Enqueue returns at once and the request runs in the background; the returned Call lets the
     * caller cancel, which reaches the callback as onFinal(false) without onError.
     */
    private static <D> Call<D> call(Call<D> call, ApiCallback callback) {
        call.enqueue(new EquidiaApiCallback<>(callback));
        return call;
    }

    public static Call<?> getEquidiaSecretUrlInfo(String getUrl, ApiCallback<EquidiaRadioSecretUrlInfo> callback) {
        return call(getEquidiaApi().getEquidiaSecretUrlInfo(getUrl), callback);
    }

    public static Call<?> getEquidiaRadioStreamUrl(String getUrl, ApiCallback<EquidiaStreamInfo> callback) {
        return call(getEquidiaApi().getEquidiaRadioStreamUrl(getUrl), callback);
    }

    public static Call<?> downloadEquidiaManifest(String manifestUrl, ApiCallback<ResponseBody> callback) {
        return call(getEquidiaApi().downloadEquidiaManifest(manifestUrl), callback);
    }

    /**
     * Blocks the calling thread; returns null when execute throws an IOException, and also for a
     * non-2xx response, since Retrofit's body() is null then.
     */
    public static ResponseBody downloadEquidiaManifestSync(String manifestUrl) {
        Call<ResponseBody> call = getEquidiaApi().downloadEquidiaManifest(manifestUrl);
        ResponseBody response = null;
        try {
            response = call.execute().body();
        } catch (IOException e) {
            // ignore
        }
        return response;
    }

    public static Gson getGsonInstance() {
        if (gsonInstance == null) {
            gsonInstance = new Gson();
        }
        return gsonInstance;
    }

    public static EquidiaService getEquidiaApi() {
        if (equidiaApi == null) {
            // Every service method takes a @Url, so an absolute URL replaces this base and a
            // relative one is resolved against it.
            equidiaApi =
                    ServiceGenerator.instance()
                            .baseUrl("http://radio-host.example")
                            .converterFactory(GsonConverterFactory.create())
                            .interceptor(new Interceptor() {
                                @Override
                                public Response intercept(Chain chain) throws IOException {
                                    Request original = chain.request();
                                    // Sets JSON Accept and Content-Type headers on every request,
                                    // replacing same-named ones, while keeping the original method
                                    // and body.
                                    Request.Builder requestBuilder = original.newBuilder()
                                            .header("Accept", "application/json")
                                            .header("Content-Type", "application/json")
                                            .method(original.method(), original.body());

                                    Request request = requestBuilder.build();
                                    return chain.proceed(request);
                                }
                            })
                            .generate(EquidiaService.class);
        }
        return equidiaApi;
    }

}
