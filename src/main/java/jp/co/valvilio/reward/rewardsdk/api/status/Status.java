package jp.co.valvilio.reward.rewardsdk.api.status;

/**
 * State of the SDK as reported to the app through onSDKStateChanged.
 */
public enum Status {
    /**
     * Member information was loaded from the reward server.
     */
    ONLINE,
    /**
     * The reward server cannot be reached (or has not been asked yet); actions are queued.
     */
    OFFLINE,
    /**
     * The reward server rejected the app code; nothing is sent.
     */
    APPCODEINVALID
}
