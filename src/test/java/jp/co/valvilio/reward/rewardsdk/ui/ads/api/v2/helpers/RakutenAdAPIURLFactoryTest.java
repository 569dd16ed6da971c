/*
 * Pins the URLs that the factory builds for ad info, ad load, click and impression requests.
 * Expected values are built from ConfigProvider settings and the SDK version. split() turns the
 * query into a sorted map, so comparisons do not depend on parameter order. The user is made
 * signed in for the test and reset in a finally block, leaving the shared reward object as other
 * tests expect.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

@RunWith(RobolectricTestRunner.class)
public class RakutenAdAPIURLFactoryTest {

    /** Splits a URL into its base and its query parameters (the builder keeps no order). */
    private static String split(String url) {
        // A URL without '?' has no query and is returned whole.
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        Map<String, String> params = new TreeMap<>();
        // Each pair is expected to contain '='; the text before the first '=' becomes the key and
        // the rest the value, still URL-encoded.
        for (String pair : url.substring(q + 1).split("&")) {
            params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        return url.substring(0, q) + " " + params;
    }

    @Test
    public void adUrlsFromSettingsAndArguments() throws Exception {
        ConfigProvider config = ConfigProvider.getInstance();
        String api = config.get("rewardadapihost") + ":" + config.get("rewardadapiport") + "/";
        String tail = "/" + RakutenReward.getInstance().getVersion() + "/" + config.get("rewardadsdkplatform");
        // A user built with true as the first argument is signed in, which is what puts
        // signin=true into the ad info query.
        RakutenReward.getInstance().setUser(new RakutenRewardUser(true, 0, 0));
        try {
            // Null optional values and an empty ad id are left out; an empty location id is sent
            assertEquals(api + config.get("rewardsdkadsdkinfov2") + "/a+b%2Fc" + tail
                            + " {latitude=35.6, locationId=, signin=true, size=320x50}",
                    split(RakutenAdAPIURLFactory.getAdInfoURL("a b/c", "320x50", "", "", "35.6", null)));

            // The app code loses its whitespace; empty values and a false SDK user flag are left out
            assertEquals("http://h/ad {appcode=abc%3D, k=v+w, searchword=summer+sale}",
                    split(RakutenAdAPIURLFactory.getAdLoadUrl("http://h/ad", "ab\nc=", "", null, false,
                            "  summer \u3000sale ", Collections.singletonMap("k", "v w"))));
            // The id "a&1" is sent as a%261, so it stays one parameter, and a true flag adds
            // rewardsdkuser=true.
            assertEquals("http://h/ad {adid=a%261, locationid=l, rewardsdkuser=true}",
                    split(RakutenAdAPIURLFactory.getAdLoadUrl("http://h/ad", null, "a&1", "l", true,
                            null, null)));

            // Click and impression URLs carry no query, so they are compared directly, and the id
            // "r/1" becomes r%2F1.
            assertEquals(api + config.get("rewardsdkadsdkclick") + "/r%2F1" + tail,
                    RakutenAdAPIURLFactory.getClickAPIURL("r/1"));
            assertEquals(api + config.get("rewardsdkadsdkimpression") + "/r%2F1" + tail,
                    RakutenAdAPIURLFactory.getImpressionAPIURL("r/1"));
        } finally {
            RakutenReward.getInstance().setUser(new RakutenRewardUser());
        }
    }
}
