package jp.co.valvilio.reward.rewardsdk.error;

/**
 * A failed reward API request: the message that ApiRequestTask reported.
 */
public class ApiError {

    private final String message;

    /**
     * The message is fixed once the error is built.
     */
    public ApiError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
