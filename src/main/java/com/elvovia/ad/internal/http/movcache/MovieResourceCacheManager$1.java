package com.elvovia.ad.internal.http.movcache;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.http.HttpRequest;
import com.elvovia.ad.internal.util.Result;

import java.util.List;

/**
 * Queues each ad and refreshes once at the end, only if at least one was queued.
 */
public final class MovieResourceCacheManager$1 implements Runnable {
	final MovieResourceCacheManager manager;
	final List adInfos;

	public MovieResourceCacheManager$1(final MovieResourceCacheManager manager, final List adInfos) {
		this.manager = manager;
		this.adInfos = adInfos;
	}

	@Override
	public final void run() {
		boolean added = false;

		for (final AdInfo adInfo : (List<AdInfo>) adInfos) {
			final HttpRequest hr = HttpRequest.forAdInfo(adInfo);
			final Result<Boolean> r = MovieResourceCacheManager.requestDownloadFor(manager, hr);

			// Failed or skipped ads are passed over so one error does not stop the rest.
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
