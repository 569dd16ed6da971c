package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import jp.co.valvilio.reward.rewardsdk.action.AppInfo;
import jp.co.valvilio.reward.rewardsdk.api.callback.ApiCallback;
import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.api.model.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.api.task.ApiRequestTask;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.helpers.RakutenAdAPIURLFactory;

/**
 * The base of the ad views: a layout holding the web view that shows the ad. The ad info API is
 * asked for an ad of apiSize; the ad it names is loaded into the web view and onAttached is
 * called. A view in a layout asks for its ad once it is attached to a window, and again for each
 * web view built while it is attached.
 */
public abstract class RakutenAdCommonView extends LinearLayout {

    /**
     * The web view showing the ad, created by initView.
     */
    protected WebView webView;

    /**
     * The size sent to the ad info API.
     */
    protected String apiSize;

    /**
     * Whether the web view is created with the application context.
     */
    protected boolean useAppContext = false;

    /**
     * Told when no ad could be shown.
     */
    protected RakutenAdViewListener listener;

    // Whether the ad has been asked for, so it is asked for once
    private boolean contentRequested = false;

    //region View Constructor

    public RakutenAdCommonView(Context context) {
        super(context);
    }

    public RakutenAdCommonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RakutenAdCommonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //endregion

    /**
     * Builds the view's content, including its web view.
     */
    protected abstract void initView();

    /**
     * Sets up the web view: JavaScript on, and links followed from the ad open in the browser.
     *
     * @param context the context that starts the browser
     */
    protected void configureWebView(final Context context) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every navigation out of the web view. The ad page itself
                // arrives through loadUrl, which does not pass through here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (!(context instanceof Activity)) {
                    // Starting an activity from a context that is not an activity, such as the
                    // application context when useAppContext is set, requires NEW_TASK. Without
                    // it, Android throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        });
    }

    /**
     * Called once the ad has been loaded into the web view. Views that place themselves (the
     * interstitial) do it here.
     */
    protected void onAttached() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // webView is null until initView has run. contentRequested stops a detach and reattach,
        // for example in a scrolling list, from asking again.
        if (webView != null && !contentRequested) {
            loadContent();
        }
    }

    /**
     * A web view that initView builds while the view is attached (a size set later) gets its ad too.
     */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);

        // Not guarded by contentRequested: each new web view added while attached needs its own
        // ad. A web view added before attachment waits for onAttachedToWindow.
        if (child == webView && isAttachedToWindow()) {
            loadContent();
        }
    }

    /**
     * Asks the ad info API for an ad of apiSize, then loads that ad into the web view. A failure
     * reaches the listener: 1003 for an app code that is refused, 1004 for a failed
     * request, 9999 for a URL that cannot be built.
     */
    protected void loadContent() {
        // Set before the request goes out, so an attach during the request does not start a second
        // one. It also stays true after a failure, so reattaching does not retry.
        contentRequested = true;

        // The app code is read once and handed to the callback, so the ad load URL uses the same
        // code as the info request.
        final String appCode = AppInfo.getInstance(getContext()).getAppCode();

        try {
            URL url = new URL(RakutenAdAPIURLFactory.getAdInfoURL(appCode, apiSize, null, null, null, null));
            new ApiRequestTask(url, HttpMethod.GET, new HashMap<String, String>(),
                    new AdInfoCallback(appCode)).execute();
        } catch (SdkException | MalformedURLException e) {
            // Also reached when the URL factory throws SdkException.
            notifyFailure("Ad URL is invalid", 9999);
        }
    }

    /**
     * Set the listener told when no ad could be shown
     *
     * @param listener the listener, null for none
     */
    public void setListener(RakutenAdViewListener listener) {
        // Failures go to whichever listener is set when the answer arrives. With none, they are
        // only logged.
        this.listener = listener;
    }

    private void notifyFailure(String message, int code) {
        Log.w("Reward Ad SDK", message);
        if (listener != null) {
            listener.didFailedToReceiveAd(message, code);
        }
    }

    /**
     * Takes the ad info answer: the host of the ad request and the ad's id.
     */
    private class AdInfoCallback implements ApiCallback {

        private final String appCode;

        AdInfoCallback(String appCode) {
            this.appCode = appCode;
        }

        @Override
        public void onError(int responseCode, String responseBody) {
            // 400 becomes 1003. Every other failure becomes 1004. The message is the response body
            // as received.
            notifyFailure(responseBody, responseCode == HttpURLConnection.HTTP_BAD_REQUEST ? 1003 : 1004);
        }

        @Override
        public void onResponse(ApiResponse response) {
            try {
                JSONObject info = new JSONObject(response.getBody());
                // getString throws when "host" is missing, which ends in 1004. A missing "adid" is
                // passed on by optString as an empty string instead of failing.
                String adUrl = RakutenAdAPIURLFactory.getAdLoadUrl(info.getString("host"), appCode,
                        info.optString("adid"), null, true, null, null);
                webView.loadUrl(adUrl);
                // Called right after loadUrl starts the load, not when the page has finished,
                // since loadUrl does not wait.
                onAttached();
            } catch (JSONException | SdkException e) {
                notifyFailure("Ad info is invalid", 1004);
            }
        }
    }
}
