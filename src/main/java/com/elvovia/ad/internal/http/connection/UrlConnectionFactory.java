/*
 * Creates HttpUrlConnectionWrapper instances from URL strings, mapping a malformed URL and a
 * failed openConnection to separate error codes.
 */
package com.elvovia.ad.internal.http.connection;

import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.util.Result;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class UrlConnectionFactory implements HttpConnectionFactory {
	public UrlConnectionFactory() {
	}

	public final Result<HttpConnection> open(final String url) {
		final URL parsedUrl;
		try {
			parsedUrl = new URL(url);
		} catch (MalformedURLException e) {
			return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_MALFORMED_URL);
		}
		final HttpURLConnection connection;
		try {
			// openConnection only prepares the request and does not contact the server, so the
			// caller can still set timeouts and headers before connect.
			connection = (HttpURLConnection)parsedUrl.openConnection();
		} catch (IOException e) {
			return Result.fromError(ErrorCode.HTTP_URL_CONNECTION_OPEN_CONNECTION);
		}
		return Result.fromValue(new HttpUrlConnectionWrapper(connection));
	}
}
