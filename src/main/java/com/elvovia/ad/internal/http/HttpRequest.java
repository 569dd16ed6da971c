package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdItem;
import com.elvovia.ad.internal.ad.AdInfo;

import java.lang.ref.WeakReference;

/**
 * A wish to have the movie of one ad downloaded, made for an AdInfo or for an AdItem. The ad is
 * held weakly: once its owner lets it go, the request is no longer active and its download may be
 * dropped.
 */
public final class HttpRequest {
	@Nullable
	private final WeakReference<AdInfo> adInfoRef;
	@Nullable
	private final WeakReference<AdItem> adItemRef;
	@NonNull
	public final Priority priority;

	/**
	 * Either adInfo or adItem is given; when both are, adInfo is the one used.
	 */
	public HttpRequest(@Nullable final AdInfo adInfo, @Nullable final AdItem adItem, @NonNull final Priority priority) {
		// Only weak references are kept, so the request alone never keeps an ad alive.
		this.adInfoRef = adInfo == null ? null : new WeakReference<>(adInfo);
		this.adItemRef = adItem == null ? null : new WeakReference<>(adItem);
		this.priority = priority;
	}

	/**
	 * An ad that may be shown some day.
	 */
	@NonNull
	public static HttpRequest forAdInfo(@NonNull final AdInfo adInfo) {
		// DEFAULT is the lowest urgency.
		return new HttpRequest(adInfo, null, Priority.DEFAULT);
	}

	/**
	 * An ad that is loaded and waits to be shown.
	 */
	@NonNull
	public static HttpRequest forAdItem(@NonNull final AdItem adItem) {
		return new HttpRequest(null, adItem, Priority.LOADED);
	}

	/**
	 * Null once the ad has been let go.
	 */
	@Nullable
	public final AdInfo getAdInfo() {
		// When adInfoRef exists it decides alone: if it has been cleared, the result is null even
		// when adItem is still held.
		if (adInfoRef != null) return adInfoRef.get();
		if (adItemRef == null) return null;
		final AdItem item = adItemRef.get();
		// The item holds its info strongly, so the info stays reachable while the item is held.
		return item == null ? null : item.adInfo;
	}

	/**
	 * True while the ad it was made for is still held by its owner.
	 */
	public final boolean isActive() {
		// This can turn false at any time. A cleared reference stays cleared, so once false it
		// stays false.
		return getAdInfo() != null;
	}
}
