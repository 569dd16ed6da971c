/*
 * Runs a loopback HTTP server that tests fill through put, which stores a body under a path and
 * returns its full URL. Each request runs handle on a thread from the cached pool. Handling order
 * is: log, status path, forced failure, missing body, then a whole or ranged reply. The log,
 * failNext and trickleMs are shared with the test thread and read there while requests are in
 * flight. stop must be called to free the port and the pool.
 */
package com.elvovia.ad.internal.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small HTTP server on 127.0.0.1 for tests: serves the bodies it is given and honours
 * "Range: bytes=first-[last]"; "/status/N" answers N with no body or header. It logs each request
 * as "path range", can fail the next requests with 500 and can send bodies slowly.
 */
public final class RangeServer {
	/**
	 * Only "bytes=first-" and "bytes=first-last" match; a suffix range such as "bytes=-500" or a
	 * list of ranges does not match and gets the whole body with 200.
	 */
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private final HttpServer server;
	/**
	 * A cached pool lets a slow, trickled response run beside other requests instead of queueing
	 * them behind it.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	/**
	 * Entries are "path range", where a missing Range header is concatenated as the text "null".
	 * The list is filled from handler threads, so readers iterate it under its own lock.
	 */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counts the coming requests to answer with 500; /status/ paths return before it is read, so
	 * they never use up a failure.
	 */
	public final AtomicInteger failNext = new AtomicInteger();
	/** When set, bodies go out 100 bytes at a time, this many ms apart. */
	public volatile int trickleMs;

	public RangeServer() throws IOException {
		// Port 0 lets the system pick a free port; url reads the real one back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public String put(String path, byte[] body) {
		bodies.put(path, body);
		return url(path);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public List<String> requestsFor(String path) {
		List<String> out = new ArrayList<>();
		synchronized (log) {
			// Requiring the space after the path keeps "/m.mp4" from matching "/m.mp4x". Entries
			// come back without the prefix and in arrival order. Iterating a synchronized list
			// needs its lock held.
			for (String l : log) if (l.startsWith(path + " ")) out.add(l.substring(path.length() + 1));
		}
		return out;
	}

	public void stop() {
		// shutdownNow interrupts handlers sleeping between trickled slices; they end through the
		// InterruptedException catch.
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		// Logged before any failure or status reply, so every request shows up in the log, failed
		// ones included.
		log.add(path + " " + range);
		try {
			byte[] body = bodies.get(path);
			if (path.startsWith("/status/")) {
				// 8 is the length of "/status/", so "/status/503" answers 503. Length -1 sends no
				// body.
				ex.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
				return;
			}
			// getAndUpdate returns the count before decrementing and floors it at zero: with
			// failNext 1, the first request sees 1 and fails, and the next sees 0 and is served.
			if (failNext.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				ex.sendResponseHeaders(500, -1);
				return;
			}
			if (body == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			int first = 0;
			int last = body.length - 1;
			Matcher m = range == null ? null : RANGE.matcher(range);
			if (m != null && m.matches()) {
				first = Integer.parseInt(m.group(1));
				// The end is clamped to the body, and an open end keeps body.length - 1:
				// "bytes=900-" on 1000 bytes gives 900-999, and "bytes=100-149" gives 100-149.
				if (!m.group(2).isEmpty()) last = Math.min(last, Integer.parseInt(m.group(2)));
				if (first >= body.length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + body.length);
				ex.sendResponseHeaders(206, last - first + 1);
			} else {
				ex.sendResponseHeaders(200, body.length);
			}
			OutputStream out = ex.getResponseBody();
			// Writes in 100-byte slices: 100-149 is one 50-byte write, and 0-999 is ten writes of
			// 100.
			for (int i = first; i <= last; i += 100) {
				out.write(body, i, Math.min(100, last + 1 - i));
				if (trickleMs > 0) {
					// Flushing before each sleep puts every slice on the wire at once, so a client
					// sees partial data while the rest is still pending.
					out.flush();
					Thread.sleep(trickleMs);
				}
			}
		} catch (InterruptedException | IOException e) {
			// the client went away
		} finally {
			// Reached on every path, including early returns and client disconnects, so each
			// exchange is closed once.
			ex.close();
		}
	}

	/**
	 * Gives a repeatable body that depends on the seed, e.g. bytes(3, 7) is 7, 38, 69. Values past
	 * 127 wrap in the byte cast.
	 */
	public static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + seed);
		return b;
	}
}
