/*
 * The answer body becomes an AchievementsResponse. No error callback is passed, so a failure
 * reaches only the request callback.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.model.response.AchievementsResponse;

import org.json.JSONObject;

/**
 * Asks the member's mission list.
 */
public class MissionListRequest extends ApiRequest {

    public MissionListRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback,
                              ReadyListener successCallback) {
        super(id, requestCallback, responseCallback, successCallback, null);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        // The result is always non-null; a body without a missions array gives a response with an
        // empty list.
        return new AchievementsResponse(response);
    }
}
