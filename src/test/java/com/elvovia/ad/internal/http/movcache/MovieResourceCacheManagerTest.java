/*
 * Runs MovieResourceCacheManager on its own handler thread over a cache file collection in a
 * temporary folder, with movies served by RangeServer. Tasks are posted on the manager's handler
 * in the way it would receive them. The tests wait for each cached file to be marked loaded and
 * compare its bytes with the body. Range headers in the server log show the chunk size, the
 * two-at-a-time limit, playback taking priority, a retry after a 500 and resuming from bytes
 * already stored. The held list keeps ads and items alive while the manager holds them weakly.
 */
package com.elvovia.ad.internal.http.movcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.SystemClock;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.CacheFileCollection;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.http.RangeServer;
import com.elvovia.ad.internal.http.connection.UrlConnectionFactory;
import com.elvovia.ad.internal.logger.Logger;
import com.elvovia.ad.internal.storage.FileStorage;
import com.elvovia.ad.internal.storage.StorageRoot;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MovieResourceCacheManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RangeServer server;
	private StorageRoot root;
	private CacheFileCollection files;
	private MovieResourceCacheManager manager;
	/** Requests hold their ads weakly; the test keeps them alive here. */
	private final List<Object> held = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new RangeServer();
		root = new StorageRoot(tmp.getRoot(), new Logger("test"));
		files = new CacheFileCollection(new FileStorage(root));
		// Both threads are started and their handlers built on their loopers before any task is
		// posted.
		files.thread.start();
		files.handler = new Handler(files.thread.getLooper());
		manager = new MovieResourceCacheManager(files, new UrlConnectionFactory());
		manager.thread.start();
		manager.handler = new Handler(manager.thread.getLooper());
		// Progressive downloads are asked for in 1000-byte ranges: a 2500-byte body gives 0-999,
		// 1000-1999 and 2000-2999, and the server clamps the last to 2000-2499.
		manager.bufferLimit = 1000;
	}

	@After
	public void tearDown() {
		server.stop();
		// Quitting the loopers ends both handler threads; the next test builds new ones.
		manager.thread.quit();
		files.thread.quit();
	}

	/** Serves body at /name and makes a movie ad for it; progressive when totalSize is given. */
	private AdInfo movie(String name, byte[] body, boolean progressive) {
		Ad ad = new Ad(server.put("/" + name, body), name, name, false);
		AdInfo info = new AdInfo(Collections.singletonList(ad), ad, CreativeType.MOVIE,
				progressive ? new AdInfo.MovieInfo(body.length) : null);
		held.add(info);
		return info;
	}

	private AdItem item(AdInfo info) {
		AdItem item = new AdItem(info);
		held.add(item);
		return item;
	}

	private void awaitLoaded(byte[] body, AdInfo... infos) throws Exception {
		for (AdInfo info : infos) {
			CachedFile f = files.getOrCreateFile(info.ad);
			// Polls until the manager marks the file loaded, then reads the file from disk to
			// check every byte.
			RewardTestSupport.await(f::isLoaded);
			assertArrayEquals(body, Files.readAllBytes(Paths.get(files.getFilePath(info.ad))));
		}
	}

	static final class Callback implements MovieDownloadCallback {
		final AtomicInteger bytes = new AtomicInteger();
		final CountDownLatch started = new CountDownLatch(1);

		@Override public void onStart() { started.countDown(); }
		@Override public void setCallback(MovieCacheReadyCallback callback) {}
		/**
		 * Summing counts lets the test check that the playing body was passed through onData in
		 * full: 2500 for 2500 bytes.
		 */
		@Override public void onData(byte[] data, int first, int count, int whole) { bytes.addAndGet(count); }
		/**
		 * Always ready, so the manager never waits on this callback.
		 */
		@Override public boolean isReady() { return true; }
	}

	@Test
	public void downloadsMoviesIntoTheCache() throws Exception {
		byte[] body = RangeServer.bytes(2500, 3);
		AdInfo listed = movie("a.mp4", body, true);
		AdInfo loaded = movie("b.mp4", body, false);
		AdInfo playing = movie("c.mp4", body, true);
		Callback callback = new Callback();
		// The three entry points are for the playing item, a list of ads and a single item; each
		// should end with a loaded file.
		manager.handler.post(new MovieResourceCacheManager.RequestPlaybackDownloadTask(manager, item(playing), callback));
		manager.handler.post(new MovieResourceCacheManager.RequestDownloadsTask(manager, Arrays.asList(listed)));
		manager.handler.post(new MovieResourceCacheManager.RequestItemDownloadTask(manager, item(loaded)));

		awaitLoaded(body, listed, loaded, playing);
		assertTrue(callback.started.await(5, TimeUnit.SECONDS));
		assertEquals(2500, callback.bytes.get());
		List<String> ranges = Arrays.asList("bytes=0-999", "bytes=1000-1999", "bytes=2000-2999");
		assertEquals(ranges, server.requestsFor("/a.mp4"));
		assertEquals(ranges, server.requestsFor("/c.mp4"));
		// The non-progressive movie is fetched whole in one request without a Range header.
		assertEquals(Arrays.asList("null"), server.requestsFor("/b.mp4"));
	}

	@Test
	public void runsTwoAtOnceAndPlayingFirst() throws Exception {
		// Each 4000-byte body takes about 800 ms (40 slices of 20 ms), so downloads overlap long
		// enough to observe.
		server.trickleMs = 20;
		byte[] body = RangeServer.bytes(4000, 5);
		AdInfo a = movie("a.mp4", body, false), b = movie("b.mp4", body, false), c = movie("c.mp4", body, false);
		manager.handler.post(new MovieResourceCacheManager.RequestDownloadsTask(manager, Arrays.asList(a, b, c)));
		RewardTestSupport.await(() -> server.log.size() >= 2);
		// Waits past the first two requests to give a third a chance to start. Sorting removes the
		// arbitrary order of the two threads, so the assertion shows only a and b started.
		Thread.sleep(100);
		List<String> first = new ArrayList<>(server.log);
		Collections.sort(first);
		assertEquals(Arrays.asList("/a.mp4 null", "/b.mp4 null"), first);

		AdInfo playing = movie("d.mp4", body, false);
		Callback callback = new Callback();
		// The playing request arrives while a and b still hold both slots.
		manager.handler.post(new MovieResourceCacheManager.RequestPlaybackDownloadTask(manager, item(playing), callback));
		awaitLoaded(body, playing, a, b, c);
		assertTrue(callback.started.await(5, TimeUnit.SECONDS));
		// a and b were cancelled for d, then resumed where they stopped; c waited for a free slot
		assertEquals(2, server.requestsFor("/a.mp4").size());
		assertEquals(2, server.requestsFor("/b.mp4").size());
		// The playing movie d reached the server before c.
		assertTrue(server.log.indexOf("/d.mp4 null") < server.log.indexOf("/c.mp4 null"));
	}

	@Test
	public void retriesAFailedDownloadAfterTheRetryDelay() throws Exception {
		// Only the first request fails with 500; the retried one is served.
		server.failNext.set(1);
		byte[] body = RangeServer.bytes(1500, 9);
		AdInfo playing = movie("a.mp4", body, false);
		manager.handler.post(new MovieResourceCacheManager.RequestPlaybackDownloadTask(manager, item(playing), new Callback()));
		// the wakeup is posted on the manager's handler, 200 ms (PLAYING, no retry yet) ahead
		ShadowLooper looper = shadowOf(manager.thread.getLooper());
		// Polls until the manager's looper has a task scheduled, which is the retry wakeup.
		RewardTestSupport.await(() -> !looper.getNextScheduledTaskTime().isZero());
		assertEquals(200, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
		// Until the paused looper clock moves, only the failed request has been made.
		assertEquals(Arrays.asList("null"), server.requestsFor("/a.mp4"));
		// Advancing the looper clock by the 200 ms delay runs the wakeup, which starts the second
		// request.
		looper.idleFor(Duration.ofMillis(200));
		awaitLoaded(body, playing);
		assertEquals(Arrays.asList("null", "null"), server.requestsFor("/a.mp4"));
	}

	@Test
	public void resumesFromWhatIsStored() throws Exception {
		byte[] body = RangeServer.bytes(2500, 11);
		// a whole movie stored but not marked loaded: the 416 for the next range completes it
		AdInfo whole = movie("a.mp4", body, true);
		// Writes the whole body straight into the cache file, bypassing the manager, so the file
		// is full but not marked loaded.
		root.store.write(files.getOrCreateFile(whole.ad).fileName, body);
		// half of a movie stored: the rest is asked for and appended
		AdInfo half = movie("b.mp4", body, false);
		root.store.write(files.getOrCreateFile(half.ad).fileName, Arrays.copyOf(body, 1200));
		manager.handler.post(new MovieResourceCacheManager.RequestPlaybackDownloadTask(manager, item(whole), new Callback()));
		manager.handler.post(new MovieResourceCacheManager.RequestPlaybackDownloadTask(manager, item(half), new Callback()));

		awaitLoaded(body, whole, half);
		// With 2500 bytes stored, the next 1000-byte range starts at 2500; the server answers 416
		// and the file completes.
		assertEquals(Arrays.asList("bytes=2500-3499"), server.requestsFor("/a.mp4"));
		// With 1200 bytes stored and no MovieInfo, the rest is asked for with an open range and
		// appended.
		assertEquals(Arrays.asList("bytes=1200-"), server.requestsFor("/b.mp4"));
	}
}
