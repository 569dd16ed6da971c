package jp.co.valvilio.reward.rewardsdk.action;

import android.content.Context;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;

/**
 * Help create the web view and allow to reuse in signin and signout.
 *
 */
public class RewardWebHelper {

    /**
     * Create the lower level web view component
     *
     * @param context        from wherever the web view is created
     * @param webViewClient  webview client
     * @param chromeClient   chrome client
     * @return web view
     */
    public static WebView createWebView(Context context,
            WebViewClient webViewClient, WebChromeClient chromeClient) {
        // The suffix is added to this new view's default agent, so each created view carries it
        // exactly once, never a doubled one.
        WebView webView = new WebView(context);
        // Append the SDK version to the user agent
        String userAgent = webView.getSettings().getUserAgentString();
        userAgent += " RakutenRewardSDK/jp/" + RakutenReward.getInstance().getVersion();
        webView.getSettings().setUserAgentString(userAgent);
        // Both clients are attached before any URL is loaded, so the callbacks of the first load
        // reach them.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);

        // Allow mixed content in compatibility mode (passive content only)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21, hence the version guard; older devices
            // keep their default behaviour.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        return webView;
    }

    /**
     * Only exact string matches count: with the built home URL H, both H and H + "#/" match, while
     * a trailing slash, query or other fragment does not. A null url returns false. Throws when
     * the config values cannot build a URL.
     */
    public static boolean isRewardHomeUrl(String url) throws SdkException {
        List<String> rewardHomeUrls = new ArrayList<String>();
        String homeUrl = new UrlBuilder()
                .setHost(ConfigProvider.getInstance().get("rewardhost"))
                .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                .addPathSegment(ConfigProvider.getInstance().get("rewardhome"))
                .build();
        rewardHomeUrls.add(homeUrl);
        rewardHomeUrls.add(homeUrl + "#/");

        for (String homeUrlCandidate : rewardHomeUrls) {
            if (homeUrlCandidate.equals(url)) {
                return true;
            }
        }
        return false;
    }
}
