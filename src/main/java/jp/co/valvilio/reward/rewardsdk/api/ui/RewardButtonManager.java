/*
 * Passes each SDK event on to a single shared list of listeners. Every button added with addButton
 * gets each call in the order it was registered, and the event object is passed on unchanged.
 */
package jp.co.valvilio.reward.rewardsdk.api.ui;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

/**
 * Keeps the app's reward buttons told of the SDK events: each event is passed on to every
 * registered button.
 */
public class RewardButtonManager implements RakutenRewardListener {

    private static RewardButtonManager instance;

    /**
     * Duplicates are kept, so a button added twice is told twice. Buttons are never removed, so
     * each one stays referenced for as long as the manager lives.
     */
    private final List<RakutenRewardListener> buttons = new ArrayList<RakutenRewardListener>();

    private RewardButtonManager() {
    }

    /**
     * The instance is created on the first call, and synchronization makes concurrent first calls
     * share it.
     */
    public static synchronized RewardButtonManager getInstance() {
        if (instance == null) {
            instance = new RewardButtonManager();
        }
        return instance;
    }

    public void addButton(final RakutenRewardListener button) {
        buttons.add(button);
    }

    @Override
    public void onSDKStateChanged(final Status status) {
        // Buttons must not be added while an event is being passed on. The for-each loop runs over
        // the live list and would throw ConcurrentModificationException.
        for (final RakutenRewardListener button : buttons) {
            button.onSDKStateChanged(status);
        }
    }

    @Override
    public void onUnclaimedAchievement(final MissionAchievementData achievement) {
        for (final RakutenRewardListener button : buttons) {
            button.onUnclaimedAchievement(achievement);
        }
    }

    @Override
    public void onUserUpdated(final RakutenRewardUser user) {
        for (final RakutenRewardListener button : buttons) {
            button.onUserUpdated(user);
        }
    }
}
