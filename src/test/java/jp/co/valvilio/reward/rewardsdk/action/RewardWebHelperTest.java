/*
 * Checks that createWebView returns a WebView with JavaScript on and the given WebViewClient
 * attached. Its user agent must be the default one with the SDK name and version appended. The
 * test also checks that isRewardHomeUrl accepts the home URL only as it is or with "#/" added.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RewardWebHelperTest {

    @Test
    public void webViewCarriesSdkVersionAndHomeUrlsAreRecognised() throws Exception {
        WebViewClient client = new WebViewClient();
        // A fresh WebView supplies the default user agent, which the helper's agent must extend
        // with a space and the SDK suffix.
        WebView plain = new WebView(RuntimeEnvironment.getApplication());
        WebView webView = RewardWebHelper.createWebView(RuntimeEnvironment.getApplication(),
                client, new WebChromeClient());
        assertEquals(plain.getSettings().getUserAgentString() + " RakutenRewardSDK/jp/"
                + RakutenReward.getInstance().getVersion(), webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertSame(client, shadowOf(webView).getWebViewClient());

        String home = RewardTestSupport.rewardUrl("rewardhome");
        assertTrue(RewardWebHelper.isRewardHomeUrl(home));
        // Only the bare home URL or its root fragment counts; a trailing slash or a deeper
        // fragment route does not.
        assertTrue(RewardWebHelper.isRewardHomeUrl(home + "#/"));
        assertFalse(RewardWebHelper.isRewardHomeUrl(home + "/"));
        assertFalse(RewardWebHelper.isRewardHomeUrl(home + "#/missions"));
    }
}
