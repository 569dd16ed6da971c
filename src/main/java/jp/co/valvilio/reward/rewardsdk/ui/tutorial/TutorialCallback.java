package jp.co.valvilio.reward.rewardsdk.ui.tutorial;

/**
 * Receives the choices made on the tutorial view; the view does not close itself.
 */
public interface TutorialCallback {
    /**
     * Called when the sign-in control is tapped.
     */
    void onSignIn();

    /**
     * Called when the close control is tapped.
     */
    void onClose();
}
