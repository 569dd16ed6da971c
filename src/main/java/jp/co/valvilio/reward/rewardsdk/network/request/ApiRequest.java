package jp.co.valvilio.reward.rewardsdk.network.request;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.api.callback.ApiCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.api.model.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.api.task.ApiRequestTask;
import jp.co.valvilio.reward.rewardsdk.error.ApiError;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reward API request, sent through an ApiRequestTask. When the task answers, the request
 * first tells its owner (the ResponseCallback or RequestCallback, which matches it by id) and then
 * calls its own success or error callback, so those callbacks see the owner's state already
 * updated. The error callback gets the HTTP code: 400 means a bad app code.
 */
public abstract class ApiRequest implements ApiCallback {

    private final String id;
    private final RequestCallback requestCallback;
    private final ResponseCallback responseCallback;
    private final ReadyListener successCallback;
    private final ErrorCallback errorCallback;

    /**
     * @param id               id the owner keeps the request under
     * @param requestCallback  told of a failure
     * @param responseCallback told of the response
     * @param successCallback  called after a response, may be null
     * @param errorCallback    called after a failure, may be null
     */
    protected ApiRequest(String id, RequestCallback requestCallback, ResponseCallback responseCallback,
                         ReadyListener successCallback, ErrorCallback errorCallback) {
        this.id = id;
        this.requestCallback = requestCallback;
        this.responseCallback = responseCallback;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
    }

    public String getId() {
        return id;
    }

    /**
     * Turns the response body into what the owner handles.
     *
     * @param response the response body
     * @return the parsed result, or null when the response carries nothing to handle
     */
    public abstract Object parseResponse(JSONObject response);

    public void execute(String url, HttpMethod method) {
        // No extra headers and no body.
        execute(url, method, new HashMap<String, String>());
    }

    public void execute(String url, HttpMethod method, Map<String, String> headers) {
        // A null body is for requests that send none, such as a GET.
        execute(url, method, headers, null);
    }

    /**
     * Sends the request in the background; the callbacks are called on the main thread.
     *
     * @param url     the URL
     * @param method  the HTTP method
     * @param headers the HTTP headers
     * @param body    the request body, or null
     */
    public void execute(String url, HttpMethod method, Map<String, String> headers, String body) {
        try {
            // This request is the task's callback, so the answer comes back through onResponse or
            // onError here.
            new ApiRequestTask(new URL(url), method, headers, body, this).execute();
        } catch (MalformedURLException e) {
            // The task is never started for a bad URL, so the call below is the only report the
            // owner gets.
            Log.w("RakutenRewardAction", "Request URL is invalid");
            // Reported like a connection failure, so the owner does not keep waiting.
            onError(200, "Connection failed");
        }
    }

    @Override
    public void onError(int responseCode, String responseBody) {
        // Both callbacks are optional. The owner is told before errorCallback, in the same order
        // as on success.
        if (requestCallback != null) {
            requestCallback.onRequestFailed(id, new ApiError(responseBody));
        }
        if (errorCallback != null) {
            errorCallback.notifyFailure(responseCode);
        }
    }

    /**
     * Keeps the cookies that the server set, then hands the body on as JSON. A body that is not
     * a JSON object is a failure.
     */
    @Override
    public void onResponse(ApiResponse response) {
        // Cookies are stored under the URL that answered, before the body is parsed. So even an
        // answer that turns out invalid leaves them for HostChecker's checks.
        final List<String> cookies = response.getCookies();
        if (cookies != null) {
            for (String cookie : cookies) {
                HostChecker.getCookieManager().setCookie(response.getUrl().toString(), cookie);
            }
        }
        final JSONObject json;
        try {
            // An empty body, or one that is a JSON array or plain text, throws here.
            json = new JSONObject(response.getBody());
        } catch (JSONException e) {
            // Returning here keeps the success callbacks from running after a failure has been
            // reported.
            onError(200, "Response is invalid");
            return;
        }
        // Both callbacks are optional. A request with neither still stores the server's cookies.
        if (responseCallback != null) {
            responseCallback.onRequestSucceeded(id, json);
        }
        if (successCallback != null) {
            successCallback.rpgclientcallback();
        }
    }
}
