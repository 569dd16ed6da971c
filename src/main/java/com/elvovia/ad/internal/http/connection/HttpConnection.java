/*
 * Abstracts one HTTP exchange for the download client: fixed timeouts, request headers, connect,
 * status, headers and chunked reads, with failures returned as Result or VoidResult values rather
 * than thrown.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

public interface HttpConnection {
	Result<Integer> read(final byte[] buffer);
	@Nullable String getHeaderField(final String name);
	void setConnectTimeout();
	void setRequestProperty(@NonNull final String key, @NonNull final String value);
	void setReadTimeout();
	VoidResult connect();
	Result<Integer> getResponseCode();
	void disconnect();
}
