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

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.util.HttpStatusUtil;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;

/**
 *
 * This class serves to remove the sign in session on the web app by
 * loading the sign out page in a web view.
 *
 */
public class SignoutAction {
    /**
     * Flow: INIT when the page load starts, then SIGNOUTSUCCESS on the home page. notifyFailure
     * moves any state to SIGNOUTFAIL.
     */
    private enum SignoutState {
        INIT, // Initial page loading state
        SIGNOUTSUCCESS, // When sign out success has been detected
        SIGNOUTFAIL // Sign out failed
    }

    private static SignoutAction instance;

    private Context context;
    private WebView webView;

    private RakutenRewardSignoutListener signoutListener;

    // The current sign out state
    private SignoutState state;

    protected class SignoutChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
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

    protected class SignoutWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            try {
                // If the home page is success again, set the state
                if (state == SignoutState.INIT && RewardWebHelper.isRewardHomeUrl(url)) {
                    // State is set before the member info request, so from here notifyFailure only
                    // passes 1001 and 1002 to the listener.
                    state = SignoutState.SIGNOUTSUCCESS;
                    requestRpgClient(context);
                }
            } catch (SdkException e) {
                Log.w("SigninAction", "Reward Top URL is invalid");
                // Sign out failure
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
            // Unlike sign in, any load error fails at once, without checking the view's current
            // URL.
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Any error leads to failure
            notifyFailure(1004);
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

            // Any error leads to failure
            notifyFailure(1004);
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

                if (!HttpStatusUtil.isErrorStatus(errorResponse.getStatusCode())) {
                    // Non-error statuses are dropped here. Below API 21 every call is reported as
                    // 1004.
                    return;
                }
            }

            // Any error leads to failure
            notifyFailure(1004);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The sign out failed due to invalid SSL Certificate, in STG too: the load is cancelled
            handler.cancel();
            // The load is cancelled and the sign out is reported as 1004.
            notifyFailure(1004);
        }

    }

    public class SignoutCallback implements ReadyListener {
        /**
         * Called once the member information has been retrieved.
         *
         * This function help feedback the user that the sign out is complete.
         */
        @Override
        public void rpgclientcallback() {
            // Update the controller status
            if (!RakutenReward.getInstance().isOptedOut()) {
                // An opted-out user keeps the current status; only the listener is told of
                // success.
                SdkController.getInstance().updateStatus(Status.ONLINE);
            }
            if (null != signoutListener) {
                signoutListener.onRakutenRewardSignoutSuccess();
            }
        }

    }

    /**
     * Create new instance
     *
     * @param context from which the action is from
     */
    private SignoutAction(Context context) {
        this.context = context;
    }

    /**
     * get instance of single ton
     *
     * @return single instance of the signout action
     */
    public static synchronized SignoutAction getInstance(Context context) {
        // Unlike SigninAction, an instance is created even for a null context. The first context
        // is kept for later calls.
        if (instance == null) {
            instance = new SignoutAction(context);
        }

        return instance;
    }

    /**
     * The state always becomes SIGNOUTFAIL, even when the failure is not reported, so later
     * home-page finishes are ignored.
     */
    void notifyFailure(int errorCode) {
        // Page errors after sign out success no longer count, but the member information that
        // follows can still fail (1001 invalid app code, 1002 offline)
        if (state != SignoutState.SIGNOUTSUCCESS || errorCode == 1001 || errorCode == 1002) {
            if (signoutListener != null) {
                signoutListener.onRakutenRewardSignoutFailed(errorCode);
            }
        }

        state = SignoutState.SIGNOUTFAIL;
    }

    private void requestRpgClient(Context context) {
        // If the app code is found invalid at this point, 1001 is reported and no member info is
        // requested.
        if (RakutenReward.getInstance().getStatus() != Status.APPCODEINVALID) {
            RewardActionManager.getInstance().requestMemberInfo(
                    true, new SignoutCallback(), new SignoutOfflineCallback(this));
        } else {
            notifyFailure(1001);
        }
    }

    public void stopLoading() {
        if (null != webView) {
            webView.stopLoading();
        }
    }

    /**
     * Set the sign out listener
     * @param listener signout listener
     */
    public void setSignoutListener(RakutenRewardSignoutListener listener) {
        signoutListener = listener;
    }

    /**
     * Load the sign out page
     */
    public void startSignout() {
        // Protect the method to only start when the host is allowed and the status is valid
        if (!HostChecker.isHostAllowed(ConfigProvider.getInstance().get("rewardhost"))
                || RakutenReward.getInstance().getStatus() == Status.APPCODEINVALID) {
            // A disallowed host and an invalid app code both report 1003, and no view is created
            // or loaded.
            notifyFailure(1003);
            return;
        }

        // Create the web view, in place of the one of the last sign out
        if (webView != null) {
            // Each sign out gets a fresh view; the previous one is destroyed first.
            webView.destroy();
        }
        webView = RewardWebHelper.createWebView(context,
                new SignoutWebViewClient(),
                new SignoutChromeClient());

        try {
            String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardsignout"))
                    .build();

            // INIT is set right before loading, so the first home-page finish of this view marks
            // success.
            state = SignoutState.INIT;
            webView.loadUrl(url);
        } catch (SdkException e) {
            Log.w("SigninAction", "Sign out URL is invalid");
            notifyFailure(9999);
        }
    }
}
