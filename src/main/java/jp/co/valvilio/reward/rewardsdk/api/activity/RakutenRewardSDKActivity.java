package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingListener;
import jp.co.valvilio.reward.rewardsdk.ui.view.LoadingView;
import jp.co.valvilio.reward.rewardsdk.ui.view.WebPageView;

/**
 * Shows a reward page (the portal, a claim page) in a web view under a title bar whose close
 * button ends the activity. The page's URL comes in the extra "weburl"; the cookies it needs are
 * set before the activity starts. A loading view covers the page until it has loaded.
 */
public class RakutenRewardSDKActivity extends Activity implements LoadingListener {

    private WebPageView pageView;
    /**
     * Null once dismissed. Later page loads such as redirects or links then skip the dismiss.
     */
    private LoadingView loadingView;

    /**
     * Drops the loading view once the page is loaded.
     */
    private class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (loadingView != null) {
                loadingView.dismiss();
                loadingView = null;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout root = new FrameLayout(this);
        pageView = new WebPageView(this, new PageClient(), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        // Added first, so it lies beneath the loading view in the frame.
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The loading view has its own close button, which ends the activity through closeLoading.
        loadingView = new LoadingView(this, this);
        // Added last, so it is drawn on top and covers the page until onPageFinished removes it.
        root.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Loading starts at once while the loading view is showing.
        pageView.getWebView().loadUrl(getIntent().getStringExtra("weburl"));
    }

    @Override
    public void closeLoading() {
        // Both close controls end the activity the same way.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown.
        pageView.getWebView().destroy();
        super.onDestroy();
    }
}
