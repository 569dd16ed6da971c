/*
 * Tests that openPortal starts RakutenRewardSDKActivity at the home URL with a session cookie
 * already set. The test checks that a LoadingView covers the page until it finishes, and that the
 * close button finishes the activity.
 */
package jp.co.valvilio.reward.rewardsdk.api.activity;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingView;

@RunWith(RobolectricTestRunner.class)
public class RakutenRewardSDKActivityTest {

    @Test
    public void openPortalLoadsHomeWithSessionCookieBehindLoadingView() {
        final Activity app = RewardTestSupport.startSdk();
        // Known member, so the portal opens without member information being loaded first.
        RewardTestSupport.knownMember();
        final String home = RewardTestSupport.rewardUrl("rewardhome");

        RewardActionManager.getInstance().openPortal();

        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RakutenRewardSDKActivity.class.getName(), intent.getComponent().getClassName());
        // The session cookie is set before the activity is built, so the home page loads with it.
        assertTrue(CookieManager.getInstance().getCookie(home).contains("rewardsession="));
        final RakutenRewardSDKActivity portal =
                Robolectric.buildActivity(RakutenRewardSDKActivity.class, intent).setup().get();
        final WebView webView = find(portal.getWindow().getDecorView(), WebView.class);
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());

        // The loading view is present until onPageFinished for home removes it.
        assertNotNull(find(portal.getWindow().getDecorView(), LoadingView.class));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, home);
        assertNull(find(portal.getWindow().getDecorView(), LoadingView.class));

        assertFalse(portal.isFinishing());
        // find returns the first ImageButton depth first. Clicking it finishes the portal.
        find(portal.getWindow().getDecorView(), ImageButton.class).performClick();
        assertTrue(portal.isFinishing());
    }
}
