/*
 * Receives a notification once the cached movie is ready.
 */
package com.elvovia.ad.internal.http.movcache;

public interface MovieCacheReadyCallback {
	void onReady();
}
