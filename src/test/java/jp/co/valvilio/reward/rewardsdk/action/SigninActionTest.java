/*
 * Tests the sign-in flow that SigninAction drives through its own web view against a local
 * RewardServer. Robolectric's web view loads nothing, so each test calls the WebViewClient
 * callbacks by hand to walk the flow. setUp resets the action and manager singletons by
 * reflection, starts the SDK and the server, and records every listener report in results.
 * setCredentials has to come first, because it creates the web view that signinPage waits for; the
 * client's callbacks then decide the outcome.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import static jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.SslErrorHandler;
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
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.core.config.Environment;
import jp.co.valvilio.reward.rewardsdk.data.signin.SigninSession;
import jp.co.valvilio.reward.rewardsdk.stub.RewardServer;

@RunWith(RobolectricTestRunner.class)
public class SigninActionTest {

    /**
     * Reports are appended in the order they arrive, and the failure test asserts the whole
     * sequence.
     */
    private final List<Integer> results = new ArrayList<>(); // 0 for success, else the error
    private RewardServer server;
    private SigninAction action;

    @Before
    public void setUp() throws Exception {
        // Clearing the cached instances makes getInstance build a fresh action and manager bound
        // to this test's activity. Without it, state from an earlier test would carry over.
        ReflectionHelpers.setStaticField(SigninAction.class, "instance", null);
        ReflectionHelpers.setStaticField(RewardActionManager.class, "instance", null);
        Activity activity = RewardTestSupport.startSdk();
        // The server is keyed by the app code that startSdk configured, so the SDK's requests are
        // accepted. A different code is refused, as ApiRequestTaskTest shows.
        server = new RewardServer(AppInfo.getInstance(activity).getAppCode());
        server.start();
        // The reward host knows the member, so the sign-in page opens at once
        RewardTestSupport.sync();
        action = SigninAction.getInstance(activity);
        action.setSigninListener(new RakutenRewardSigninListener() {
            @Override
            public void onRakutenRewardSigninSuccess() {
                results.add(0);
            }

            @Override
            public void onRakutenRewardSigninFailed(int errorCode) {
                results.add(errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The web view is created after setCredentials returns, so this polls the field while draining
     * the main looper, failing after ten seconds.
     */
    private WebView signinPage(String user, String password) throws Exception {
        action.setCredentials(user, password);
        await(() -> ReflectionHelpers.getField(action, "webView") != null);
        return ReflectionHelpers.getField(action, "webView");
    }

    @Test
    public void signinSubmitsFormAtStartUrlAndSucceedsAtHome() throws Exception {
        String signinUrl = RewardTestSupport.rewardUrl("rewardsignin");
        // The password holds a single quote, a double quote and a backslash. The check below
        // expects each one escaped with a backslash inside the single-quoted value of the injected
        // script.
        WebView webView = signinPage("user", "pa'ss\"\\");
        assertEquals(signinUrl, shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Finishing the start URL is what makes the action fill in the form, through a javascript:
        // URL loaded into the web view.
        client.onPageFinished(webView, signinUrl);
        String form = shadowOf(webView).getLastLoadedUrl();
        assertTrue(form, form.startsWith("javascript:")
                && form.contains("value='user'") && form.contains("value='pa\\'ss\\\"\\\\'"));

        // The form, submitted, reaches the sign-in page with the member's cookie and then home
        assertEquals("/home", RewardTestSupport.loadPage("rewardsignin"));
        // Home with "#/" ends the flow. Success is reported only after the member information that
        // follows, hence the await.
        client.onPageFinished(webView, RewardTestSupport.rewardUrl("rewardhome") + "#/");
        await(() -> results.size() == 1);
        assertEquals(Integer.valueOf(0), results.get(0));
        assertEquals(Status.ONLINE, RakutenReward.getInstance().getStatus());
        assertTrue(RakutenReward.getInstance().getUser().isSignin());
    }

    @Test
    public void signinFailuresReachListener() throws Exception {
        String signinUrl = RewardTestSupport.rewardUrl("rewardsignin");
        WebView webView = signinPage("user", "pass");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, signinUrl);
        // The "/cancel" page ends the flow with the first reported code.
        client.onPageFinished(webView, signinUrl + "/cancel");
        // A page error while the page is not home (the submitted form)
        client.onReceivedError(webView, -2, "host lookup", signinUrl);
        // A certificate error is never passed over, in STG neither
        List<String> answers = new ArrayList<>();
        Environment environment = ConfigProvider.getInstance().getEnvironment();
        // The certificate error is raised under STG to show it is cancelled there too. The finally
        // block restores the environment because ConfigProvider is a singleton that later tests
        // share.
        ReflectionHelpers.setField(ConfigProvider.getInstance(), "environment", Environment.STG);
        try {
            client.onReceivedSslError(webView, new SslErrorHandler() {
                @Override
                public void proceed() {
                    answers.add("proceed");
                }

                @Override
                public void cancel() {
                    answers.add("cancel");
                }
            }, null);
        } finally {
            ReflectionHelpers.setField(ConfigProvider.getInstance(), "environment", environment);
        }
        // Only cancel was called; proceed never was.
        assertEquals(List.of("cancel"), answers);
        await(() -> results.size() == 3);

        // With the status APPCODEINVALID, setCredentials reports an error on its own.
        RakutenReward.getInstance().setStatus(Status.APPCODEINVALID);
        action.setCredentials("user", "pass");
        await(() -> results.size() == 4);
        RakutenReward.getInstance().setStatus(Status.OFFLINE);
        // A session is set directly so that proceedSignin has one to work with while OFFLINE.
        ReflectionHelpers.setField(action, "session", new SigninSession(signinUrl, "", signinUrl));
        action.proceedSignin();
        // A null user name is reported as an error as well, which brings the count to six.
        action.setCredentials(null, "pass");
        await(() -> results.size() == 6);

        // With the server stopped, the sign-in request cannot be answered.
        server.stop();
        action.setCredentials("user", "pass");
        await(() -> results.size() == 7);
        // Expected order: the cancel page, the page error, the certificate error, the
        // APPCODEINVALID status, proceedSignin while OFFLINE, the null user, and the stopped
        // server. The same code, 1004, is expected for the page error, the certificate error and
        // the stopped server.
        assertEquals(List.of(2001, 1004, 1004, 1003, 1005, 9999, 1004), results);
    }
}
