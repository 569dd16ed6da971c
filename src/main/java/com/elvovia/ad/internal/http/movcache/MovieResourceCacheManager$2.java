package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.http.HttpRequest;
import com.elvovia.ad.internal.util.Result;

/**
 * Queues the ad of one item and refreshes only if it was queued.
 */
public final class MovieResourceCacheManager$2 implements Runnable {
	final MovieResourceCacheManager manager;
	final AdItem item;

	public MovieResourceCacheManager$2(final MovieResourceCacheManager manager, final AdItem item) {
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
		if (r.value) {
			MovieResourceCacheManager.refreshAllDownloads(manager);
		}
	}
}
