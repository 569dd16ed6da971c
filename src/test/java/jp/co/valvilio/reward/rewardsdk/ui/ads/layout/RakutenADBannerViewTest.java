/*
 * Checks the banner view in two ways. One banner is sized from the adSize XML attribute and
 * another with setSize after it joins the layout. Each asks the local AdServer for ad info, adds a
 * WebView child sized in density-scaled pixels, and loads the ad page URL built from the answer's
 * host and ad id. A second test runs with no server and checks that the failure reaches the
 * listener with its code and that no page is loaded.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.stub.AdServer;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RAdSize;

@RunWith(RobolectricTestRunner.class)
public class RakutenADBannerViewTest {

    private static String loadedUrl(RakutenADBannerView banner) {
        // The first child is the ad WebView; its shadow records the last URL passed to it and
        // returns null until one is.
        return shadowOf((WebView) banner.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void bannerFromAttributeOrSizeSetInLayoutLoadsItsAdIntoWebViewOfThatSize() throws Exception {
        Activity activity = RewardTestSupport.startSdk();
        AdServer adServer = new AdServer();
        adServer.start();
        try {
            RakutenADBannerView fromXml = new RakutenADBannerView(activity,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.adSize, "320x50").build());
            RakutenADBannerView bySetter = new RakutenADBannerView(activity);
            LinearLayout root = new LinearLayout(activity);
            root.addView(fromXml);
            root.addView(bySetter);
            activity.setContentView(root);
            // Sized once it is shown
            bySetter.setSize(RAdSize.MEDIUM_RECTANGLE);

            RewardTestSupport.await(() -> loadedUrl(fromXml) != null && loadedUrl(bySetter) != null);
            float density = activity.getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fromXml.getChildAt(0).getLayoutParams();
            // dp sizes times display density, truncated by the int cast: at a density of 1.5,
            // 320x50 becomes 480x75.
            assertEquals((int) (320 * density) + "x" + (int) (50 * density), lp.width + "x" + lp.height);
            // MEDIUM_RECTANGLE gives a WebView 250 dp high; only the height is checked.
            assertEquals((int) (250 * density), bySetter.getChildAt(0).getLayoutParams().height);
            // The ad that the ad server named for the size, asked for the app
            String ads = ConfigProvider.getInstance().get("rewardadapihost") + ":"
                    + ConfigProvider.getInstance().get("rewardadapiport") + "/ad?";
            // AdServer names the ad as size plus "-guest" when signin is not "true", so these ids
            // show the sizes that were requested: 320x50, and 300x250 for MEDIUM_RECTANGLE.
            assertEquals(ads + "adid=320x50-guest&appcode=YW5kcm9pZC10ZXN0&rewardsdkuser=true",
                    loadedUrl(fromXml));
            assertEquals(ads + "adid=300x250-guest&appcode=YW5kcm9pZC10ZXN0&rewardsdkuser=true",
                    loadedUrl(bySetter));
        } finally {
            adServer.stop();
        }
    }

    @Test
    public void failedAdRequestReachesListenerAndLoadsNothing() throws Exception {
        // No ad server answers
        List<Integer> codes = new ArrayList<>();
        Activity activity = RewardTestSupport.startSdk();
        RakutenADBannerView banner = new RakutenADBannerView(activity);
        banner.setListener((message, code) -> codes.add(code));
        banner.setSize(RAdSize.BANNER);
        activity.setContentView(banner);

        RewardTestSupport.await(() -> !codes.isEmpty());
        // Exactly one callback, with code 1004.
        assertEquals(List.of(1004), codes);
        // After the failure, the WebView was never given a URL.
        assertNull(loadedUrl(banner));
    }
}
