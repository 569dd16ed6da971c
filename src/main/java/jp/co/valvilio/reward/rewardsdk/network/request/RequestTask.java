/*
 * The answer's three strings are copied into a SigninSession. With neither a success nor an error
 * callback, results reach only the owner that matches the request by id.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.data.signin.SigninSession;

import org.json.JSONObject;

/**
 * Asks the sign-in parameters: where the sign-in page starts, the form script and the cancel
 * URL.
 */
public class RequestTask extends ApiRequest {

    public RequestTask(String id, RequestCallback requestCallback, ResponseCallback responseCallback) {
        super(id, requestCallback, responseCallback, null, null);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        // Each absent key yields null rather than an empty string, because the fallback given is
        // null.
        return new SigninSession(response.optString("startUrl", null),
                response.optString("formTemplate", null),
                response.optString("cancelUrl", null));
    }
}
