/*
 * The answer's whole JSON body is wrapped in a MemberInfoResponse. This request passes an error
 * callback, so a failure also reports its HTTP code.
 */
package jp.co.valvilio.reward.rewardsdk.network.request;

import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.model.response.MemberInfoResponse;

import org.json.JSONObject;

/**
 * Asks the member information: the user and an achievement to present.
 */
public class MemberInfoRequest extends ApiRequest {

    public MemberInfoRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback,
                             ReadyListener successCallback, ErrorCallback errorCallback) {
        super(id, requestCallback, responseCallback, successCallback, errorCallback);
    }

    @Override
    public Object parseResponse(JSONObject response) {
        // The result is never null, even for an empty object: missing parts become null or false
        // inside the response.
        return new MemberInfoResponse(response);
    }
}
