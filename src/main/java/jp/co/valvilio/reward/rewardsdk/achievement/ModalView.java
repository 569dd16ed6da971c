/*
 * Builds the whole overlay for one achieved mission when it is constructed. The card stacks an
 * icon, a title, the mission's name and its points, then the two buttons from
 * UiUtils.addCardButtons. Clicks are only passed to the callback and never remove the view
 * themselves; taking the overlay off the activity is left to close.
 */
package jp.co.valvilio.reward.rewardsdk.achievement;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.base.ScreenAwareLayout;

/**
 * Overlay that dims the activity and shows an achieved mission in a card, with a claim and a
 * close control. The claim control hands the data to the callback's claim, the close control calls
 * its hide.
 */
public class ModalView extends ScreenAwareLayout {

    private final MissionAchievementData data;
    private final AchievementCallback callback;

    public ModalView(final Activity activity, final MissionAchievementData data,
                     final AchievementCallback callback) {
        super(activity);
        this.data = data;
        this.callback = callback;
        // Both fields are set before initViews runs, because the name and point texts read data
        // there and the button listeners keep using data and callback afterwards.
        initViews(activity);
    }

    private void initViews(final Context context) {
        final LinearLayout card = UiUtils.addDimmedCard(this, context);

        final ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.reward_mission_icon);
        card.addView(icon);

        final int textColor = UiUtils.getColor(context, R.color.reward_panel_text);
        final TextView title = UiUtils.createTextView(context, textColor);
        title.setText(R.string.reward_achievement_title);
        title.setTextSize(18.0F);
        card.addView(title);

        final TextView name = UiUtils.createTextView(context, textColor);
        name.setText(data.getName());
        name.setGravity(Gravity.CENTER);
        card.addView(name);

        final TextView point = UiUtils.createTextView(context, textColor);
        // The point count goes in as the format argument of reward_achievement_point, so a mission
        // worth 50 points shows that string filled in with 50.
        point.setText(context.getString(R.string.reward_achievement_point, data.getPoint()));
        card.addView(point);

        // The first listener only calls hide. The second is passed with the claim label and hands
        // the same data object this view was built with to claim.
        UiUtils.addCardButtons(card, context, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                callback.hide();
            }
        }, R.string.reward_claim, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                callback.claim(data);
            }
        });
    }

    /**
     * Removes the view from the activity; a second call does nothing.
     */
    public void close() {
        // Without this check, a view that was never attached, or was already removed, would make
        // the removeView call fail on a null parent.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
