/*
 * Tests what MissionAchievementData.claim opens. A signed-in member gets the SDK activity at the
 * claim URL. A signed-out member gets the portal, or, as a first user, the tutorial view with the
 * feature flag turned off. A local RewardServer is needed only for the signed-in case.
 */
package jp.co.valvilio.reward.rewardsdk.api.data;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.content;
import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.action.AppInfo;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.storage.FeatureFlags;
import jp.co.valvilio.reward.rewardsdk.storage.PrefsStore;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;
import jp.co.valvilio.reward.rewardsdk.ui.tutorial.TutorialView;

@RunWith(RobolectricTestRunner.class)
public class MissionAchievementDataTest {

    /**
     * 2030-01-31 23:59:58 in the default time zone. It appears in the claim URL as 20300131235958,
     * so year, month, day, hours, minutes and seconds are each zero-padded.
     */
    private final Date expiry = new Calendar.Builder().setDate(2030, Calendar.JANUARY, 31)
            .setTimeOfDay(23, 59, 58).build().getTime();
    /**
     * The mission id is "m1", which becomes the path segment before the expiry.
     */
    private final MissionAchievementData data = new MissionAchievementData("m1", "First launch", 10, expiry);

    @Test
    public void claimOfSignedInMemberOpensClaimPage() throws Exception {
        final Activity app = RewardTestSupport.startSdk();
        final RewardServer server = new RewardServer(AppInfo.getInstance(app).getAppCode());
        server.start();
        try {
            // The member signs in at the reward server, and member information tells so
            RewardTestSupport.sync();
            // Loading the sign-in page between the two syncs is what makes the second one report a
            // signed-in member.
            RewardTestSupport.loadPage("rewardsignin");
            RewardTestSupport.sync();

            data.claim();

            final Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(RakutenRewardSDKActivity.class.getName(), intent.getComponent().getClassName());
            // The claim path is followed by the mission id and the formatted expiry, for example
            // ".../m1/20300131235958".
            assertEquals(RewardTestSupport.rewardUrl("rewardclaim") + "/m1/20300131235958",
                    intent.getStringExtra("weburl"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void claimOfSignedOutMemberOpensPortalOrTutorial() {
        final Activity app = RewardTestSupport.startSdk();
        // The member cookie is present but no sign-in took place, so the member counts as signed
        // out.
        RewardTestSupport.knownMember();

        // Not a first user: the portal.
        PrefsStore.setFirstUser(app, false);
        // A signed-out member who is not a first user gets the portal at home.
        data.claim();
        assertEquals(RewardTestSupport.rewardUrl("rewardhome"),
                shadowOf(app).getNextStartedActivity().getStringExtra("weburl"));
        assertNull(find(content(app), TutorialView.class));

        // A first user: the tutorial toolbar instead, with the opt-in state reset.
        PrefsStore.setFirstUser(app, true);
        // A first user gets no activity. Instead the tutorial view is added to the app's window,
        // and the feature flag is turned off even though startSdk turned it on.
        data.claim();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(find(content(app), TutorialView.class));
        assertFalse(FeatureFlags.isFeatureEnabled(app));
    }
}
