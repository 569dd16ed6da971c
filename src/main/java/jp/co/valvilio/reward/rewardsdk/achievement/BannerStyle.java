package jp.co.valvilio.reward.rewardsdk.achievement;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.base.ScreenAwareLayout;

/**
 * Strip at the bottom of the activity showing an achieved mission, with a claim and a close
 * control. The mission's text fades out after a few seconds and is then hidden by
 * HideAnimationListener; the icon and the controls stay. The rest of the activity stays usable.
 */
public class BannerStyle extends ScreenAwareLayout {

    /**
     * How long the text shows before it fades, and how long the fade takes.
     */
    private static final long TEXT_SHOW_MS = 3000L;
    /**
     * The text shows for 3000 ms, then fades for 500 ms, so it is gone 3.5 s after the first
     * frame.
     */
    private static final long TEXT_FADE_MS = 500L;

    private final MissionAchievementData data;
    private final AchievementCallback callback;

    /**
     * The mission's title, name and points; hidden once its animation ends.
     */
    LinearLayout textLayout;

    public BannerStyle(final Activity activity, final MissionAchievementData data,
                       final AchievementCallback callback) {
        super(activity);
        this.data = data;
        this.callback = callback;
        // Called after the fields are set, because the name and points text read data while the
        // views are built.
        initViews(activity);
    }

    private void initViews(final Context context) {
        // The full-screen root is transparent and not clickable, so touches outside the strip
        // reach the activity.
        setOrientation(LinearLayout.VERTICAL);
        // Bottom gravity keeps the strip at the bottom of the full-screen root.
        setGravity(Gravity.BOTTOM);

        // 8 dp in pixels, used for the strip's padding, the text's side padding and the close
        // button's gap.
        final int padding = UiUtils.dpToPx(context.getResources(), 8);
        final LinearLayout strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setBackgroundColor(UiUtils.getColor(context, R.color.reward_banner));
        strip.setPadding(padding, padding, padding, padding);
        addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.reward_mission_icon);
        strip.addView(icon);

        textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(padding, 0, padding, 0);
        // Zero width with weight 1 gives the text whatever room the icon and buttons leave, so the
        // buttons are not pushed off.
        strip.addView(textLayout, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

        final int textColor = UiUtils.getColor(context, R.color.reward_banner_text);
        final TextView title = UiUtils.createTextView(context, textColor);
        title.setText(R.string.reward_achievement_title);
        textLayout.addView(title);

        final TextView name = UiUtils.createTextView(context, textColor);
        name.setText(data.getName());
        textLayout.addView(name);

        final TextView point = UiUtils.createTextView(context, textColor);
        // The points are formatted into the string resource, so the wording stays in resources.
        point.setText(context.getString(R.string.reward_achievement_point, data.getPoint()));
        textLayout.addView(point);

        final Button claimButton = UiUtils.createButton(context, R.string.reward_claim,
                R.drawable.reward_button, R.color.reward_button_text);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Claiming is left to the callback, which gets the mission data. The banner does
                // not remove itself here.
                callback.claim(data);
            }
        });
        strip.addView(claimButton);

        final Button closeButton = UiUtils.createButton(context, R.string.reward_close,
                R.drawable.reward_button_secondary, R.color.reward_button_secondary_text);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closing goes through the callback rather than close(), so the callback decides
                // how the banner goes.
                callback.hide();
            }
        });
        final LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Keeps the close button apart from the claim button.
        closeParams.leftMargin = padding;
        strip.addView(closeButton, closeParams);

        // The fade starts with the first frame drawn, so the text shows its full time even when
        // the banner is added before the activity is drawn.
        final Animation fade = new AlphaAnimation(1.0F, 0.0F);
        // The fade waits out the show time before it begins.
        fade.setStartOffset(TEXT_SHOW_MS);
        fade.setDuration(TEXT_FADE_MS);
        // Without hiding at the end, the text would snap back to full opacity, because the
        // animation does not keep its last frame.
        fade.setAnimationListener(new HideAnimationListener(this));
        textLayout.startAnimation(fade);
    }

    /**
     * Removes the view from the activity; a second call does nothing.
     */
    public void close() {
        // Stops a fade that is still pending before the view leaves the activity.
        textLayout.clearAnimation();
        // After the first removal there is no parent, so a repeat call removes nothing.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
