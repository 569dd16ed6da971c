package jp.co.valvilio.reward.rewardsdk.network.cookie;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps the reward host's cookies in the web view cookie store, which the SDK's own requests
 * (HeaderFactory) and its web views share, and tells what those cookies allow.
 * <ul>
 * <li>the app code cookie, set when a session starts: with it the host can be asked for member
 * information ({@link #checkHost(String)});</li>
 * <li>the session cookie: the time the SDK session or page was opened;</li>
 * <li>the member cookie, set by the reward server in its answers: with it the host knows the
 * member, so actions and pages go to it directly ({@link #isHostAllowed(String)}).</li>
 * </ul>
 */
public class HostChecker {

    // Name of the cookie carrying the app code
    private static final String APP_CODE_COOKIE = "rewardappcode";
    // Name of the cookie carrying the session open time
    private static final String SESSION_COOKIE = "rewardsession";
    // Name of the cookie by which the reward server knows the member
    private static final String MEMBER_COOKIE = "rewardmember";

    /**
     * Makes the cookie store ready to take cookies.
     *
     * @param context context to be used
     */
    public static void init(Context context) {
        // CookieSyncManager must exist before cookies are set on devices older than Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(context);
        }
        // Without this, the store would ignore the cookies set here and those the server sends
        // back.
        getCookieManager().setAcceptCookie(true);
    }

    /**
     * @return the web view cookie store
     */
    public static CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    /**
     * Sets the app code cookie on the host and starts the cookie session at the given date.
     *
     * @param host          the host URL
     * @param appCode       the app code
     * @param date          the session open time, formatted for a cookie
     * @param cookieManager the cookie store
     * @throws UnsupportedEncodingException when the app code cannot be encoded
     */
    public static void setAppCodeCookie(String host, String appCode, String date, CookieManager cookieManager)
            throws UnsupportedEncodingException {
        // The app code is URL-encoded so that ';' or '=' in it cannot split the cookie. For
        // example, "a;b" is stored as "a%3Bb".
        cookieManager.setCookie(host, APP_CODE_COOKIE + "=" + URLEncoder.encode(appCode, "UTF-8") + "; path=/");
        // The session cookie is set right after. Its flush also writes the app code cookie to
        // storage on Lollipop and later.
        setSessionCookie(host, date, cookieManager);
    }

    /**
     * Sets the session cookie on the host.
     *
     * @param host          the host URL
     * @param date          the session open time, formatted for a cookie
     * @param cookieManager the cookie store
     */
    public static void setSessionCookie(String host, String date, CookieManager cookieManager) {
        // The date holds spaces and commas, which a cookie value cannot carry as they are.
        cookieManager.setCookie(host, SESSION_COOKIE + "=" + Uri.encode(date) + "; path=/");
        flush(cookieManager);
    }

    /**
     * Drops the host's cookies, the member and session ones; the app code cookie stays, because
     * the caller has just set it for the current app.
     *
     * @param host          the host URL
     * @param cookieManager the cookie store
     */
    public static void clearCookies(String host, CookieManager cookieManager) {
        // getCookie returns only "name=value" pairs joined by "; ", with no path or expiry, so
        // names are all that can be matched here.
        final String cookies = cookieManager.getCookie(host);
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                // The limit of 2 keeps a value that holds '=' from producing a wrong name. An
                // empty name, from a trailing ';', is skipped.
                final String name = cookie.split("=", 2)[0].trim();
                if (!name.isEmpty() && !APP_CODE_COOKIE.equals(name)) {
                    // A cookie with the same name and path=/ and Max-Age=0 makes the store drop
                    // the stored one.
                    cookieManager.setCookie(host, name + "=; Max-Age=0; path=/");
                }
            }
            // Flushed once, after every cookie has been expired, and only when the host had
            // cookies.
            flush(cookieManager);
        }
    }

    /**
     * @param host the host URL
     * @return the Cookie header value for a request to the host, empty when it has no cookie
     */
    public static String buildCookie(String host) {
        final String cookies = getCookieManager().getCookie(host);
        // An empty string rather than null, so callers can send it as a header or split it without
        // a null check.
        return cookies != null ? cookies : "";
    }

    /**
     * @param host the host URL
     * @return true when the host holds the app code cookie, so member information can be asked
     */
    public static boolean checkHost(String host) {
        return hasCookie(host, APP_CODE_COOKIE);
    }

    /**
     * @param host the host URL
     * @return true when the host has set its member cookie, so requests and pages may go to it
     *         without loading member information first
     */
    public static boolean isHostAllowed(String host) {
        return hasCookie(host, MEMBER_COOKIE);
    }

    /**
     * True when the host has a cookie of that name with a value; a cleared cookie has none.
     */
    private static boolean hasCookie(String host, String name) {
        final String cookies = buildCookie(host);
        for (String cookie : cookies.split(";")) {
            final String[] pair = cookie.split("=", 2);
            // A value is required, so a cookie that still reads as "name=" counts as absent. For
            // example, "rewardappcode=abc; rewardmember=" gives checkHost true and isHostAllowed
            // false.
            if (pair.length == 2 && name.equals(pair[0].trim()) && !pair[1].trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static void flush(CookieManager cookieManager) {
        // flush exists only from Lollipop. Before that, the CookieSyncManager created in init
        // writes the cookies on its own schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }
}
