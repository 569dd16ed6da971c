package jp.co.valvilio.reward.rewardsdk.api.enums;

/**
 * The HTTP methods that the SDK sends, with the name that HttpURLConnection takes.
 */
public enum HttpMethod {
    GET("GET"),
    POST("POST");

    private final String methodName;

    /**
     * The name must be the upper-case method that HttpURLConnection accepts.
     */
    HttpMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
