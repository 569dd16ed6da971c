package jp.co.valvilio.reward.rewardsdk.error;

/**
 * A failed reward API request: the HTTP code that ApiRequestTask reported (200 when nothing
 * answered) and its message.
 */
public class ApiError {

    private final int code;
    private final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
