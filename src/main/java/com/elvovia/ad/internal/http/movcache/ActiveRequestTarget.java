/*
 * Cache target backed by an HttpRequest. It receives no data or callbacks and only decides, from
 * the request's activity and ad info, whether the movie download is kept and restarted.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.http.HttpRequest;
import com.elvovia.ad.internal.http.Priority;

final class ActiveRequestTarget implements MovieCacheTarget {
	@NonNull
	private HttpRequest httpRequest;

	ActiveRequestTarget(@NonNull final HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	@Override
	public final void onStart() {}

	@Override
	public final void setCallback(MovieCacheReadyCallback callback) {}

	@Override
	public final void onData(byte[] data, final int readFirstIndex, final int readLastIndex, final int wholeMediaSize) {}

	@Override
	public final boolean shouldContinue(final int contentLength) {
		final AdInfo adInfo = httpRequest.getAdInfo();
		if (adInfo == null) return false;
		if (!httpRequest.isActive()) return false;
		// Non-progressive ads always continue, while progressive ones continue only while short of
		// the full size: 600 against a totalSize of 1000 continues, and 1000 stops.
		if (!adInfo.isProgressive()) return true;
		return contentLength < adInfo.movieInfo.totalSize;
	}

	@Override
	public final boolean isValid() {
		return this.httpRequest.isActive();
	}

	@Override
	public final boolean needsDownload() {
		final AdInfo adInfo = httpRequest.getAdInfo();
		if (adInfo == null) return false;
		if (!httpRequest.isActive()) return false;
		// Only non-progressive ads ask for the full download.
		return !adInfo.isProgressive();
	}

	@Override
	@NonNull
	public final Priority getType() {
		return httpRequest.priority;
	}
}
