/*
 * Tests the RakutenReward facade together with SdkController. A status update must reach both the
 * stored status and the app's listener. logAction must queue an action while offline, but neither
 * queue nor post it once the feature flag is off.
 */
package jp.co.valvilio.reward.rewardsdk.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.storage.FeatureFlags;
import jp.co.valvilio.reward.rewardsdk.storage.database.ActionQueue;

@RunWith(RobolectricTestRunner.class)
public class RakutenRewardTest {

    @Test
    public void updateStatusStoresStatusAndTellsAppListener() {
        RewardTestSupport.startSdk();
        final List<Status> seen = new ArrayList<Status>();
        RakutenReward.getInstance().setListener(new RakutenRewardListener() {
            @Override
            public void onSDKStateChanged(final Status status) {
                seen.add(status);
            }

            @Override
            public void onUnclaimedAchievement(final MissionAchievementData achievement) {
            }

            @Override
            public void onUserUpdated(final RakutenRewardUser user) {
            }
        });

        // The listener sees both updates in order, and the stored status is the last one.
        SdkController.getInstance().updateStatus(Status.APPCODEINVALID);
        SdkController.getInstance().updateStatus(Status.ONLINE);

        assertEquals(Status.ONLINE, RakutenReward.getInstance().getStatus());
        assertEquals(2, seen.size());
        assertEquals(Status.APPCODEINVALID, seen.get(0));
        assertEquals(Status.ONLINE, seen.get(1));
    }

    @Test
    public void logActionQueuesUnlessOnlineOrOptedOut() {
        final Activity activity = RewardTestSupport.startSdk();
        // The queue is stored and outlives a test, so it is emptied to make the counts below
        // exact.
        ActionQueue.clear(activity);

        // Not online: queued for the flush when back online.
        RakutenReward.getInstance().logAction("launch");
        // One call while not online leaves exactly one queued entry.
        assertEquals(1L, ActionQueue.getCount(activity));
        assertEquals("launch", ActionQueue.getAll(activity).get(0).getName());

        // Opted out: neither queued nor, once online, posted.
        FeatureFlags.setFeatureEnabled(activity, false);
        RakutenReward.getInstance().logAction("launch");
        assertEquals(1L, ActionQueue.getCount(activity));
        // Going online does not change the count while opted out. The one queued entry stays, and
        // the later logAction adds nothing.
        SdkController.getInstance().updateStatus(Status.ONLINE);
        RakutenReward.getInstance().logAction("launch");
        assertEquals(1L, ActionQueue.getCount(activity));
    }
}
