/*
 * Builds the header maps sent with API requests: each map pairs a Cookie value, built for a host
 * read from config, with a JSON content type. Every call returns a new map.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import java.util.HashMap;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;

public class HeaderFactory {

    public static Map<String, String> getRakutenHeaders() {
        return buildHeaders("rakutenurl");
    }

    private static Map<String, String> buildHeaders(String config) {
        final Map<String, String> headers = new HashMap<String, String>();
        // The argument is a config key; its value is the host passed to the cookie builder.
        final String host = ConfigProvider.getInstance().get(config);
        headers.put("Cookie", HostChecker.buildCookie(host));
        headers.put("Content-Type", "application/json");
        return headers;
    }

    public static Map<String, String> getRewardHeaders() {
        return buildHeaders("rewardhost");
    }
}
