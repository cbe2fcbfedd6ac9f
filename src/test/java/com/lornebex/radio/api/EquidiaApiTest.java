/*
 * Checks both ways EquidiaApi downloads a manifest from a MockWebServer. The async call passes an
 * ApiCallback whose onSuccess reads the body, and the sync call runs on a thread of its own. Each
 * part checks the body text and the request path. The two responses are queued in the order of the
 * calls, so the async call gets the first one.
 */
package com.lornebex.radio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class EquidiaApiTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Test
    public void downloadsTheManifestAsyncAndSync() throws Exception {
        server.enqueue(new MockResponse().setBody("#EXTM3U async"));
        server.enqueue(new MockResponse().setBody("#EXTM3U sync"));

        AtomicReference<String> received = new AtomicReference<>();
        // onSuccess reads the body at once. A read failure is rethrown as an AssertionError, which
        // fails the test while the looper runs the callback.
        EquidiaApi.downloadEquidiaManifest(server.url("/async.m3u8").toString(), new ApiCallback<ResponseBody>() {
            @Override
            protected void onSuccess(ResponseBody response) {
                try {
                    received.set(response.string());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Retrofit hands the result to the main looper.
        for (int i = 0; i < 500 && received.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no result arrived within the polling rounds, received is still null and this
        // comparison fails.
        assertEquals("#EXTM3U async", received.get());
        assertEquals("/async.m3u8", server.takeRequest().getPath());

        AtomicReference<ResponseBody> body = new AtomicReference<>();
        // The blocking call runs on a separate thread. join waits up to 5000 ms, and the null
        // check then fails a call that did not return a body in time.
        Thread thread = new Thread(() -> body.set(EquidiaApi.downloadEquidiaManifestSync(server.url("/sync.m3u8").toString())));
        thread.start();
        thread.join(5000);
        assertNotNull(body.get());
        assertEquals("#EXTM3U sync", body.get().string());
        assertEquals("/sync.m3u8", server.takeRequest().getPath());
    }

}
