package jp.co.valvilio.reward.rewardsdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates for URL path segments, e.g. the expiration in a claim URL.
 */
public class DateFormatter {

    // Digits only, so the result is a plain path segment
    private static final String PATTERN = "yyyyMMddHHmmss";

    /**
     * @param date the date to format, in the device's time zone
     * @return the date as yyyyMMddHHmmss, e.g. 20240131235959
     */
    public static String format(final Date date) {
        // SimpleDateFormat is not thread safe, so each call makes its own
        return new SimpleDateFormat(PATTERN, Locale.US).format(date);
    }
}
