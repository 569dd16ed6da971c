package jp.co.valvilio.reward.rewardsdk.network.request;

import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * Posts that an achievement's UI was presented.
 */
public class PresentUiRequest extends ApiRequest {

    public PresentUiRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback) {
        // No success or error callback, so only the owner hears of the outcome, matched by id.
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
