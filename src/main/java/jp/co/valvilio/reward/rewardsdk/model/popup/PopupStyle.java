package jp.co.valvilio.reward.rewardsdk.model.popup;

/**
 * How an achievement popup is shown: a modal dialog or a banner.
 */
public enum PopupStyle {
    /**
     * AchievementResult matches these names exactly against the server's style, so renaming a
     * constant breaks that match.
     */
    MODAL,
    BANNER
}
