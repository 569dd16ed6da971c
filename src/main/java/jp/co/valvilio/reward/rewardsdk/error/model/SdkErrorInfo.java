package jp.co.valvilio.reward.rewardsdk.error.model;

/**
 * The error that the ad SDK answered for a slot: its code and message.
 */
public class SdkErrorInfo {

    private final int errorCode;
    private final String errorMessage;

    public SdkErrorInfo(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
