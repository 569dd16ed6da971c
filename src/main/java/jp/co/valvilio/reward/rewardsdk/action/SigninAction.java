package jp.co.valvilio.reward.rewardsdk.action;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.core.config.Environment;
import jp.co.valvilio.reward.rewardsdk.data.signin.SigninSession;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.error.ApiError;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.util.HttpStatusUtil;
import jp.co.valvilio.reward.rewardsdk.network.request.ApiRequest;
import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.network.request.RequestTask;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;

import org.json.JSONObject;

/**
 *
 * Signs a member in by submitting the given credentials to the sign in
 * page loaded in a web view. This is called via the main SDK class
 *
 */
public class SigninAction implements RequestCallback, ResponseCallback {
    /**
     * Flow: INIT when the page load starts, LOADSUCCESS after the first start-page finish, then
     * SIGNINSUCCESS on the home page. notifyFailure moves any state to SIGNINFAIL, and no branch
     * of onPageFinished applies after that.
     */
    private enum SigninState {
        INIT, // Initial page loading state
        LOADSUCCESS, // Page load success
        LOADFAIL, // Page load failure
        SIGNINSUCCESS, // Signed in
        SIGNINFAIL // Sign in failed
    }

    private static SigninAction instance;

    private Context context;
    private WebView webView;

    /**
     * In-flight requests keyed by id. An entry is removed once answered, so a repeated or unknown
     * callback id is reported as 9999.
     */
    private Map<String, ApiRequest> pendingRequests = new ConcurrentHashMap<>();

    private RakutenRewardSigninListener signinListener;

    private SigninSession session;

    // The current sign in state
    private SigninState state;

    // User inputs
    private String userName;
    private String password;

    protected class SigninChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Returning false leaves JavaScript dialogs to the WebView's default handling; the
            // same holds for the two methods below.
            return false;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return false;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                JsPromptResult result) {
            return false;
        }
    }

    protected class SigninWebViewClient extends WebViewClient {

        /**
         * Only in STG. It is true for any URL containing the member host, which includes the pages
         * rewritten by shouldOverrideUrlLoading.
         */
        private boolean isStagingUrl(String url) {
            return (ConfigProvider.getInstance().getEnvironment()
                    == Environment.STG) && url.contains("https://member.example");
        }

        /**
         * Check if the current page is the reward's home page. If the current page is not the
         * home page (or, in STG, the member login page), the sign in attempt is reported as failed.
         *
         * @param view web view
         */
        private void checkPageUrl(WebView view) {
            // The URL checked is the one the view shows, not the failing request's. So an error in
            // a resource of the home page, or of an STG member page, does not fail the sign in.
            try {
                if (!RewardWebHelper.isRewardHomeUrl(view.getUrl())
                        && !isStagingUrl(view.getUrl())) {
                    // If we are not at the home page, we should inform failure
                    notifyFailure(1004);
                }
            } catch (SdkException e) {
                // the sdk error means failure
                notifyFailure(1004);
            }
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // If the load page is success, automatically start to submit the member authentication
                // form post with the passed in login ID and password.
                //
                // Check the on page finish to be triggered when we get the success - only once
                if (state == SigninState.INIT && url.startsWith(session.getStartUrl())) {
                    // Only the INIT check guards the first submission. In production a later
                    // finish on the start page submits nothing more.
                    state = SigninState.LOADSUCCESS;
                    // Both credentials are escaped before being placed into the session's form
                    // template.
                    submitForm(session.getFormTemplate(), view, escapeJs(userName), escapeJs(password));
                } else if (state == SigninState.LOADSUCCESS && url.startsWith(session.getStartUrl())
                        && ConfigProvider.getInstance().getEnvironment() == Environment.STG) {
                    // Let's have the submitting retry when we know it is in STG.
                    submitForm(session.getFormTemplate(), view, escapeJs(userName), escapeJs(password));
                } else if (state == SigninState.LOADSUCCESS && url.startsWith(session.getCancelUrl())) {
                    // Reaching the cancel URL reports 2001, and the resulting SIGNINFAIL makes
                    // later pages do nothing.
                    notifyFailure(2001);
                } else if (state == SigninState.LOADSUCCESS && RewardWebHelper.isRewardHomeUrl(url)) {
                    // State is set before the member info request, so from here notifyFailure only
                    // passes 1001 and 1002 to the listener.
                    state = SigninState.SIGNINSUCCESS;
                    requestRpgClient(context);
                }
            } catch (SdkException e) {
                // If there is an SDK exception from preparing the URLs for comparison,
                // consider the sign in failure
                notifyFailure(9999);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The onReceivedError would help catch the page loading errors.
         * @param view web view
         * @param errorCode error code
         * @param description error description
         * @param failingUrl url with error
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The action's own web view is checked, whichever view raised the error.
            checkPageUrl(SigninAction.this.webView);
        }

        /**
         * The onReceivedError would help catch the page loading errors.
         * @param view web view
         * @param request web resource request
         * @param error web resource error
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Ignore errors of POST requests (the request method is checked from API 21)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && request.getMethod() != null && request.getMethod().equals("POST")) {
                return;
            }

            checkPageUrl(SigninAction.this.webView);
        }

        /**
         * The onReceivedHttpError would help catch the Http error.
         * @param view web view
         * @param request web resource request
         * @param errorResponse web resource response containing the error info
         */
        @Override
        public void onReceivedHttpError(WebView view,
                WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // From API 21, ignore errors of POST requests and statuses that are not errors
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request.getMethod() != null && request.getMethod().equals("POST")) {
                    return;
                }

                // Non-error statuses are dropped here. Below API 21 every call goes on to the URL
                // check.
                if (!HttpStatusUtil.isErrorStatus(errorResponse.getStatusCode())) {
                    return;
                }
            }

            checkPageUrl(SigninAction.this.webView);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // No certificate error is passed over, in STG neither: the load is cancelled
            handler.cancel();
            // The load is cancelled and the sign in is reported as 1004, in every environment.
            notifyFailure(1004);
        }

        /**
         * In STG, load the member pages from the non-staging host
         *
         * @param view    web view
         * @param url original URL
         * @return load or not
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (ConfigProvider.getInstance().getEnvironment() == Environment.STG && url.contains("test.member.example")) {
                view.stopLoading();
                url = url.replace("test.member.example", "member.example");
                view.loadUrl(url);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    public class SigninCallback implements ReadyListener {
        /**
         * Called once the member information has been retrieved.
         *
         * This function help feedback the user that the sign in is complete.
         */
        @Override
        public void rpgclientcallback() {
            // Update controller state
            if (!RakutenReward.getInstance().isOptedOut()) {
                // An opted-out user keeps the current status; only the listener is told of
                // success.
                SdkController.getInstance().updateStatus(Status.ONLINE);
            }
            if (null != signinListener) {
                signinListener.onRakutenRewardSigninSuccess();
            }
        }

    }

    /**
     * Create new instance
     *
     * @param context from which the action is from
     */
    private SigninAction(Context context) {
        this.context = context;
    }

    /**
     * get instance of single ton
     *
     * @return single instance of the signin action
     */
    public static synchronized SigninAction getInstance(Context context) {
        // With no instance yet, a null context returns null. After the first creation, the context
        // passed in is ignored and the first one is kept.
        if (instance == null && context != null) {
            instance = new SigninAction(context);
        }

        return instance;
    }

    /**
     * The state always becomes SIGNINFAIL, even when the failure is not reported, which ends the
     * page-driven flow.
     */
    void notifyFailure(int errorCode) {
        // Page errors after sign in success no longer count, but the member information that
        // follows can still fail (1001 invalid app code, 1002 offline)
        if (state != SigninState.SIGNINSUCCESS || errorCode == 1001 || errorCode == 1002) {
            if (signinListener != null) {
                signinListener.onRakutenRewardSigninFailed(errorCode);
            }
        }

        state = SigninState.SIGNINFAIL;
    }
    private void requestRpgClient(Context context) {
        // If the app code is found invalid at this point, 1001 is reported and no member info is
        // requested.
        if (RakutenReward.getInstance().getStatus() != Status.APPCODEINVALID) {
            RewardActionManager.getInstance().requestMemberInfo(
                    true, new SigninCallback(), new SigninOfflineCallback(this));
        } else {
            notifyFailure(1001);
        }
    }

    /**
     * Load the stored sign in page
     */
    void loadSigninPage() {
        // Create the web view
        webView = RewardWebHelper.createWebView(context,
                new SigninWebViewClient(),
                new SigninChromeClient());

        try {
            String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardsignin"))
                    .build();

            // INIT is set right before loading, so the first onPageFinished on the start URL
            // triggers the form submission.
            state = SigninState.INIT;
            webView.loadUrl(url);
        } catch (SdkException e) {
            Log.w("SigninAction", "Signin URL is invalid");
            notifyFailure(9999);
        }
    }

    public void stopLoading() {
        if (null != webView) {
            // No view exists until a sign-in page has been loaded.
            webView.stopLoading();
        }
    }


    /**
     * Set the user inputted values
     * @param userName user name for login
     * @param password password
     */
    public void setCredentials(String userName, String password) {
        // Update the credentials locally
        this.userName = userName;
        // Credentials are stored before the request, because proceedSignin reads them when the
        // response arrives.
        this.password = password;

        // Fetch the sign in parameters
        requestSigninParams();
    }

    /**
     * Inform the sign in failure
     *
     * @param requestId id of the failed request
     * @param error error
     */
    @Override
    public void onRequestFailed(String requestId, ApiError error) {
        // A failure for a tracked request maps to 1004; an id that is not tracked maps to 9999.
        int signinError;
        ApiRequest request = pendingRequests.get(requestId);
        if (request != null) {
            signinError = 1004;
            pendingRequests.remove(requestId);
        } else {
            signinError = 9999;
        }
        notifyFailure(signinError);
    }

    @Override
    public void onRequestSucceeded(String requestId, JSONObject response) {
        ApiRequest request = pendingRequests.get(requestId);
        if (request != null) {
            Object result = request.parseResponse(response);
            pendingRequests.remove(requestId);
            // The session must be set before proceedSignin, which validates it. It also later
            // supplies the start URL, cancel URL and form template.
            session = (SigninSession) result;
            proceedSignin();
        } else {
            notifyFailure(
                    9999);
        }
    }

    /**
     * Set the sign in listener
     *
     * @param listener application to set up the listener
     */
    public void setSigninListener(RakutenRewardSigninListener listener) {
        signinListener = listener;
    }

    /**
     * Request the Sign in parameters
     */
    public void requestSigninParams() {
        try {
            String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardinternalsso"))
                    .build();

            String id = UUID.randomUUID().toString();
            RequestTask request = new RequestTask(id, this, this);
            // The request is registered before execute, so a callback arriving at once still finds
            // its entry.
            pendingRequests.put(request.getId(), request);
            request.execute(url, HttpMethod.GET);

        } catch (SdkException e) {
            Log.w("SigninAction", "Sign in parameter request URL is invalid");
            notifyFailure(9999);
        }
    }

    /**
     * After the user input and the sign in parameters are set, start
     * automatically loading the url
     */
    public void proceedSignin() {
        // Prevent sign in if app code is invalid
        if (RakutenReward.getInstance().getStatus() == Status.APPCODEINVALID) {
            // Checks run in order: app code (1003), then credentials (9999), then session validity
            // (1005). Only the first failing check is reported.
            notifyFailure(1003);
            return;
        }

        // Protect the method to only start after the inputs are entered
        if (this.userName == null || this.password == null) {
            // If the values are not yet set, this is an error
            notifyFailure(9999);
            return;
        }

        if (!this.session.isValid()) {
            notifyFailure(1005);
            return;
        }

        // When the host is not allowed, no web view is used and member info is requested directly.
        if (!HostChecker.isHostAllowed(ConfigProvider.getInstance().get("rewardhost"))) {
            // Request member information without loading the sign in page
            RewardActionManager.getInstance().requestMemberInfo(
                    false, new SigninSuccessCallback(this), new SigninMemberInfoFailureLogger(this));
            return;
        }

        loadSigninPage();
    }

    private void submitForm(String html, WebView view, String userName, String password) {
        // The first format argument of the template receives the user name and the second the
        // password. The result is loaded as a URL.
        String newHtml = String.format(html, userName, password);
        view.loadUrl(newHtml);
    }

    private String escapeJs(String source) {
        // Backslashes are doubled first; otherwise the backslashes added before quotes would be
        // doubled too. Example: a'b\c becomes a\'b\\c.
        String result = source.replace("\\", "\\\\");
        result = result.replace("'", "\\'");
        result = result.replace("\"", "\\\"");
        return result;
    }
}
