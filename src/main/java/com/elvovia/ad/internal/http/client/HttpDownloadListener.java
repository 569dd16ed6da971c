/*
 * Receives one download's events on the client's thread: range or total length, success, each data
 * chunk, and the ending events cancel, error or complete.
 */
package com.elvovia.ad.internal.http.client;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;

public interface HttpDownloadListener {
	void onTotalLength(final int wholeBodyLength);
	void onContentRange(final int first, final int last, final int wholeBodyLength);
	void onCancel();
	void onSuccess();
	void onData(@NonNull final byte[] buffer, final int len);
	void onDownloadError(@NonNull final AdError error);
	void onComplete();
}
