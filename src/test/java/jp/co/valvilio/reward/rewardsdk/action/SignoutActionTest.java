/*
 * Tests SignoutAction's web view flow against a local RewardServer, calling the WebViewClient
 * callbacks by hand. setUp resets the singletons, starts the SDK and the server, and collects
 * listener reports in results. The tests cover three cases: success once home is reached, refusals
 * before any page opens, a page error, and a member-information failure after home.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

@RunWith(RobolectricTestRunner.class)
public class SignoutActionTest {

    private final List<Integer> results = new ArrayList<>(); // 0 for success, else the error
    private RewardServer server;
    private SignoutAction action;

    @Before
    public void setUp() throws Exception {
        // Fresh singletons bound to this test's activity, so that no listener or web view from
        // another test remains.
        ReflectionHelpers.setStaticField(SignoutAction.class, "instance", null);
        ReflectionHelpers.setStaticField(RewardActionManager.class, "instance", null);
        Activity activity = RewardTestSupport.startSdk();
        server = new RewardServer(AppInfo.getInstance(activity).getAppCode());
        server.start();
        action = SignoutAction.getInstance(activity);
        action.setSignoutListener(new RakutenRewardSignoutListener() {
            @Override
            public void onRakutenRewardSignoutSuccess() {
                results.add(0);
            }

            @Override
            public void onRakutenRewardSignoutFailed(int errorCode) {
                results.add(errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets the reward host know the member, so it allows the sign-out page. */
    static void allowHost() {
        // This is the same member cookie that knownMember sets, but the other cookies are kept.
        CookieManager.getInstance().setCookie(ConfigProvider.getInstance().get("rewardhost"),
                "rewardmember=m1; path=/");
    }

    @Test
    public void signoutLoadsPageAndSucceedsAtHome() throws Exception {
        // A member signed in at the reward server
        RewardTestSupport.sync();
        // Sign-in runs in three steps. The first sync leaves the member cookie, loading the
        // sign-in page signs the member in on the server, and the second sync fetches member
        // information that says so.
        RewardTestSupport.loadPage("rewardsignin");
        RewardTestSupport.sync();
        assertTrue(RakutenReward.getInstance().getUser().isSignin());
        // startSignout loads the sign-out URL into the action's web view.
        action.startSignout();
        WebView webView = ReflectionHelpers.getField(action, "webView");
        assertEquals(RewardTestSupport.rewardUrl("rewardsignout"), shadowOf(webView).getLastLoadedUrl());

        // The page, loaded with the member's cookie, leads home
        assertEquals("/home", RewardTestSupport.loadPage("rewardsignout"));
        // Reaching home ends the flow. Success follows the member-information refresh, hence the
        // await.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, RewardTestSupport.rewardUrl("rewardhome"));
        RewardTestSupport.await(() -> results.size() == 1);
        assertEquals(List.of(0), results);
        assertEquals(Status.ONLINE, RakutenReward.getInstance().getStatus());
        // The stored user is no longer signed in.
        assertFalse(RakutenReward.getInstance().getUser().isSignin());
    }

    @Test
    public void signoutRefusalsAndPageErrorReachListener() throws Exception {
        // The host does not know the member
        action.startSignout();
        // The host knows the member from here on, so the next refusal comes from the
        // APPCODEINVALID status.
        allowHost();
        RakutenReward.getInstance().setStatus(Status.APPCODEINVALID);
        action.startSignout();
        RakutenReward.getInstance().setStatus(Status.OFFLINE);

        // With the status OFFLINE and the host allowed, the page opens and the web view exists.
        action.startSignout();
        WebView webView = ReflectionHelpers.getField(action, "webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, -2, "host lookup", RewardTestSupport.rewardUrl("rewardsignout"));
        // Reaching home after the failure is no success
        client.onPageFinished(webView, RewardTestSupport.rewardUrl("rewardhome"));
        // A report that never comes cannot be awaited. So the test waits briefly and drains the
        // main looper before checking that home added nothing after the page error.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1003, 1003, 1004), results);

        // Home reached, then the member information that follows fails: the listener is told
        action.startSignout();
        webView = ReflectionHelpers.getField(action, "webView");
        // Stopping the server after the page has opened makes the member-information request that
        // follows home fail. That failure is reported as 1002.
        server.stop();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, RewardTestSupport.rewardUrl("rewardhome"));
        RewardTestSupport.await(() -> results.size() == 4);
        assertEquals(Integer.valueOf(1002), results.get(3));
    }
}
