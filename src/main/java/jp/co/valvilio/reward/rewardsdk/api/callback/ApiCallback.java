package jp.co.valvilio.reward.rewardsdk.api.callback;

import jp.co.valvilio.reward.rewardsdk.api.model.ApiResponse;

/**
 * public interface: ApiCallback
 *
 * Description: Interface for calling back after the API request
 * has been fired. An implementing class will be passed to handle
 * responses from the server asynchronously.
 */
public interface ApiCallback {

    /**
     * Method: onError
     *
     * Description: Error handler for the request
     *
     * @param responseCode The response code reported for the error
     * @param responseBody The error message
     */
    void onError(int responseCode, String responseBody);

    /**
     * Method: onResponse
     *
     * Description: Retrieve the API response as an ApiResponse object
     *
     * @param response the API response to retrieve
     */
    void onResponse(ApiResponse response);
}
