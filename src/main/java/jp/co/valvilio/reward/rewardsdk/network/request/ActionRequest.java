package jp.co.valvilio.reward.rewardsdk.network.request;

import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.model.response.UserInfo;

import org.json.JSONObject;

/**
 * Posts an action. It carries its action code and try count, so a failure can be retried.
 */
public class ActionRequest extends ApiRequest {

    private String actionCode;
    /**
     * Stays 0 until setTryCount is called.
     */
    private int tryCount;

    public ActionRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback,
                         ReadyListener successCallback) {
        // No error callback: a failed post is reported only to requestCallback, under this
        // request's id.
        super(id, requestCallback, responseCallback, successCallback, null);
    }

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    /**
     * @return the user as the post left it, with what the action earned
     */
    @Override
    public Object parseResponse(JSONObject response) {
        final JSONObject user = response.optJSONObject("user");
        // Null when the answer has no "user" object, so the owner must allow for a null result.
        return user != null ? new UserInfo(user).toUser() : null;
    }
}
