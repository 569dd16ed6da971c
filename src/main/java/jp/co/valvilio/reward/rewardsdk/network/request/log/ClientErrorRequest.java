/*
 * The answer body is never read. With no success or error callback, only the owner, matched by id,
 * learns of the result.
 */
package jp.co.valvilio.reward.rewardsdk.network.request.log;

import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.network.request.ApiRequest;

import org.json.JSONObject;

/**
 * Posts a client error log.
 */
public class ClientErrorRequest extends ApiRequest {

    public ClientErrorRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback) {
        super(id, requestCallback, responseCallback, null, null);
    }

    /**
     * The answer only confirms the post.
     */
    @Override
    public Object parseResponse(JSONObject response) {
        return null;
    }
}
