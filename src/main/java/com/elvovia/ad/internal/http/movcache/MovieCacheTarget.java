package com.elvovia.ad.internal.http.movcache;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.http.Priority;

/**
 * One party waiting on a downloader; invalid targets are dropped on the next request.
 */
interface MovieCacheTarget {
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
	void onData(byte[] data, int readFirstIndex, int readLastIndex, int wholeMediaSize);

	/**
	 * return 'true' if a failed download should be restarted for this target
	 */
	boolean shouldContinue(int contentLength);


	/**
	 * return 'true' if the listener is still valid
	 */
	boolean isValid();

	/**
	 * return 'true' if the download is required
	 */
	boolean needsDownload();

	/**
	 *
	 * @return the priority of this target
	 */
	@NonNull
	Priority getType();
}
