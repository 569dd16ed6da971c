/*
 * Runs one HTTP download on a private HandlerThread and reports its progress to an
 * HttpDownloadListener. connectWithRange posts the open and connect step, which posts the status
 * handling, which posts one readChunk message per 8192-byte read. Because the work is split into
 * separate messages, cancel, which is posted at the front of the queue, can run between any two
 * steps. Each ending path (error, 416, end of stream, cancel) calls the listener and then release,
 * which disconnects and stops the thread, so a client serves a single download.
 */
package com.elvovia.ad.internal.http.client;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.elvovia.ad.internal.AdError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.http.connection.HttpConnection;
import com.elvovia.ad.internal.http.connection.HttpConnectionFactory;
import com.elvovia.ad.internal.util.Result;
import com.elvovia.ad.internal.util.VoidResult;

import java.net.HttpURLConnection;

public final class HttpDownloadClient {
	@NonNull
	HttpConnectionFactory mConnectionFactory;

	@NonNull
	private HandlerThread mThread;
	@NonNull
	final Ad mAd;
	@NonNull
	Handler mHandler;
	@NonNull
	HttpConnection mConnection;
	@NonNull
	final HttpDownloadListener mListener;

	public HttpDownloadClient(@NonNull final Ad ad, @NonNull final HttpDownloadListener listener,
							  @NonNull final HttpConnectionFactory connectionFactory) {
		mAd = ad;
		mListener = listener;
		mConnectionFactory = connectionFactory;
		// The thread starts at once and lives until release quits it, and its name includes the ad
		// URL.
		mThread = new HandlerThread(String.format("HttpDownloadClient for %s", ad.url));
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	public final void cancel() {
		// cancel operation ASAP
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public final void run() {
				// The cancel path reports through onCancel(), not onDownloadError() or onComplete().
				mListener.onCancel();
				release();
			}
		});
	}

	/**
	 * Both indexes go to HttpRangeUtil, and when it yields no header value the request is sent
	 * without a Range header.
	 */
	public final void connectWithRange(final int contentFirstIndex, final int contentLastIndex) {
		mHandler.post(new Runnable() {
			@Override
			public final void run() {
				final Result<HttpConnection> opened = mConnectionFactory.open(mAd.url);
				if (!opened.success) {
					handleError(opened.error);
					return;
				}
				mConnection = opened.value;
				mConnection.setConnectTimeout();
				mConnection.setReadTimeout();
				final String rangeHeader = HttpRangeUtil.createRangeHeaderValue(contentFirstIndex, contentLastIndex);
				if (rangeHeader != null) {
					mConnection.setRequestProperty("Range", rangeHeader);
				}
				final VoidResult connected = mConnection.connect();
				if (!connected.success) {
					handleError(connected.error);
					return;
				}

				// dispatch the rest to the handler
				mHandler.post(new Runnable() {
					@Override
					public final void run() {
						final Result<Integer> r = mConnection.getResponseCode();
						if (!r.success) {
							handleError(r.error);
							return;
						}
						int status = r.value;

						// 206 and 416 are checked before the hundreds test, which would otherwise
						// file 416 under the 4xx error.
						if (status == HttpURLConnection.HTTP_PARTIAL) {
							// partial download
							final String rangeField = mConnection.getHeaderField("Content-Range");
							final int first = HttpRangeUtil.getStartPosition(rangeField);
							// HttpRangeUtil reports a missing or unparsable part of Content-Range
							// as a negative number, and each part has its own error code.
							if (first < 0) {
								handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_START_POSITION_UNAVAILABLE_FOR_206));
								return;
							}
							final int last = HttpRangeUtil.getEndPosition(rangeField);
							if (last < 0) {
								handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_END_POSITION_UNAVAILABLE_FOR_206));
								return;
							}
							final int wholeLength = HttpRangeUtil.getWholeLength(rangeField);
							if (wholeLength < 0) {
								handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_206));
								return;
							}
							mListener.onContentRange(first, last, wholeLength);
							// proceed with read
							readChunk();
							return;
						} else if (status == 416) {
							// the requested range is not available on this server
							// get Content-Range header
							final String rangeField = mConnection.getHeaderField("Content-Range");
							final int wholeLength = HttpRangeUtil.getWholeLength(rangeField);
							if (wholeLength < 0) {
								handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_CONTENT_RANGE_WHOLE_LENGTH_UNAVAILABLE_FOR_416));
								return;
							}
							// save the length anyway before completing the download
							mListener.onTotalLength(wholeLength);
							// treat it as a complete download
							mListener.onComplete();
							release();
							return;
						}
						// Integer division keeps the class of the code: 404 / 100 = 4 gives the
						// 4xx error, 200 / 100 = 2 starts reading, and 1xx codes fall through to
						// the generic error.
						int statusFirst = status / 100;
						if (statusFirst == 2) {
							mListener.onSuccess();
							// proceed with read
							readChunk();
							return;
						} else if (statusFirst == 3) {
							handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_3XX));
							return;
						} else if (statusFirst == 4) {
							handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX));
							return;
						} else if (statusFirst == 5) {
							handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_5XX));
							return;
						}
						handleError(new AdError(ErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE));
					}
				});
			}
		});
	}

	/**
	 * Every failure path goes through here, so the listener hears the error before the connection
	 * and the thread are released.
	 */
	final void handleError(final AdError adError) {
		mListener.onDownloadError(adError);
		release();
	}

	final void readChunk() {
		mHandler.post(new Runnable() {
			@Override
			public final void run() {
				// A fresh buffer for each read means a listener that keeps the array does not see
				// it overwritten by the next chunk.
				final byte[] buffer = new byte[8192];
				final Result<Integer> r = mConnection.read(buffer);
				if (!r.success) {
					handleError(r.error);
					return;
				}
				int len = r.value;
				// The wrapped stream returns -1 at the end of the body, which ends the download as
				// complete.
				if (len < 0) {
					// finished
					mListener.onComplete();
					release();
					return;
				}
				// report read byte from conn
				mListener.onData(buffer, len);
				// proceed with next read
				readChunk();
			}
		});
	}

	/**
	 * Works even when the factory never opened a connection, because the null check skips
	 * disconnect. Afterwards the handler and the thread are gone and the client cannot be reused.
	 */
	final void release() {
		if (mConnection != null) {
			mConnection.disconnect();
			mConnection = null;
		}
		mHandler = null;
		mThread.quit();
		//noinspection UnusedAssignment
		mThread = null;
	}
}
