package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.CreativeType;
import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.cache.CachedFile;
import com.elvovia.ad.internal.util.Result;

/**
 * Attaches a weakly held callback at PLAYING priority; unlike requestDownloadFor it skips the
 * loaded and size checks.
 */
public final class MovieResourceCacheManager$3 implements Runnable {
	final MovieResourceCacheManager manager;
	final AdItem item;
	final MovieDownloadCallback callback;

	public MovieResourceCacheManager$3(final MovieResourceCacheManager manager, final AdItem item, final MovieDownloadCallback callback) {
		this.manager = manager;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		final AdInfo adInfo = item.adInfo;

		// Only movie creatives are cached; others are ignored with no callback.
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
