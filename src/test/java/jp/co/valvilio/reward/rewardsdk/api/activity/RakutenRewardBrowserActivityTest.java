/*
 * Tests that openPortalRefresh opens RakutenRewardBrowserActivity at the sign-in URL, and that the
 * activity finishes only when a page finishes exactly at home with "#/". The activity is built
 * from the intent the app activity was asked to start. Its web view's client is then driven by
 * hand.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RakutenRewardBrowserActivityTest {

    @Test
    public void openPortalRefreshOpensSigninUntilHomeIsReached() {
        final Activity app = RewardTestSupport.startSdk();
        // The member cookie lets the page open without loading member information first.
        RewardTestSupport.knownMember();
        final String signin = RewardTestSupport.rewardUrl("rewardsignin");
        final String home = RewardTestSupport.rewardUrl("rewardhome");

        RewardActionManager.getInstance().openPortalRefresh();

        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RakutenRewardBrowserActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the same intent, so the activity reads the same extras the SDK put in it.
        final RakutenRewardBrowserActivity browser =
                Robolectric.buildActivity(RakutenRewardBrowserActivity.class, intent).setup().get();
        final WebView webView = find(browser.getWindow().getDecorView(), WebView.class);
        assertEquals(signin, shadowOf(webView).getLastLoadedUrl());
        final WebViewClient client = shadowOf(webView).getWebViewClient();

        // The sign-in page and a page that only starts with the home URL keep it open.
        client.onPageStarted(webView, signin, null);
        client.onPageFinished(webView, signin);
        // A URL that merely starts with the home URL does not count as home.
        client.onPageFinished(webView, home + "/missions");
        assertFalse(browser.isFinishing());

        // Home with "#/" finishes the activity.
        client.onPageFinished(webView, home + "#/");
        assertTrue(browser.isFinishing());
    }
}
