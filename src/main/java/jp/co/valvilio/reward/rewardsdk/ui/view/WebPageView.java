package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.co.valvilio.reward.rewardsdk.action.RewardWebHelper;

/**
 * Title bar with a close button above a web view that fills the rest; the screens of the SDK's
 * activities.
 */
public class WebPageView extends TitleBarView {

    private final WebView webView;

    /**
     * @param context       Context of the activity showing the page
     * @param webViewClient client told of the page loads
     * @param closeListener called when the close button is tapped
     */
    public WebPageView(final Context context, final WebViewClient webViewClient,
                       final OnClickListener closeListener) {
        super(context);
        // Must exist before initViews below, which adds this field to the layout.
        webView = RewardWebHelper.createWebView(context, webViewClient, new WebChromeClient());
        initViews(context);
        closeButton.setOnClickListener(closeListener);
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void initViews(final Context context) {
        super.initViews(context);
        this.setOrientation(LinearLayout.VERTICAL);

        this.addView(createHeader(context));
        this.addView(createDivider(context));
        // Height 0 with weight 1 gives the web view all the height left below the header and
        // divider.
        this.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1.0F));
    }
}
