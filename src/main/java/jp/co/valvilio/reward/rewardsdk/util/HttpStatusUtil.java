package jp.co.valvilio.reward.rewardsdk.util;

/**
 * HTTP status helpers.
 */
public class HttpStatusUtil {

    /**
     * True for client and server errors (400 to 599).
     *
     * @param statusCode HTTP status code
     * @return whether the status is an error
     */
    public static boolean isErrorStatus(int statusCode) {
        // The upper bound is exclusive: 599 is an error, 600 is not, and neither is any 1xx to 3xx
        // code.
        return statusCode >= 400 && statusCode < 600;
    }
}
