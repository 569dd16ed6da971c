package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RAdSize;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RakutenAdCommonView;

/**
 * A view for display the Rakuten Ad.
 */
public class RakutenADBannerView extends RakutenAdCommonView {

    /**
     * Stays null until set by the adSize attribute or setSize. While it is null, initView adds no
     * web view.
     */
    private RAdSize adSize = null;

    //region View Constructor

    public RakutenADBannerView(Context context) {
        super(context);

        // With this constructor no attributes are read, so adSize is still null and the view
        // starts empty until setSize is called.
        initView();
    }

    public RakutenADBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before initView so that adSize and useAppContext are already set
        // when the web view is built.
        readAttributes(attrs);
        initView();
    }

    public RakutenADBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
        initView();
    }

    /**
     * Create the Ad view, optionally creating its web view with the application context.
     * @param context The context.
     * @param useAppContext true to use application context
     */
    public RakutenADBannerView(Context context, boolean useAppContext) {
        super(context);

        // Set the context usage
        this.useAppContext = useAppContext;

        // useAppContext must be set before initView, because initView picks the web view's context
        // from it.
        initView();
    }

    private void readAttributes(AttributeSet attrs) {
        // Get the view attributes
        TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.RakutenAdCommonView);

        String sizeString = ta.getString(R.styleable.RakutenAdCommonView_adSize);

        // Without the adSize attribute, both adSize and apiSize keep their earlier values.
        if (sizeString != null) {
            adSize = RAdSize.fromValue(sizeString);
            this.apiSize = adSize.toAPI();
        }

        // Get use application context preference
        this.useAppContext = ta.getBoolean(R.styleable.RakutenAdCommonView_uiappcontext, false);
        ta.recycle();
    }

    @Override
    protected void initView() {
        // Initialize the layout
        this.setBackgroundColor(Color.WHITE);
        // Removes any earlier web view, so each call to setSize rebuilds the view rather than
        // stacking web views.
        this.removeAllViews();

        if (adSize != null) {
            // Create the webview
            webView = new WebView(useAppContext ? getContext().getApplicationContext() : getContext());

            // Create the display layout
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiUtils.dpToPx(getResources(), adSize.getW()), UiUtils.dpToPx(getResources(), adSize.getH()));
            // The size is given in dp by RAdSize and turned into pixels here; for example, 320 by
            // 50 dp becomes 640 by 100 px at a density of 2.
            webView.setLayoutParams(lp);

            configureWebView(getContext());

            webView.setBackgroundColor(Color.WHITE);

            this.addView(webView);
        }
    }

    //endregion

    //region Getter/Setter

    public RAdSize getSize() {
        return adSize;
    }

    /**
     * A null size throws on toAPI(). apiSize changes before the rebuild, so the new layout and
     * apiSize always agree.
     */
    public void setSize(RAdSize adSize) {
        this.adSize = adSize;
        this.apiSize = this.adSize.toAPI();

        // Refresh the view size
        initView();
    }

    //endregion
}
