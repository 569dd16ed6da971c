package com.elvovia.ad.internal.http.client;

import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the Range request header and reads the Content-Range response header
 * ("bytes first-last/whole"; with a 416 an asterisk stands in place of first-last).
 */
final class HttpRangeUtil {
	/**
	 * first-last must be digits here, while the whole length may be "*".
	 */
	private static final Pattern RANGE = Pattern.compile("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*$");
	/**
	 * Before the slash either "*" or a range is accepted, but the whole length must be digits.
	 */
	private static final Pattern WHOLE_LENGTH = Pattern.compile("^\\s*bytes\\s+(?:\\*|\\d+-\\d+)/(\\d+)\\s*$");

	private HttpRangeUtil() {
	}

	/**
	 * The client is handed the first byte and the number of bytes wanted, 0 meaning all up to the
	 * end. Returns null (no header) when the whole body is wanted.
	 */
	@Nullable
	static String createRangeHeaderValue(final int first, final int length) {
		if (length <= 0) {
			// first 0 with length 0 gives no header; first 100 with length 0 gives "bytes=100-".
			if (first <= 0) return null;
			return "bytes=" + first + "-";
		}
		// The sum is taken in long so it cannot overflow int. The last byte is inclusive: first
		// 100 with length 50 gives "bytes=100-149".
		return "bytes=" + first + "-" + ((long) first + length - 1);
	}

	/**
	 * -1 when the header is missing or malformed.
	 */
	static int getStartPosition(@Nullable final String contentRange) {
		return rangeGroup(contentRange, 1);
	}

	/**
	 * -1 when the header is missing or malformed.
	 */
	static int getEndPosition(@Nullable final String contentRange) {
		return rangeGroup(contentRange, 2);
	}

	/**
	 * -1 when the header is missing, malformed or gives the length as "*".
	 */
	static int getWholeLength(@Nullable final String contentRange) {
		if (contentRange == null) return -1;
		final Matcher m = WHOLE_LENGTH.matcher(contentRange);
		if (!m.matches()) return -1;
		return toInt(m.group(1));
	}

	private static int rangeGroup(@Nullable final String contentRange, final int group) {
		if (contentRange == null) return -1;
		final Matcher m = RANGE.matcher(contentRange);
		if (!m.matches()) return -1;
		// A number beyond int also gives -1, the same as a malformed header.
		return toInt(m.group(group));
	}

	private static int toInt(final String digits) {
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			// beyond int
			return -1;
		}
	}
}
