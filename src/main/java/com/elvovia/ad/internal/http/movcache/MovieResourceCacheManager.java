/*
 * Schedules movie downloads into the cache, keeping one ProgressiveDownloader per ad in downloads
 * and running at most maxActiveDownloads of them at once. The Runnable tasks register a target
 * through requestDownloadFor or requestDownload and then call refreshAllDownloads. That method
 * cancels non-playback transfers when a playback download is waiting, requeues LOADED downloaders,
 * and lets refreshDownloads start the highest-priority idle ones. When nothing is active,
 * scheduleWakeup posts a delayed refresh on handler, and pendingToken lets only the latest wakeup
 * act. Each downloader's state and listeners are read and changed under its own lock.
 */
package com.elvovia.ad.internal.http.movcache;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.CacheFileCollection;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.http.HttpRequest;
import com.elvovia.ad.internal.http.Priority;
import com.elvovia.ad.internal.http.client.HttpDownloadClient;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.util.Result;

import java.util.ArrayList;
import java.util.List;

public final class MovieResourceCacheManager {

	/**
	 * Must be set before a wakeup, removeActive or onDelayedRefresh posts to it, since those calls
	 * use it without a null check.
	 */
	@Nullable
	public Handler handler;

	private final int maxActiveDownloads;
	List<ProgressiveDownloader> downloads;
	List<ProgressiveDownloader> activeDownloads;
	/**
	 * Holds the identity of the latest scheduled wakeup, and is null when none is pending.
	 */
	Object pendingToken = null;
	public int bufferLimit;

	/**
	 * Returns true when the target is attached to a downloader, false when the target is invalid
	 * or the file is already loaded, and an error when the file size cannot be read.
	 */
	final Result<Boolean> requestDownload(@NonNull final Ad ad, @NonNull final CachedFile cachedFile, @NonNull final MovieCacheTarget target) {
		// we can stop here if the target is invalid or the file is already loaded
		if (!target.isValid() || cachedFile.isLoaded()) return Result.fromValue(false);
		// search for an existing downloader for the ad
		ProgressiveDownloader p = null;
		for (ProgressiveDownloader d : downloads) {
			// Downloaders are matched by Ad equality, so several targets for the same ad share one
			// transfer.
			if (d.ad.equals(ad)) {
				p = d;
				break;
			}
		}
		// create a new downloader and add it to the list if none exists
		if (p == null) {
			// The size already in the cache file is handed to the new downloader along with the
			// buffer limit.
			final Result<Integer> fileSize = cachedFile.getSize();
			if (!fileSize.success) return Result.fromError(fileSize.error);
			p = new ProgressiveDownloader(ad, cachedFile, fileSize.value, connectionFactory, this, bufferLimit);
			downloads.add(p);
		}
		final boolean downloadNeeded = target.needsDownload();
		final int expectedSize;
		synchronized (p.lock) {
			// keep only the listeners that are still valid
			List<MovieCacheTarget> newListenerList = new ArrayList<MovieCacheTarget>();
			for (MovieCacheTarget t : p.listeners) {
				if (t.isValid()) {
					newListenerList.add(t);
				}
			}
			newListenerList.add(target);
			p.listeners = newListenerList;
			// Once any target needs the full download, restart stays set, and this method never
			// clears it.
			if (!p.restart && downloadNeeded) {
				p.restart = true;
			}
			// Only a FAILED downloader needs the check below, since in any other state it already
			// carries the new target.
			if (p.state != ProgressiveDownloader.DownloadState.FAILED) {
				return Result.fromValue(true);
			}
			expectedSize = p.expectedSize;
		}
		// retry a failed download if the new target wants it to continue
		if (target.shouldContinue(expectedSize)) {
			p.resetAfterCancel();
		}
		return Result.fromValue(true);
	}

	/**
	 * Drops downloaders with no valid target, then fills the free active slots: with one running
	 * and a limit of 2, only one more idle downloader is started.
	 */
	final void refreshDownloads() {
		// clear the stopped downloads
		List<ProgressiveDownloader> newDownloadList = new ArrayList<ProgressiveDownloader>();
		for (ProgressiveDownloader p : downloads) {
			if (p.hasValidTarget()) {
				newDownloadList.add(p);
			}
		}
		downloads = newDownloadList;

		// start as much download jobs as we can
		while (activeDownloads.size() < maxActiveDownloads) {
			ProgressiveDownloader p = selectNext();
			if (p == null) break;
			// A downloader whose start fails is not counted as active.
			if (p.start()) {
				activeDownloads.add(p);
			}
		}
		//noinspection StatementWithEmptyBody
		if (!activeDownloads.isEmpty()) {
			// nothing to do here, as long as there are active jobs
		} else {
			// this means that there are no items to download currently
			// still, there could be idle but blocked downloads
			scheduleWakeup();
		}
	}

	// called when activeDownloads is empty
	private void scheduleWakeup() {
		// Picks the shortest retry delay among loaded downloaders that still have a valid target:
		// delays of 3000 and 1000 schedule the wakeup after 1000 ms. If Long.MAX_VALUE is left
		// over, there is nothing to wake for.
		long closestSchedule = Long.MAX_VALUE;
		for (ProgressiveDownloader p : downloads) {
			if (p.hasValidTarget() && p.isLoaded()) {
				closestSchedule = Math.min(closestSchedule, p.getRetryDelay());
			}
		}
		if (closestSchedule == Long.MAX_VALUE) return;

		// A new token replaces any earlier one, and Object.equals compares identity, so an older
		// posted wakeup sees a different token and returns without refreshing.
		pendingToken = new Object();
		final Object token = pendingToken;
		handler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				if (!token.equals(pendingToken)) return;
				refreshAllDownloads(MovieResourceCacheManager.this);
			}
		}, closestSchedule);
	}

	@NonNull
	final CacheFileCollection cacheStorage;
	@NonNull
	private final HttpConnectionFactory connectionFactory;

	public MovieResourceCacheManager(@NonNull final CacheFileCollection cacheStorage, @NonNull final HttpConnectionFactory connectionFactory) {
		this.cacheStorage = cacheStorage;
		this.connectionFactory = connectionFactory;
		// Allows two concurrent downloads, and bufferLimit 250 * 1000 = 250000 is passed to each
		// new downloader.
		maxActiveDownloads = 2;
		downloads = new ArrayList<>();
		activeDownloads = new ArrayList<>();
		bufferLimit = 250 * 1000;
	}

	@NonNull
	public final HandlerThread thread = new HandlerThread("MovieResourceCacheDownloadManager");

	private ProgressiveDownloader selectNext() {
		ProgressiveDownloader p = null;
		for (ProgressiveDownloader p2 : downloads) {
			if (!p2.isIdle()) continue;
			// The comparison must be strictly greater, so among equal priorities the earliest idle
			// downloader in the list wins.
			if (p == null || Priority.compare(p2.getPriority(), p.getPriority()) > 0) {
				p = p2;
			}
		}
		return p;
	}

	final void onDelayedRefresh() {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Clearing the token turns any other scheduled wakeup into a no-op before
				// refreshing.
				pendingToken = null;
				refreshDownloads();
			}
		});
	}

	/**
	 * Posting keeps changes to activeDownloads on the handler's thread, followed by a refresh that
	 * can fill the freed slot.
	 */
	final void removeActive(final ProgressiveDownloader downloader) {
		handler.post(new Runnable() {
			@Override
			public final void run() {
				activeDownloads.remove(downloader);
				refreshDownloads();
			}
		});
	}

	/**
	 * Filters a request before registering an ActiveRequestTarget, returning false for missing ad
	 * info, an inactive request, a non-movie creative or an already loaded file.
	 */
	static Result<Boolean> requestDownloadFor(final MovieResourceCacheManager manager, final HttpRequest request) {
		final AdInfo adInfo = request.getAdInfo();
		if (adInfo == null) return Result.fromValue(false);
		if (!request.isActive()) return Result.fromValue(false);
		if (adInfo.creativeType != CreativeType.MOVIE) return Result.fromValue(false);
		final Ad ad = adInfo.ad;
		final CachedFile cf = manager.cacheStorage.getOrCreateFile(ad);
		if (cf.isLoaded()) {
			return Result.fromValue(false);
		}
		final Result<Integer> fileSize = cf.getSize();
		if (!fileSize.success) return Result.fromError(fileSize.error);
		if (adInfo.isProgressive()) {
			// for progressive mode, also check if the download is already done
			if (fileSize.value >= adInfo.movieInfo.totalSize) {
				return Result.fromValue(false);
			}
		}
		final MovieCacheTarget wt = new ActiveRequestTarget(request);
		return manager.requestDownload(ad, cf, wt);
	}

	/**
	 * Clearing pendingToken first turns any pending wakeup into a no-op, since this call refreshes
	 * anyway.
	 */
	static void refreshAllDownloads(final MovieResourceCacheManager manager) {
		manager.pendingToken = null;
		boolean requireCancelDownload = false;
		for (ProgressiveDownloader d : manager.downloads) {
			if (d.getPriority() == Priority.PLAYING && d.hasValidTarget() && d.isIdle()) {
				// found a download for playback that is waiting to start
				requireCancelDownload = true;
				break;
			}
		}
		if (requireCancelDownload) {
			for (ProgressiveDownloader d : manager.activeDownloads) {
				if (d.getPriority() != Priority.PLAYING) {
					// cancel running downloads that are not for playback
					final HttpDownloadClient client;
					synchronized (d.lock) {
						// Only RUNNING downloads are cancelled; the client is read under the lock
						// and cancelled outside it, and cancel only posts to that client's own
						// thread.
						if (d.state != ProgressiveDownloader.DownloadState.RUNNING) continue;
						client = d.client;
					}
					client.cancel();
				}
			}
		}
		for (ProgressiveDownloader d : manager.downloads) {
			synchronized (d.lock) {
				// LOADED downloaders go back to IDLE with retryCount increased, so
				// refreshDownloads can pick them again.
				if (d.state == ProgressiveDownloader.DownloadState.LOADED) {
					// put it back into the queue and count the retry
					d.state = ProgressiveDownloader.DownloadState.IDLE;
					d.retryCount += 1;
				}
			}
		}
		manager.refreshDownloads();
	}

	public static final class RequestDownloadsTask implements Runnable {
		final MovieResourceCacheManager manager;
		final List adInfos;

		public RequestDownloadsTask(final MovieResourceCacheManager manager, final List adInfos) {
			this.manager = manager;
			this.adInfos = adInfos;
		}

		@Override
		public final void run() {
			boolean added = false;

			// The raw list is cast element by element, so it must hold AdInfo objects.
			for (final AdInfo adInfo : (List<AdInfo>) adInfos) {
				final HttpRequest hr = HttpRequest.forAdInfo(adInfo);
				final Result<Boolean> r = MovieResourceCacheManager.requestDownloadFor(manager, hr);

				// Failed or rejected ads are skipped, and one refresh runs after the loop if at
				// least one ad was accepted.
				if (!r.success || !r.value) {
					continue;
				}
				added = true;
			}
			if (added) {
				MovieResourceCacheManager.refreshAllDownloads(manager);
			}
		}
	}

	public static final class RequestItemDownloadTask implements Runnable {
		final MovieResourceCacheManager manager;
		final AdItem item;

		public RequestItemDownloadTask(final MovieResourceCacheManager manager, final AdItem item) {
			this.manager = manager;
			this.item = item;
		}

		@Override
		public final void run() {
			final HttpRequest hr = HttpRequest.forAdItem(item);
			final Result<Boolean> r = MovieResourceCacheManager.requestDownloadFor(manager, hr);

			if (!r.success) {
				return;
			}
			// The refresh runs only when requestDownloadFor attached a target.
			if (r.value) {
				MovieResourceCacheManager.refreshAllDownloads(manager);
			}
		}
	}

	public static final class RequestPlaybackDownloadTask implements Runnable {
		final MovieResourceCacheManager manager;
		final AdItem item;
		final MovieDownloadCallback callback;

		public RequestPlaybackDownloadTask(final MovieResourceCacheManager manager, final AdItem item, final MovieDownloadCallback callback) {
			this.manager = manager;
			this.item = item;
			this.callback = callback;
		}

		@Override
		public final void run() {
			// Unlike the other tasks, this path skips requestDownloadFor's activity and
			// progressive-size checks. Its weak target has PLAYING priority, which can make
			// refreshAllDownloads cancel other running downloads.
			final AdInfo adInfo = item.adInfo;

			if (adInfo.creativeType != CreativeType.MOVIE) {
				return;
			}
			final Ad ad = adInfo.ad;
			final CachedFile cf = manager.cacheStorage.getOrCreateFile(ad);
			final MovieCacheTarget wt = new WeakMovieCallbackTarget(item, callback);

			final Result<Boolean> r = manager.requestDownload(ad, cf, wt);
			if (!r.success) {
				return;
			}
			if (r.value) {
				MovieResourceCacheManager.refreshAllDownloads(manager);
			}
		}
	}

	public static final class RefreshAllDownloadsTask implements Runnable {
		final MovieResourceCacheManager manager;

		public RefreshAllDownloadsTask(final MovieResourceCacheManager manager) {
			this.manager = manager;
		}

		@Override
		public final void run() {
			MovieResourceCacheManager.refreshAllDownloads(manager);
		}
	}
}
