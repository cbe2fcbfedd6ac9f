/*
 * Collects the settings for one Retrofit service through chained calls and builds the service in
 * generate. generate first builds an OkHttpClient from the interceptors added so far and hands it
 * to Retrofit, which applies the base URL and converters. A base URL must be set before generate,
 * because Retrofit's builder refuses to build without one.
 */
package com.lornebex.radio.api;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Builds a Retrofit service: the base URL and converter go to Retrofit, the interceptor to the
 * OkHttpClient that carries the calls.
 */
public class ServiceGenerator {

    private final Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    private final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

    public static ServiceGenerator instance() {
        // Each call starts from fresh builders, so no settings carry over from one service to the
        // next.
        return new ServiceGenerator();
    }

    public ServiceGenerator baseUrl(String baseUrl) {
        retrofitBuilder.baseUrl(baseUrl);
        return this;
    }

    public ServiceGenerator converterFactory(Converter.Factory factory) {
        retrofitBuilder.addConverterFactory(factory);
        return this;
    }

    public ServiceGenerator interceptor(Interceptor interceptor) {
        httpClientBuilder.addInterceptor(interceptor);
        return this;
    }

    public <S> S generate(Class<S> serviceClass) {
        // Calling generate again builds a new client and a new Retrofit instance from the same
        // builders, with every interceptor and converter added so far.
        return retrofitBuilder.client(httpClientBuilder.build()).build().create(serviceClass);
    }

}
