package jp.co.valvilio.reward.rewardsdk.api;

import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;

/**
 * The SDK's public face: its version, status, current user, the app's listener, the opt-out and
 * UI flags as last synced from the preferences, and action logging. Only one exists.
 */
public class RakutenReward {

    /**
     * Fixed in code, not read from the settings file.
     */
    private static final String VERSION = "1.0.0";

    /**
     * Created on first use under the class lock; the private constructor keeps it the only one.
     */
    private static RakutenReward instance;

    /**
     * Starts OFFLINE, so actions logged before the server is reached are queued, if the SDK is
     * available, rather than posted.
     */
    private Status status = Status.OFFLINE;
    /**
     * Starts as an empty signed-out user rather than null.
     */
    private RakutenRewardUser user = new RakutenRewardUser();
    private RakutenRewardListener listener;
    /**
     * Defaults until synced from the preferences: not opted out and UI on.
     */
    private boolean optedOut = false;
    private boolean uiEnabled = true;

    private RakutenReward() {
    }

    public static synchronized RakutenReward getInstance() {
        if (instance == null) {
            instance = new RakutenReward();
        }
        return instance;
    }

    public String getVersion() {
        return VERSION;
    }

    /**
     * OFFLINE until the controller has reached the reward server.
     */
    public Status getStatus() {
        return status;
    }

    public void setStatus(final Status status) {
        this.status = status;
    }

    /**
     * Never null: a signed-out user with nothing until member information arrives.
     */
    public RakutenRewardUser getUser() {
        return user;
    }

    public void setUser(final RakutenRewardUser user) {
        this.user = user;
    }

    public RakutenRewardListener getListener() {
        return listener;
    }

    /**
     * Sets the app's listener, which is told of status changes, unclaimed achievements and user
     * updates; null removes it.
     *
     * @param listener the app's listener
     */
    public void setListener(final RakutenRewardListener listener) {
        this.listener = listener;
    }

    public boolean isOptedOut() {
        return optedOut;
    }

    public void setOptedOut(final boolean optedOut) {
        this.optedOut = optedOut;
    }

    public boolean isUiEnabled() {
        return uiEnabled;
    }

    /**
     * Takes the UI flag read from the preferences.
     */
    public void syncUiEnabled(final boolean uiEnabled) {
        this.uiEnabled = uiEnabled;
    }

    /**
     * Logs an action: posted at once (with retries) when ONLINE, otherwise queued to be posted
     * when the SDK is back online, while the SDK is available (not opted out, app code valid).
     *
     * @param actionCode the action's code
     */
    public void logAction(final String actionCode) {
        // Only ONLINE posts at once. OFFLINE and APPCODEINVALID both go to the availability check,
        // and when that is false the action is dropped.
        if (status == Status.ONLINE) {
            RewardActionManager.getInstance().performAction(actionCode, 0);
        } else if (SdkController.getInstance().isSdkAvailable()) {
            SdkController.getInstance().queueOfflineAction(actionCode);
        }
    }
}
