/*
 * Retrofit GET endpoints whose whole address is given per call through @Url, returning secret-URL
 * info, stream info, or a raw manifest body.
 */
package com.lornebex.radio.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface EquidiaService {

    @GET()
    Call<EquidiaRadioSecretUrlInfo> getEquidiaSecretUrlInfo(@Url String getEquidiaUrl);

    @GET()
    Call<EquidiaStreamInfo> getEquidiaRadioStreamUrl(@Url String getUrl);

    @GET()
    Call<ResponseBody> downloadEquidiaManifest(@Url String tsUrl);

}
