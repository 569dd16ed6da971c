/*
 * Drives HttpDownloadClient against a local RangeServer and checks three things: the listener
 * callbacks in order, the bytes delivered, and the Range header each request carried. Every
 * download blocks on the recorder's latch for its final callback. The server log then shows how
 * the first and length arguments became a header. The tests cover whole and ranged downloads, a
 * range past the end, status codes mapped to error codes, cancelling mid-body, missing
 * Content-Range headers, a malformed URL and a refused connection.
 */
package com.elvovia.ad.internal.http.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.RangeServer;
import com.elvovia.ad.internal.http.connection.UrlConnectionFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadClientTest {
	/**
	 * 1000 bytes with seed 7, shared by the tests; ranges below are checked against slices of it.
	 */
	private static final byte[] BODY = RangeServer.bytes(1000, 7);
	private RangeServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh server per test gives an empty log and a zero failNext.
		server = new RangeServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Records every callback; done counts down on the last one a download gives. */
	static final class Recorder implements HttpDownloadListener {
		/**
		 * Holds the non-data callbacks in order; the data is kept apart in data so the two can be
		 * asserted separately.
		 */
		final List<String> events = new ArrayList<>();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * Lets the cancel test wait until part of the body has arrived before cancelling.
		 */
		final CountDownLatch gotData = new CountDownLatch(1);

		@Override public void onTotalLength(int whole) { events.add("total " + whole); }
		@Override public void onContentRange(int first, int last, int whole) { events.add("range " + first + "-" + last + "/" + whole); }
		@Override public void onCancel() { events.add("cancel"); done.countDown(); }
		@Override public void onSuccess() { events.add("success"); }
		@Override public void onData(@NonNull byte[] buffer, int len) { data.write(buffer, 0, len); gotData.countDown(); }
		@Override public void onDownloadError(@NonNull AdError error) { events.add("error " + error.code); done.countDown(); }
		@Override public void onComplete() { events.add("complete"); done.countDown(); }
	}

	private Recorder download(String url, int first, int length) throws Exception {
		Recorder r = new Recorder();
		// From the server log below: (0, 0) sends no Range, (100, 50) sends "bytes=100-149", (900,
		// 0) sends the open "bytes=900-", and (1000, 100) sends "bytes=1000-1099".
		new HttpDownloadClient(new Ad(url, "k", "m.mp4", false), r, new UrlConnectionFactory()).connectWithRange(first, length);
		// Fails the test if no cancel, error or complete callback arrives within 5 seconds.
		assertTrue(r.done.await(5, TimeUnit.SECONDS));
		return r;
	}

	@Test
	public void rangedDownload() throws Exception {
		String url = server.put("/m.mp4", BODY);

		Recorder whole = download(url, 0, 0);
		// A plain 200 reports success then complete, and no length or range event.
		assertEquals(Arrays.asList("success", "complete"), whole.events);
		assertArrayEquals(BODY, whole.data.toByteArray());
		assertEquals(Arrays.asList("null"), server.requestsFor("/m.mp4"));

		Recorder part = download(url, 100, 50);
		// A 206 reports the parsed Content-Range, 100-149 of 1000, in place of success.
		assertEquals(Arrays.asList("range 100-149/1000", "complete"), part.events);
		assertArrayEquals(Arrays.copyOfRange(BODY, 100, 150), part.data.toByteArray());

		Recorder rest = download(url, 900, 0);
		assertEquals(Arrays.asList("range 900-999/1000", "complete"), rest.events);
		assertArrayEquals(Arrays.copyOfRange(BODY, 900, 1000), rest.data.toByteArray());

		assertEquals(Arrays.asList("total 1000", "complete"), download(url, 1000, 100).events);
		assertEquals(Arrays.asList("null", "bytes=100-149", "bytes=900-", "bytes=1000-1099"), server.requestsFor("/m.mp4"));

		for (String status : new String[] {"304", "404", "503"}) {
			// Codes are grouped by their first digit: 304, 404 and 503 map to the 3XX, 4XX and 5XX
			// errors.
			assertEquals(Arrays.asList("error HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_" + status.charAt(0) + "XX"),
					download(server.url("/status/" + status), 0, 0).events);
		}
	}

	@Test
	public void cancelReportsThroughOnCancelAndStopsTheDownload() throws Exception {
		// At 20 ms per 100-byte slice the 1000-byte body takes about 200 ms, leaving time to
		// cancel in the middle.
		server.trickleMs = 20;
		Recorder r = new Recorder();
		HttpDownloadClient client = new HttpDownloadClient(new Ad(server.put("/m.mp4", BODY), "k", "m.mp4", false), r, new UrlConnectionFactory());
		client.connectWithRange(0, 0);
		assertTrue(r.gotData.await(5, TimeUnit.SECONDS));
		client.cancel();
		assertTrue(r.done.await(5, TimeUnit.SECONDS));
		// Gives any late callback time to arrive, so the event check also proves nothing follows
		// cancel.
		Thread.sleep(100);
		// success comes with the response headers, before the cancel; no complete follows it.
		assertEquals(Arrays.asList("success", "cancel"), r.events);
		assertTrue(r.data.size() < BODY.length);
	}

	@Test
	public void badHeadersAndConnectionsGiveTheirErrors() throws Exception {
		// /status/206 and /status/416 send those codes with no Content-Range header, so the client
		// cannot find a start position or whole length.
		assertEquals(Arrays.asList("error HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206"), download(server.url("/status/206"), 0, 0).events);
		assertEquals(Arrays.asList("error HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416"), download(server.url("/status/416"), 0, 0).events);
		assertEquals(Arrays.asList("error HTTP_URL_CONNECTION_MALFORMED_URL"), download("nothing", 0, 0).events);
		// Binding and then closing a socket leaves a port with nothing listening, so the
		// connection is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/m.mp4";
		assertEquals(Arrays.asList("error HTTP_URL_CONNECTION_CONNECT_FAIL"), download(refused, 0, 0).events);
	}
}
