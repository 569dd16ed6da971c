package jp.co.valvilio.reward.rewardsdk.error;

/**
 * Checked exception raised inside the SDK, for example when a URL cannot be built.
 */
public class SdkException extends Exception {

    /**
     * @param message what went wrong
     */
    public SdkException(String message) {
        // Being checked, it must be caught or declared by every caller.
        super(message);
    }
}
