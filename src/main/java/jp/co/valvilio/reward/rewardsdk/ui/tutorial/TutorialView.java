package jp.co.valvilio.reward.rewardsdk.ui.tutorial;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.base.ScreenAwareLayout;

/**
 * Overlay that dims the activity and shows a card telling the user to sign in, with a sign-in and
 * a close control. Both controls only report to the callback, which decides what closes.
 */
public class TutorialView extends ScreenAwareLayout {

    /**
     * Must not be null: both controls call it on tap without a check.
     */
    private final TutorialCallback callback;

    public TutorialView(final Activity activity, final TutorialCallback callback) {
        super(activity);
        this.callback = callback;
        initViews(activity);
    }

    private void initViews(final Context context) {
        final LinearLayout card = UiUtils.addDimmedCard(this, context);

        final ImageView art = new ImageView(context);
        art.setImageResource(R.drawable.reward_tutorial_art);
        card.addView(art);

        final TextView title = UiUtils.createTextView(context,
                UiUtils.getColor(context, R.color.reward_panel_text));
        title.setText(R.string.reward_tutorial_title);
        title.setTextSize(18.0F);
        title.setGravity(Gravity.CENTER);
        card.addView(title);

        final TextView message = UiUtils.createTextView(context,
                UiUtils.getColor(context, R.color.reward_panel_text));
        message.setText(R.string.reward_tutorial_message);
        message.setGravity(Gravity.CENTER);
        card.addView(message);

        // The first listener is the close control's; the second is the sign-in control's, after
        // its label. Neither listener removes the overlay, so the callback has to call close()
        // itself.
        UiUtils.addCardButtons(card, context, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                callback.onClose();
            }
        }, R.string.reward_tutorial_signin, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                callback.onSignIn();
            }
        });
    }

    /**
     * Removes the view from the activity; a second call does nothing.
     */
    public void close() {
        // Once the view is removed its parent is null, so a repeated call skips the cast and does
        // nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
