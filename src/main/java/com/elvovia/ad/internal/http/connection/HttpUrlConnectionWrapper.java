/*
 * Adapts HttpURLConnection to HttpConnection by turning its checked exceptions into ErrorCode
 * results. The first read opens the input stream and later reads reuse it. disconnect closes that
 * stream along with any error stream and drops the connection, after which the wrapper is not
 * usable.
 */
package com.elvovia.ad.internal.http.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

public final class HttpUrlConnectionWrapper implements HttpConnection {
	private HttpURLConnection mConnection;
	private InputStream mInputStream;

	/**
	 * Package-private, so only classes in this package, such as the factory, can create one.
	 */
	HttpUrlConnectionWrapper(final HttpURLConnection urlConnection) {
		mConnection = urlConnection;
		mInputStream = null;
	}

	public final Result<Integer> read(final byte[] buffer) {
		// getInputStream waits for the response body, so it gets its own timeout and failure
		// codes, separate from those of reading.
		if (mInputStream == null) {
			try {
				mInputStream = mConnection.getInputStream();
			} catch (SocketTimeoutException e) {
				return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM_TIMEOUT);
			} catch (IOException e) {
				return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_GET_INPUT_STREAM);
			}
		}
		try {
			// InputStream.read returns the byte count, or -1 at the end of the stream, which the
			// caller treats as completion.
			return Result.fromValue(mInputStream.read(buffer));
		} catch (IOException e) {
			return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_READ_INPUT_STREAM);
		}
	}

	@Nullable
	public final String getHeaderField(final String name) {
		return mConnection.getHeaderField(name);
	}

	public final void setConnectTimeout() {
		// 60 * 1000 ms is a 60-second limit for establishing the connection.
		mConnection.setConnectTimeout(60 * 1000);
	}

	public final void setRequestProperty(@NonNull final String key, @NonNull final String value) {
		mConnection.setRequestProperty(key, value);
	}

	public final void setReadTimeout() {
		// The same 60-second limit applies to each blocking read.
		mConnection.setReadTimeout(60 * 1000);
	}

	public final VoidResult connect() {
		try {
			mConnection.connect();
		} catch (SocketTimeoutException e) {
			return VoidResult.fail(new AdError(ErrorCode.HTTP_URL_CONNECTION_CONNECT_TIMEOUT, null, e));
		} catch (IOException e) {
			return VoidResult.fail(new AdError(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL, null, e));
		} catch (java.lang.Exception e) {
			return VoidResult.fail(new AdError(ErrorCode.HTTP_URL_CONNECTION_CONNECT_FAIL_OTHER_EXCEPTION, null, e));
		}
		return VoidResult.succeed();
	}

	public final Result<Integer> getResponseCode() {
		Integer code;
		try {
			code = mConnection.getResponseCode();
		} catch (IOException e) {
			return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_GET_RESPONSE_CODE);
		}
		return Result.fromValue(code);
	}

	/**
	 * Close failures are ignored because the connection is being dropped anyway, and closing the
	 * error stream too releases a body left from an error response.
	 */
	public final void disconnect() {
		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException ignore) {}
			mInputStream = null;
		}
		InputStream es = mConnection.getErrorStream();
		if (es != null) {
			try {
				es.close();
			} catch (IOException ignore) {}
		}
		mConnection.disconnect();
		mConnection = null;
	}
}
