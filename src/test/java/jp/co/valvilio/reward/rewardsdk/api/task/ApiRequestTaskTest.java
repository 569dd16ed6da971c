/*
 * Tests ApiRequestTask against a local RewardServer. Each request is executed, and the test polls
 * until its callback has set a response or an error code. The cases are a successful post that
 * returns the body, URL and cookies, a refused app code, a stopped server, and a request built
 * without headers.
 */
package jp.co.valvilio.reward.rewardsdk.api.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.callback.ApiCallback;
import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.api.model.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTaskTest {

    /**
     * Carries the same app code the server is created with, so the server accepts it.
     */
    private static final String APP_COOKIE = "rewardappcode=YW5kcm9pZC10ZXN0";

    private RewardServer server;
    private URL actionUrl;

    @Before
    public void startServer() throws Exception {
        // The server knows a mission for the action code "open", which is the code the posted body
        // sends.
        server = new RewardServer("YW5kcm9pZC10ZXN0").addMission("open", "m-open", "Open", 10, null);
        server.start();
        actionUrl = new URL(RewardTestSupport.rewardUrl("rewardaction"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Callbacks may arrive off the test thread, so the fields are volatile for the polling loop to
     * see. A code of -1 means no error yet.
     */
    private static final class Result implements ApiCallback {
        volatile ApiResponse response;
        volatile int code = -1;
        volatile String message;

        @Override
        public void onError(int responseCode, String responseBody) {
            message = responseBody;
            code = responseCode;
        }

        @Override
        public void onResponse(ApiResponse response) {
            this.response = response;
        }
    }

    private Result post(String cookie) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cookie", cookie);
        Result result = new Result();
        new ApiRequestTask(actionUrl, HttpMethod.POST, headers, "{\"actionCode\":\"open\"}", result).execute();
        // Completes on whichever callback comes first: a response or an error.
        RewardTestSupport.await(() -> result.response != null || result.code != -1);
        return result;
    }

    @Test
    public void sendsMethodHeadersAndBodyAndHandsBackBodyAndCookies() throws Exception {
        Result result = post(APP_COOKIE);
        // The server achieved the mission of the posted code for the app code of the cookie.
        assertTrue(new JSONObject(result.response.getBody()).getBoolean("achieved"));
        assertEquals(actionUrl, result.response.getUrl());
        // The server's reply sets the member cookie, and the task hands it back among the response
        // cookies.
        assertTrue(result.response.getCookies().get(0).startsWith("rewardmember="));
    }

    @Test
    public void unknownAppCodeAndNoAnswerAreErrors() throws Exception {
        // Another app code is refused with 400.
        assertEquals(400, post("rewardappcode=b3RoZXI=").code);
        server.stop();
        Result none = post(APP_COOKIE);
        // With no server, the task reports the failed connection through onError, with code 200
        // and the message "Connection failed".
        assertEquals(200, none.code);
        assertEquals("Connection failed", none.message);
    }

    @Test
    public void requestWithoutHeadersIsSent() throws Exception {
        Result result = new Result();
        // This constructor takes no headers, so no Cookie header is sent.
        new ApiRequestTask(new URL(RewardTestSupport.rewardUrl("rewardmemberinfo")), HttpMethod.GET, result).execute();
        RewardTestSupport.await(() -> result.response != null || result.code != -1);
        // Without the app code cookie the server refuses it
        assertEquals(400, result.code);
    }
}
