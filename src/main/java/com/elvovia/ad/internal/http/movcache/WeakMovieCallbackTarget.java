/*
 * Cache target for playback that forwards start, ready-callback and data events to a
 * MovieDownloadCallback held only through a WeakReference. Once the callback is collected, the
 * events are dropped and shouldContinue returns false. Validity still follows the HttpRequest
 * created with PLAYING priority, which makes refreshAllDownloads favour this download over others.
 */
package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.http.HttpRequest;
import com.elvovia.ad.internal.http.Priority;

import java.lang.ref.WeakReference;

final class WeakMovieCallbackTarget implements MovieCacheTarget {
	private final HttpRequest httpRequest;
	/**
	 * The weak reference keeps the cache from holding the callback alive after its owner drops it.
	 */
	private final WeakReference<MovieDownloadCallback> callbackRef;

	WeakMovieCallbackTarget(final AdItem adItem, final MovieDownloadCallback callback) {
		this.httpRequest = new HttpRequest(null, adItem, Priority.PLAYING);
		this.callbackRef = new WeakReference<>(callback);
	}

	@Override
	public final void onStart() {
		final MovieDownloadCallback c = this.callbackRef.get();
		// A collected callback turns the event into a no-op.
		if (c == null) return;
		c.onStart();
	}

	@Override
	public final void setCallback(MovieCacheReadyCallback callback) {
		final MovieDownloadCallback c = this.callbackRef.get();
		if (c == null) return;
		c.setCallback(callback);
	}

	@Override
	public final void onData(byte[] data, final int readFirstIndex, final int readLastIndex, final int wholeMediaSize) {
		final MovieDownloadCallback c = this.callbackRef.get();
		if (c == null) return;
		c.onData(data, readFirstIndex, readLastIndex, wholeMediaSize);
	}

	@Override
	public final boolean shouldContinue(final int contentLength) {
		final MovieDownloadCallback c = this.callbackRef.get();
		if (c == null) return false;
		// A failed download is restarted for this target only when a live callback reports that it
		// is ready.
		return c.isReady();
	}

	@Override
	public final boolean isValid() {
		// Validity depends only on the request, not on whether the callback is still reachable.
		return httpRequest.isActive();
	}

	@Override
	public final boolean needsDownload() {
		final AdInfo adInfo = httpRequest.getAdInfo();
		if (adInfo == null) return false;
		if (!httpRequest.isActive()) return false;
		return !adInfo.isProgressive();
	}

	@Override
	@NonNull
	public final Priority getType() {
		return httpRequest.priority;
	}
}
