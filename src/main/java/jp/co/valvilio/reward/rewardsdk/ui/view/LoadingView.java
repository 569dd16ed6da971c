/*
 * Builds a TitleBarView with a large spinner and a loading caption under the header and divider.
 * TitleBarView's constructor builds nothing, so this constructor calls initViews itself. A close
 * click goes to the LoadingListener when one is set; otherwise the view removes itself from its
 * parent. dismiss also clears the listener, so close clicks after a dismissal fall through to
 * dismiss again.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

public class LoadingView extends TitleBarView {

    private ProgressBar progressBar;

    private LoadingListener listener = null;
    private TextView loadingText;

    public LoadingView(final Context context, final LoadingListener closeListener) {
        super(context);

        listener = closeListener;
        initViews(context);

    }

    /**
     * With a listener, closing is left entirely to it, and this view stays attached until
     * something calls dismiss.
     */
    private void close() {
        if (listener != null) {
            listener.closeLoading();
            return;
        }
        dismiss();
    }

    private class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            close();
        }
    }

    private LinearLayout createLoadingLayout(final Context context) {

        final LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 0.7F;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setGravity(Gravity.CENTER);


        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setVisibility(View.VISIBLE);
        final LinearLayout.LayoutParams lpPB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpPB.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lpPB);

        linearLayout.addView(progressBar);

        loadingText = new TextView(context);
        // The caption reuses the progress bar's LayoutParams object, so both are centred, and any
        // change to lpPB affects both.
        loadingText.setLayoutParams(lpPB);
        loadingText.setText(ConfigProvider.getInstance().get("rewardloading"));
        loadingText.setTextSize(10.0F);
        loadingText.setTextColor(Color.BLACK);
        linearLayout.addView(loadingText);


        return linearLayout;
    }

    /**
     * The listener is cleared first so a later close click cannot reach the old listener. Removal
     * is skipped when there is no parent, so repeated calls do nothing more.
     */
    public void dismiss() {
        listener = null;
        if (this.getParent() != null) {
            ((ViewGroup) this.getParent()).removeView(this);
        }
    }


    @Override
    protected void initViews(final Context context) {
        super.initViews(context);
        this.setOrientation(LinearLayout.VERTICAL);

        this.addView(createHeader(context));
        this.addView(createDivider(context));
        this.addView(createLoadingLayout(context));

        // closeButton is created inside createHeader, so this line must run after createHeader or
        // the field is still null.
        closeButton.setOnClickListener(new CloseClickListener());
    }


}
