/*
 * Opens an HttpConnection for a URL and reports any failure in a Result.
 */
package com.elvovia.ad.internal.http.connection;

import com.elvovia.ad.internal.util.Result;

public interface HttpConnectionFactory {
	Result<HttpConnection> open(final String url);
}
