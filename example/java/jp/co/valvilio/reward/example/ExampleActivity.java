package jp.co.valvilio.reward.example;

import android.app.Activity;
import android.os.Bundle;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;

/**
 * An app's Activity using the SDK: it sets the SDK's listener, starts the session (the app code is
 * in the manifest's meta-data), logs an action, opens the portal once the SDK is online and tells
 * the SDK each time it is resumed, which syncs member information.
 */
public class ExampleActivity extends Activity implements RakutenRewardListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is set before the session starts, so it is already in place for any status
        // change the session brings.
        RakutenReward.getInstance().setListener(this);
        SdkController.getInstance().startSession(this);
        // This action name matches the mission that ExampleRun registers on its server.
        RakutenReward.getInstance().logAction("open_example");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume is reported, including the return from the portal.
        SdkController.getInstance().onActivityResumed(this);
    }

    @Override
    public void onSDKStateChanged(final Status status) {
        System.out.println("status: " + status);
        // Each ONLINE change opens the portal again. Any other status is only printed.
        if (status == Status.ONLINE) {
            RewardActionManager.getInstance().openPortal();
        }
    }

    @Override
    public void onUnclaimedAchievement(final MissionAchievementData achievement) {
        System.out.println("unclaimed achievement: " + achievement.getName() + ", " + achievement.getPoint() + " points");
    }

    @Override
    public void onUserUpdated(final RakutenRewardUser user) {
        System.out.println("user: points " + user.getPoint() + ", unclaimed " + user.getUnclaimed());
    }
}
