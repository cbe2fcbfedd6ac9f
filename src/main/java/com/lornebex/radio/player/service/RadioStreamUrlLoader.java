/*
 * Resolves a playable stream address with two chained API calls. The first fetches launch data for
 * the given radio URL, and the URL found at content.launchData.url is then fetched for the stream
 * info. The stored Callback gets onSuccess with the final info, or onError from whichever call
 * failed. The callback lives in a field, so one instance serves one load at a time;
 * RadioStreamService makes a new loader for each load.
 */
package com.lornebex.radio.player.service;

import com.lornebex.radio.api.ApiCallback;
import com.lornebex.radio.api.EquidiaApi;
import com.lornebex.radio.api.EquidiaRadioSecretUrlInfo;
import com.lornebex.radio.api.EquidiaStreamInfo;

public class RadioStreamUrlLoader {

    /**
     * Replaced by each loadStreamUrl call. A second load on the same instance would send the first
     * load's result to the newer callback.
     */
    private Callback callback;

    public void loadStreamUrl(String radioUrl, Callback callback) {
        this.callback = callback;
        getEquidiaSecretUrlInfo(radioUrl);
    }

    private void getEquidiaSecretUrlInfo(String radioUrl){
        EquidiaApi.getEquidiaSecretUrlInfo(radioUrl, new ApiCallback<EquidiaRadioSecretUrlInfo>() {
            @Override
            protected void onSuccess(EquidiaRadioSecretUrlInfo result) {
                // The second request starts only from inside the first one's success.
                String streamInfoUrl = result.content.launchData.url;
                getEquidiaRadioStreamUrl(streamInfoUrl);
            }

            @Override
            protected void onError(int status, Throwable t) {
                // A failure here ends the load, and the second call is never made.
                onErrorCallback(status, t);
            }
        });
    }

    private void getEquidiaRadioStreamUrl(String streamInfoUrl) {
        EquidiaApi.getEquidiaRadioStreamUrl(streamInfoUrl, new ApiCallback<EquidiaStreamInfo>() {
            @Override
            protected void onSuccess(EquidiaStreamInfo result) {
                onSuccessCallback(result);
            }

            @Override
            protected void onError(int status, Throwable t) {
                onErrorCallback(status, t);
            }
        });
    }

    private void onSuccessCallback(EquidiaStreamInfo streamInfo) {
        // With a null callback, the result is dropped without notice.
        if (callback != null) {
            callback.onSuccess(streamInfo);
        }
    }

    private void onErrorCallback(int status, Throwable t) {
        if (callback != null) {
            callback.onError(status, t);
        }
    }

    public interface Callback {
        void onSuccess(EquidiaStreamInfo streamInfo);
        void onError(int status, Throwable t);
    }

}
