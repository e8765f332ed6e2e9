/*
 * Checks BitmapLoader against the local test server. It covers a successful decode, an HTTP error,
 * a body that is not an image and a refused connection, and it turns the loader's asynchronous
 * callback into one value that each test can compare.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evvirex.cloudlarkxrkit.XrSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test and installs a fresh Config pointing at the server, which undoes
        // the port change made below.
        TestHost.serve();
    }

    /** Completes with the bitmap, or with the failure message. */
    private static Object load(String assetUrl) throws Exception {
        // Whichever callback fires first completes the future. The test thread waits at most 10
        // seconds, then get throws a TimeoutException.
        CompletableFuture<Object> result = new CompletableFuture<>();
        new BitmapLoader(assetUrl).getBitmap(new BitmapLoader.Callback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                result.complete(bitmap);
            }

            @Override
            public void onFail(String msg) {
                result.complete("fail: " + msg);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void loadsImageFromConfiguredServer() throws Exception {
        Bitmap bitmap = (Bitmap) load(BitmapLoader.IMAGE_START_LOGO);
        // The logo the server returns from stubs/images/ is 400 x 200.
        assertEquals(400, bitmap.getWidth());
        assertEquals(200, bitmap.getHeight());
    }

    @Test
    public void reportsHttpErrorUndecodableBodyAndIoError() throws Exception {
        assertEquals("fail: Request Failed.404", load("/images/missing.png"));

        // Makes Robolectric's decoder reject bytes that are not an image, so the loader sees a
        // failed decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertEquals("fail: decode stream failed.", load("/images/text"));

        // Takes a free port and closes the socket at once, so nothing listens there and the
        // request fails with an I/O error.
        try (ServerSocket socket = new ServerSocket(0)) {
            XrSystem.getConfig().serverPort = socket.getLocalPort();
        }
        Object result = load(BitmapLoader.IMAGE_START_LOGO);
        assertTrue(String.valueOf(result), String.valueOf(result).startsWith("fail: "));
    }
}
