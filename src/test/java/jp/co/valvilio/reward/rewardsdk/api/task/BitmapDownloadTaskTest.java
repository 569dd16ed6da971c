/*
 * Tests BitmapDownloadTask against a JDK HttpServer on a free local port that serves a real PNG
 * and an empty body. The cases are a decoded image, an invalid URL, a missing path, an undecodable
 * body and a stopped server. Each failure must be reported on the main thread. Result marks any
 * failure reported elsewhere, so that its exact message check fails.
 */
package jp.co.valvilio.reward.rewardsdk.api.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.callback.BitmapCallback;
import jp.co.valvilio.reward.rewardsdk.api.model.BitmapResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapDownloadTaskTest {

    private static final class Result implements BitmapCallback {
        volatile BitmapResult result;
        /**
         * Thread-safe list, because a failure may be added from a thread other than the one that
         * polls it.
         */
        final List<String> failures = new CopyOnWriteArrayList<>();

        @Override
        public void downloadBitmapImage(BitmapResult result) {
            this.result = result;
        }

        @Override
        public void downloadBitmapImageFailed(String message) {
            // Told on the main thread, as the image is
            failures.add(Looper.myLooper() == Looper.getMainLooper() ? message : "off the main thread: " + message);
        }
    }

    /**
     * Waits until either a bitmap or a failure has been reported.
     */
    private static void await(Result result) throws Exception {
        RewardTestSupport.await(() -> result.result != null || !result.failures.isEmpty());
    }

    @Test
    public void decodesServedImageAndReportsBadUrlAndMissingImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 PNG encoded in memory, so the width and height checks show the served bytes were
        // decoded.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/empty.png", exchange -> {
            // A length of -1 sends headers with no body, which cannot be decoded.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Result served = new Result();
            new BitmapDownloadTask(base + "/image.png", "icon", served).execute();
            await(served);
            assertEquals("icon", served.result.getImageName());
            assertEquals(3, served.result.getBitmap().getWidth());
            assertEquals(2, served.result.getBitmap().getHeight());

            Result badUrl = new Result();
            // No execute here: the constructor reports the invalid URL synchronously.
            new BitmapDownloadTask("no url", "icon", badUrl);
            assertEquals("Image URL is invalid", badUrl.failures.get(0));

            Result missing = new Result();
            // No context matches "/missing.png", so HttpServer answers 404. The task reports that
            // as a connection failure.
            new BitmapDownloadTask(base + "/missing.png", "icon", missing).execute();
            await(missing);
            assertEquals("Image download Connection failed", missing.failures.get(0));
            assertNull(missing.result);

            Result empty = new Result();
            new BitmapDownloadTask(base + "/empty.png", "icon", empty).execute();
            await(empty);
            assertEquals("Image decode failed", empty.failures.get(0));
        } finally {
            // Stops the server without delay, so the next request finds nothing listening.
            server.stop(0);
        }
        // No server: the connection fails
        Result refused = new Result();
        // A refused connection gives the same message as the 404.
        new BitmapDownloadTask(base + "/image.png", "icon", refused).execute();
        await(refused);
        assertEquals("Image download Connection failed", refused.failures.get(0));
    }
}
