/*
 * Shows a full-screen ad as an overlay on the hosting activity's window. Every constructor calls
 * initView, which sets the fullscreen API size and a translucent grey background, creates an
 * orientation listener, and builds the view tree: a centred RelativeLayout holding a vertical
 * LinearLayout with a close bar above a fixed-size ScrollView that wraps the WebView. loadAd
 * checks SDK support and that the context is a live Activity whose window is ready, stores that
 * activity and calls the inherited loadContent. The onAttached hook then adds this view to the
 * activity's decor view. close detaches the view from its parent and is called by the close button
 * and the orientation listener.
 */
package jp.co.valvilio.reward.rewardsdk.ui.ads.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.co.valvilio.reward.rewardsdk.core.SdkSupport;
import jp.co.valvilio.reward.rewardsdk.ui.Base64Drawable;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RAdSize;
import jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.RakutenAdCommonView;

public class RakutenADInterstitial extends RakutenAdCommonView {

    /**
     * Set only by loadAd, after the context has passed the alive and window-ready checks;
     * attachToActivity does nothing while it is null.
     */
    private Activity activity;
    /**
     * Created by initOrientationListener during initView; its callback closes the ad.
     */
    private OrientationEventListener orientationListener;
    /**
     * Holds the WebView and is created in createScrollLayout, which initView reaches through
     * createContainer and createContentLayout.
     */
    private ScrollView scrollView;

    //region Constants
    private final int dialogWidth = 300;
    /**
     * The ad area is dialogWidth x dialogHeight dp, converted to pixels with UiUtils.dpToPx.
     */
    private final int dialogHeight = 400;
    /**
     * Sets the close bar height and also feeds the bottom padding of the scroll layout.
     */
    private final int closeBarHeight = 75;
    private final int closeButtonSize = 30;
    /**
     * The button is 30 dp and its left margin is 270 dp, so together they span 300 dp, matching
     * dialogWidth. The close bar centres that span, which puts the button at the right edge of the
     * 300 dp ad column.
     */
    private final int closeButtonMargin = 270;
    //endregion

    //region Constructor
    public RakutenADInterstitial(Context context) {
        // initView runs right after the superclass constructor, so the whole layout exists as soon
        // as the object is built.
        super(context);
        initView();
    }

    public RakutenADInterstitial(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RakutenADInterstitial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Fills the parent and centres the content layout, so the ad stays in the middle of the dimmed
     * overlay.
     */
    private RelativeLayout createContainer() {
        //region Camouflage Container
        RelativeLayout camouflageContainerRL = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams camouflageContainerLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        camouflageContainerRL.setGravity(Gravity.CENTER);
        camouflageContainerRL.setLayoutParams(camouflageContainerLP);

        // Add Content
        camouflageContainerRL.addView(createContentLayout());
        //endregion

        return camouflageContainerRL;
    }

    private LinearLayout createCloseBar() {
        //region Close bar
        LinearLayout closeBar = new LinearLayout(getContext());
        LinearLayout.LayoutParams closeBarLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                UiUtils.dpToPx(getResources(), closeBarHeight)
        );
        // Weight 1 shares any spare height of the vertical content container with the scroll
        // layout, which also has weight 1.
        closeBarLP.weight = 1;
        closeBar.setLayoutParams(closeBarLP);
        closeBar.setGravity(Gravity.CENTER);

        // Close button
        ImageButton closeButton = new ImageButton(getContext());
        LinearLayout.LayoutParams bcLP = new LinearLayout.LayoutParams(
                UiUtils.dpToPx(getResources(), closeButtonSize),
                UiUtils.dpToPx(getResources(), closeButtonSize)
        );
        bcLP.setMargins(UiUtils.dpToPx(getResources(), closeButtonMargin), 0, 0, 0);
        closeButton.setPadding(0, 0, 0, 0);

        // A click calls close, which removes the whole overlay and not only the button.
        closeButton.setOnClickListener(new CloseButtonClickListener());
        // The button image is decoded from an embedded Base64 string by Base64Drawable; FIT_XY
        // below stretches it to the 30 dp square.
        closeButton.setImageDrawable(new Base64Drawable("iVBORw0KGgoAAAANSUhEUgAAAFoAAABaCAYAAAA4qEECAAAIv0lEQVR4Xu2dUXLUOBCG3R5IXsMj46GKnGDDCUhOkOQEkBNATsDmBIETkD0BwwlgT7CzJ0i2GA+PO68xGYvqKXnLo1FLLVmWnCyuShWFPbb0ufWr1W5JkP06ohCAKE/59ZDsF+hIRjBo0N+/f39+d3f3HFmMRqMDIcRemwsAzFar1RL/79mzZ18jMfN6zGBAz+fzgzzPD4UQv2VZdiD/XCu1RPh1Xc/yPP8T//306dMb15v0cX1S0IvF4kQIcZxl2UmWZRvWGrCyMyEEWvsfk8lkFvC+TreKDhotFwDe9AyXgnADAB9ub2+v9vf315IT64gG+tu3b4ej0eidEOIwVuUMz0HI0zzPL2JJS++gPQFjE8e/f+q6XndyALBsN/3r6+u9R48eoZbjuef4l2VZo+/rDpR5XFVVdd63hfcGGj2Guq4vpUTY6nwjhJgKIT6H8B7w2avV6hAAXjIlCi38Q1EUv9sK6nu+F9CLxeKtEOKdpYNbCiGuYnRSstN9xXjp2HGe9dFpBgWNzXl3d/eTRYfRei8mkwlCjnpIS38DAK8tRnAR2rqDgUYtzvP8k6ECyQCrbxMN4vHjx+8A4C31pgHg6+3t7Wko7Q4Cej6fvwaAj0She9c/32aBFi6E+GhogcGkpDPo+Xx+SVkGWgUAnMVyoXyBSw1HQ9ENmrAvOeqq251Al2WJhUO90x3Bdc4XJOd30ktC6Vu7jMrRGbY3aANkjDecjcfjKaeCQ7vGVK8ulu0FuixL9DfRfQv+5ocA3tDneFu2M2hDIWZVVR2F6qVTAzfBrqpq37WeTqBlQOgvDYQHBbmpn8moiqJ44WIMbNDoe+7s7CBkNY6wzPP8xdA9Cxco7Wsp2EKI95PJ5Jx7XzbosiyxR8a4cfvw1ixuAYdwHdUnAcApt9NngZZ+JoLeOGRcIPpQOgV8ytC4em0FLSXjWnXmXZtOCjghn2mQzquiKM5sz7KCJkZ+M9fOoN3BpAgotUHI4Ncht9k3v5XxnC8q1Lquj2zhXSNoOVpCa1Yl44XPkLQ1GGBZgc1KfM5Ly0RY+FUdQ6JO0qczPAw1jMfjI1N5jKB1oyRfydDcKzrsNuQGiitsSkptVk2CJqx5yRX/9ts1DGujwdZB9oWtc/lsVk2CJuA4B4osIVSsa++wTZAl7GVRFE9cpKgsS5TUjTGFyaq1oGXB/lV9Zh9rxntYony9wuZA9gkWEQZEGo0WtPzmhx9W24ezNTPlo7ksuGX3BbkpsM6qq6p6oouDaEGXZYlD7Y24bJ7n+12H2TEtu2/IsqVuRTEB4Hw8Hr9XZWgLNNEJTouiOHXRMOraGLBjQMb6Eay0Y4wt0DrZcHWBbC+kT9ixILfkYysGpJMPHegv6sdKSndsQE3n+4AdGzLWT9cp6gxzC3RZlkIBFEw2VPAhYaeAbJCPrY59A7RuLE+JexdrDu2NpILckg/VebgpimK/Xc8N0Dp9tg0tQwDvYtmpIUv52Eq5UOV2A7SuwkVRWCN8qWAPATKl06qBqhatdoTe4VAf+C6WPRTIWE+O5KoWjcPudrZObx1hFz8b85l3dnbWoU7iPtE/sWmciI2RtApa9Tg6Dbt9rFqOuEwZUHgJ5vNRc16iQ5ZlVtlteB6DBM2ErXuPSSBjQRaLxYbsqmHT/0DrdCb0iNDVwhma3b5lMsidQcdw7WzwmbCTQn4QoKlPR7FGrzZDaM53ko7UFs1w4docgsezuZA7W3RKjXaE3DBJBptt0YSLksS984ScFPa9A82AjD40TvJU8wCTykhZlsbB3qBGhhzIzYdUhjcSVUacRoY283fpHFyvdYHc3HsosHV542p4eRDROx/IQ4Kt+8pijN7p8oCFEF55dlyL7gJ5KLB1+XjGeDQn3McFyLkuBOQhwNakZ5i/sBAuXi+h0pCQU8ImsrrM3wwlaPX7l3Nems2a+4CcCnaXr+C67Bv2XI2UkFPA1k250GV1bX0PJKa4BfFJ+7Rk9QXHcP0I2eBlKkn52EpJ7ZpEExNyLMsm8qR5uXcStG4KsnfcIwXkGLB12aRUMqg2lYBI3ttyWWx6jOdTQu4TNjFxiPTQnDL+fcKm1BxFCSHalxGLZjunVajhCqyPaYInCZp4Y15zWIjs+GiQLZbtPI+dMB5jizdmIeneWpZlXlqtwI4OmYDtDJlyFmyt3QiamsDom/0vYV/6zBnh9Afca6SMHPgse0HMC7f2X9a8Op222aZ6cSt8366jltHgfFu1gpYeCA7L1cwgLwm5b3Cb8hq8J1YsyAoaH0TM0so4b/K+gmWONNlrlbBAS9hbUy4wB+4hL4rSwDYsjsKeS84GbZAQr577vli6YRzAkoymnmzQ0qpxBfOtBVJwCWKfHnzosGXnh+nBav/kXF8n0Ca9fmiwDZC9xgDOoKXDTuUvO7/pIVp14+/rcrB9HQAv0BbYuKruqc/CKUOATnlYWDbb6M9Ufm/QFtjYvM5dV3dJCVr6ydhStRlQXSCvA05dK2eJik2rqjpzXfWwa5lcfy9DDQhZuzdAV8hBQONNTEsbo689VOtGK7Ys2O3V8eledGeLVpx6XONDO4kH4yOr1erCtpqWqzX6Xs/YhwB3JzrtunSGlx9tq5R0ibAJUtPSMDieDLi04BMAwJWCyS1EcIGuHz9+XISUvGAW3Q6+2NbPl9dG2+UHDSDLsleMTRR6W/s6OOgGuOxgUEpI6261kCkA4CZi01BNFZ8PAMcAgF6EdQOcPqy4rQC9gVa029hUFUnC3dpwV6G/m2307u7uZlQzbrbia3YWyvMcFw5kbxOFUlbXNbqivW5Y1jvoDsBtXUKn87H7imigGyoOu/x0Akn8eL2b0Wg0+hBKoriFjA66KZjcAwX189ilqXMr1rpuvdMbAHx2XfTV41nkT5KBbpcI3a7d3d3Duq5fumqspmZrjcfOFXeO61t7uS9jEKB1hW06udFotCeEMHouzVZ8QxkM9Toy5L7Z/+t1g7Xoh/ZCfgK/SizEOVEzxwAAAABJRU5ErkJggg==").toDrawable(getContext()));
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setLayoutParams(bcLP);

        // Add the close button
        closeBar.addView(closeButton);
        //endregion

        return closeBar;
    }

    /**
     * Non-static inner class, so onClick can call the outer view's close.
     */
    private class CloseButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            close();
        }
    }

    private LinearLayout createContentLayout() {
        //region Content container
        LinearLayout contentContainerLL = new LinearLayout(getContext());

        contentContainerLL.setOrientation(LinearLayout.VERTICAL);
        contentContainerLL.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams contentContainerLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentContainerLL.setLayoutParams(contentContainerLP);

        // Top close bar
        contentContainerLL.addView(createCloseBar());

        // scroll layout
        contentContainerLL.addView(createScrollLayout());
        //endregion

        return contentContainerLL;
    }

    private int getStatusBarHeight() {
        int statusBarHeight = 0;
        // getIdentifier returns 0 when the platform has no such dimen, and the lookup is then
        // skipped.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        // Falls back to 10 dp when the lookup fails or yields 0 or less, so the padding in
        // createScrollLayout never subtracts zero.
        if (statusBarHeight <= 0) {
            statusBarHeight = UiUtils.dpToPx(getResources(), 10);
        }

        return statusBarHeight;
    }

    private LinearLayout createScrollLayout() {
        //region Scrollable Content Container
        LinearLayout contentLayout = new LinearLayout(getContext());

        LinearLayout.LayoutParams contentLayoutLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayoutLP.weight = 1;
        contentLayoutLP.setMargins(0, 0, 0, 0);
        // Bottom padding is the close bar height minus the status bar height. At density 2 with a
        // 24 dp status bar: 150 px minus 48 px gives 102 px.
        contentLayout.setPadding(0, 0, 0, UiUtils.dpToPx(getResources(), closeBarHeight) - getStatusBarHeight());
        contentLayout.setLayoutParams(contentLayoutLP);
        contentLayout.setGravity(Gravity.CENTER);

        // Create scroll view
        scrollView = new ScrollView(getContext());
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // initWebView replaces the webView field, so it must run before the field is added to the
        // scroll view.
        initWebView();
        // Add webview into the scroll view
        scrollView.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        scrollView.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams adLP = new LinearLayout.LayoutParams(
                UiUtils.dpToPx(getResources(), dialogWidth),
                UiUtils.dpToPx(getResources(), dialogHeight));
        adLP.gravity = Gravity.CENTER;
        // Fixes the scroll view at the dialog size, centred; a taller page scrolls inside it with
        // the scroll bars hidden.
        scrollView.setLayoutParams(adLP);

        // Add the ad into the scroll view
        contentLayout.addView(scrollView);
        //endregion

        return contentLayout;
    }

    /**
     * Initialize the webview for content rendering.
     */
    private void initWebView() {
        // Create the webview
        webView = new WebView(getContext());
        // configureWebView works on the webView field, so it must come after the assignment above.
        // The WebView always uses the view's own context.
        configureWebView(getContext());
        webView.setBackgroundColor(Color.WHITE);
    }

    private void initOrientationListener() {
        //region Close the Ad View on Orientation Change
        this.orientationListener = new OrientationEventListener(this.getContext()) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Any reading other than exactly 0 closes the ad. This includes a tilt of a single
                // degree and ORIENTATION_UNKNOWN (-1), which is reported when the device lies
                // flat.
                if (orientation != 0) {
                    close();
                }
            }
        };
        //endregion
    }

    private void attachToActivity() {
        // Create the parameter
        LinearLayout.LayoutParams adViewLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        adViewLP.setMargins(0, 0, 0, 0);

        // When the activity is missing, finished or its window is not ready, the overlay is
        // silently not shown.
        if (activity != null && UiUtils.isActivityAlive(activity) && UiUtils.isActivityWindowReady(activity)) {
            // Add to the root view
            ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
            // Adds this view to the decor view at match_parent, so the dimmed overlay covers the
            // whole window above the activity's content.
            root.addView(this, adViewLP);
        }
    }

    @Override
    protected void onAttached() {
        // Runs the common view's attach handling first, then adds the overlay to the window.
        super.onAttached();

        // Add into the window if need display
        attachToActivity();
    }

    //endregion

    //region Initialize View

    @Override
    protected void initView() {
        // Set the api size
        this.apiSize = RAdSize.FULLSCREEN.toAPI();
        this.setPadding(0, 0, 0, 0);
        // An alpha of 204 out of 255 is about 80% opacity, so the grey dims the activity behind
        // the ad without fully hiding it.
        this.setBackgroundColor(Color.argb(204, 124, 124, 124));

        // Create listener for orientation listener
        initOrientationListener();

        // Create the layout
        this.addView(createContainer());
    }

    //endregion

    //region Public
    public void close() {
        // Works with any ViewGroup parent. If the view is not attached, nothing happens, so
        // repeated calls from the button and the listener do no harm.
        ViewParent parentView = this.getParent();
        if (parentView != null && parentView instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parentView;
            parentGroup.removeView(this);
        }
    }
    //endregion

    public void loadAd() {
        // The ad loads only while the SDK is supported. When it is unsupported,
        // the listener gets "Not Support" with code 1007.
        if(!SdkSupport.isUnsupported()) {
            // Returns without notifying the listener when the context is not an Activity. The
            // activity checks below likewise fail silently.
            if (!(this.getContext() instanceof Activity)) {
                return;
            } else {
                Activity activity = (Activity) this.getContext();
                if (activity == null || !UiUtils.isActivityAlive(activity) || !UiUtils.isActivityWindowReady(activity)) {
                    return;
                } else {
                    // Stored so that attachToActivity, triggered through onAttached, knows which
                    // window to join.
                    this.activity = activity;

                    // loadContent is inherited from the common view and is reached only when all
                    // checks above pass.
                    loadContent();
                }
            }
        } else {
            Log.i("Reward Ad SDK", "Not Support");
            // A null listener means the failure is only logged.
            if (listener != null) {
                listener.didFailedToReceiveAd("Not Support", 1007);
            }
        }

    }

}
