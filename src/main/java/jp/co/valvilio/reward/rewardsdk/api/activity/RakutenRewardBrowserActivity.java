package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

import jp.co.valvilio.reward.rewardsdk.ui.view.WebPageView;

/**
 * Browser for a flow that leaves the app's reward pages for a while, such as signing in: it opens
 * the extra "weburl" and ends by itself when the web view reaches one of the URLs in the extra
 * "closeurls" (or by its close button).
 */
public class RakutenRewardBrowserActivity extends Activity {

    private WebPageView pageView;
    private ArrayList<String> closeUrls;

    /**
     * Checks each page reached, at its start and at its end (a change of the part after "#" may
     * only end a page).
     */
    private class BrowserClient extends WebViewClient {
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            finishIfCloseUrl(url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            finishIfCloseUrl(url);
        }
    }

    private void finishIfCloseUrl(final String url) {
        // The match is exact string equality on the full URL. A close URL that differs only by a
        // query, a fragment or a trailing slash does not end the browser.
        if (closeUrls != null && closeUrls.contains(url)) {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra "closeurls" only the close button ends the browser.
        closeUrls = getIntent().getStringArrayListExtra("closeurls");
        pageView = new WebPageView(this, new BrowserClient(), new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        setContentView(pageView);

        // The first page goes through the same client. If "weburl" is itself a close URL, the
        // browser ends as soon as it starts.
        pageView.getWebView().loadUrl(getIntent().getStringExtra("weburl"));
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown and is never reused.
        pageView.getWebView().destroy();
        super.onDestroy();
    }
}
