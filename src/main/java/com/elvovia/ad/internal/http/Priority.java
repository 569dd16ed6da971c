package com.elvovia.ad.internal.http;

import androidx.annotation.NonNull;

/**
 * How urgently a movie is wanted, lowest first: DEFAULT for an ad that may be shown some day,
 * LOADED for an ad that is loaded and waits to be shown, PLAYING for the ad being played.
 */
public enum Priority {
	DEFAULT,
	LOADED,
	PLAYING;

	/**
	 * Positive when a is more urgent than b, negative when less, 0 when equal.
	 */
	public static int compare(@NonNull final Priority a, @NonNull final Priority b) {
		// The order follows declaration order, so reordering the constants changes it. For
		// example, compare(PLAYING, DEFAULT) is positive.
		return Integer.compare(a.ordinal(), b.ordinal());
	}
}
