package jp.co.valvilio.reward.rewardsdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date texts of the SDK: the stored session date and the date of a cookie.
 */
public class DateUtils {

    // Stored session date, to the millisecond and with its zone
    private static final String SESSION_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    // Cookie date (RFC 1123), always in GMT
    private static final String COOKIE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    /**
     * @param date the date to store
     * @return the date as text that parse reads back
     */
    public static String format(final Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The default zone is
        // written as a numeric offset, so parse gets back the same instant.
        return new SimpleDateFormat(SESSION_PATTERN, Locale.US).format(date);
    }

    /**
     * @param text a date written by format
     * @return the date
     * @throws ParseException when the text is not in the format's form
     */
    public static Date parse(final String text) throws ParseException {
        return new SimpleDateFormat(SESSION_PATTERN, Locale.US).parse(text);
    }

    /**
     * @param date the date to put in a cookie
     * @return the date as a cookie date, e.g. "Wed, 31 Jan 2024 23:59:59 GMT"
     */
    public static String formatCookieDate(final Date date) {
        // Locale.US keeps English day and month names on any device. The GMT zone matches the
        // literal 'GMT' in the pattern; without it, local time would be labelled GMT.
        final SimpleDateFormat format = new SimpleDateFormat(COOKIE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
