/*
 * Covers the interstitial's lifecycle. When the AdServer answers, loadAd adds the view on top of
 * the activity's decor view, and close() removes it. On a platform version that is too old, loadAd
 * reports a failure to the listener. After the activity is destroyed, loadAd adds nothing and
 * reports nothing.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class RakutenADInterstitialTest {

    @Test
    public void loadAdAttachesOverDecorViewAndCloseRemovesIt() throws Exception {
        Activity activity = RewardTestSupport.startSdk();
        AdServer adServer = new AdServer();
        adServer.start();
        try {
            RakutenADInterstitial ad = new RakutenADInterstitial(activity);
            ad.loadAd();
            // The view is attached asynchronously, after the ad info answer arrives.
            RewardTestSupport.await(() -> ad.getParent() != null);
            assertSame(activity.getWindow().getDecorView(), ad.getParent());

            ad.close();
            // close() detaches the view synchronously, so no wait is needed.
            assertNull(ad.getParent());
        } finally {
            adServer.stop();
        }
    }

    @Test
    public void loadAdRefusesUnsupportedSdkAndDeadActivity() {
        List<String> failures = new ArrayList<>();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        RakutenADInterstitial ad = new RakutenADInterstitial(controller.get());
        ad.setListener((message, code) -> failures.add(message + " " + code));

        int sdk = Build.VERSION.SDK_INT;
        // API level 13, below what the SDK supports; it is restored in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB_MR2);
        try {
            ad.loadAd();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // A single failure with message "Not Support" and code 1007.
        assertEquals(List.of("Not Support 1007"), failures);

        // A finished activity gets no ad and no notice
        controller.pause().stop().destroy();
        ad.loadAd();
        // The count stays at 1: the destroyed activity produced no second failure.
        assertEquals(1, failures.size());
        assertNull(ad.getParent());
    }
}
