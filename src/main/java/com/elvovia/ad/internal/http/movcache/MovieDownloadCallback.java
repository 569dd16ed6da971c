package com.elvovia.ad.internal.http.movcache;

/**
 * Callback interface to be used when starting a new progressive download.
 * Objects of this interface are held by weak reference.
 */
public interface MovieDownloadCallback {
	/**
	 * called when the download process is just started
	 */
	void onStart();

	/**
	 * passes a callback that is notified when the cached movie is ready
	 */
	void setCallback(MovieCacheReadyCallback callback);

	/**
	 * called every time when a data chunk is available
	 */
	void onData(byte[] data, final int readFirstIndex, final int readLastIndex, final int wholeMediaSize);

	/**
	 * return 'true' if the download should continue for this callback
	 */
	boolean isReady();
}
