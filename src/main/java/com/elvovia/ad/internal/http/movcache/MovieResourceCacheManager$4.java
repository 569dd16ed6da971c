package com.elvovia.ad.internal.http.movcache;

/**
 * Runs a full refresh on whichever thread runs it.
 */
public final class MovieResourceCacheManager$4 implements Runnable {
	final MovieResourceCacheManager manager;

	public MovieResourceCacheManager$4(final MovieResourceCacheManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		MovieResourceCacheManager.refreshAllDownloads(manager);
	}
}
