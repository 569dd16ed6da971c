/*
 * Static helpers that build and configure the SDK's views in code: unit conversion, colour lookup
 * with an API-level branch, text views and buttons. addDimmedCard turns an overlay into a dimmed,
 * touch-absorbing backdrop and returns a centred card; later views go into that card, such as the
 * two-button row from addCardButtons. Other helpers read device state: orientation, tablet size,
 * screen width, whether an activity is still alive and whether its window is attached.
 * showNoticeDialog shows a RewardDialogFragment whose argument keys and values both come from
 * ConfigProvider.
 */
package jp.co.valvilio.reward.rewardsdk.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import jp.co.valvilio.reward.rewardsdk.R;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.dialog.RewardDialogFragment;

public class UiUtils {

    public static float getDensity(final Resources resources) {
        return resources.getDisplayMetrics().density;
    }

    /**
     * Both branches take a colour resource ID, not a colour value. From API 23, ContextCompat
     * resolves it against the context's theme; below that, the plain Resources lookup is used.
     */
    public static final int getColor(final Context context, final int color) {//NOSONAR
        final int resultColor;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resultColor =
                    ContextCompat.getColor(context, color);
        } else {
            resultColor =
                    context.getResources().getColor(color);
        }

        return resultColor;
    }

    /**
     * applyDimension returns a float and the cast truncates toward zero: 16 dp at density 1.5
     * gives 24, while at 1.33125 it gives 21.3, stored as 21.
     */
    public static int dpToPx(final Resources resources, final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
    }


    public static LinearLayout createRootLayout(final Context context) {
        final LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        rootView.setGravity(Gravity.CENTER_VERTICAL);
        return rootView;
    }

    public static void showNoticeDialog(final FragmentManager fm) {
        final DialogFragment dialog = new RewardDialogFragment();

        // The argument keys are themselves resolved from ConfigProvider, so whatever reads the
        // title and message must resolve the same key names.
        final Bundle bundle = new Bundle();
        bundle.putString(ConfigProvider.getInstance().get("rewarddialogtitle"),
                ConfigProvider.getInstance().get("rewardloadingtitle"));
        bundle.putString(ConfigProvider.getInstance().get("rewarddialogmessage"),
                ConfigProvider.getInstance().get("rewardsdksupportlegacy"));
        dialog.setArguments(bundle);

        // The FragmentManager registers the dialog under this tag, so it can be found again with
        // findFragmentByTag.
        dialog.show(fm, "AndroidSupportDialog");
    }

    public static void setBackgroundCompat(final View view, final Drawable drawable) {
        // setBackground exists only from API 16; older devices fall back to setBackgroundDrawable,
        // which sets the same background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static boolean isPortrait(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static TextView createWhiteTextView(final Context context) {
        return createTextView(context, Color.WHITE);
    }

    public static TextView createBlackTextView(final Context context) {
        return createTextView(context, Color.BLACK);
    }

    public static TextView createGrayTextView(final Context context) {
        return createTextView(context, Color.GRAY);
    }

    public static TextView createTextView(final Context context, final int textColor) {
        final TextView text = new TextView(context);
        text.setTextColor(textColor);

        return text;
    }

    public static void applyStrikeThrough(final TextView tv) {
        final TextPaint paint = tv.getPaint();
        // OR-ing the strike-through bit into the current flags keeps the flags already set;
        // anti-aliasing smooths the drawn line.
        paint.setFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        paint.setAntiAlias(true);
    }

    /**
     * An activity counts as dead once it is finishing or, from API 17 where isDestroyed exists,
     * destroyed; on older devices only isFinishing is checked.
     */
    public static boolean isActivityAlive(final Activity activity) {
        final boolean isDead;
        if (activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed())) {
            isDead = true;
        } else {
            isDead = false;
        }

        return !isDead;
    }

    /**
     * True once the activity's decor view is attached to its window, so views can be added over
     * it.
     */
    public static boolean isActivityWindowReady(final Activity activity) {
        // The window is checked for null first because the decor view is reached through it; the
        // token stays null until the decor view is attached.
        return activity.getWindow() != null
                && activity.getWindow().getDecorView().getWindowToken() != null;
    }

    /**
     * smallestScreenWidthDp is the shorter side whatever the orientation, so rotating the device
     * does not change the answer; 600 dp is the cut-off.
     */
    public static boolean isTablet(final Context context) {
        return (context.getResources()
                .getConfiguration().smallestScreenWidthDp >= 600);
    }

    /**
     * Pixel width of the default display in its current rotation, so a phone held in landscape
     * reports its long side.
     */
    public static int getScreenWidth(final Context context) {
        final Display display =
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    /**
     * The notice dialog is a framework DialogFragment, so it can be shown only where the activity
     * has a fragment manager.
     */
    public static boolean supportsFragments(final Activity activity) {
        return activity.getFragmentManager() != null;
    }

    /**
     * Dims the overlay, which keeps touches from the activity below, and centres a card on it.
     *
     * @return the card, to which the overlay's views are added
     */
    public static LinearLayout addDimmedCard(final LinearLayout overlay, final Context context) {
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(getColor(context, R.color.reward_overlay));
        overlay.setClickable(true);

        // 16 dp is both the card's inner padding and its outer margin. The card therefore sits 16
        // dp in from each overlay edge, and its content sits another 16 dp inside the card.
        final int padding = dpToPx(context.getResources(), 16);
        final LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackgroundResource(R.drawable.reward_panel);
        card.setPadding(padding, padding, padding, padding);
        final LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(padding, padding, padding, padding);
        overlay.addView(card, cardParams);
        return card;
    }

    /**
     * Adds a row to the card: its close button, then its main button, side by side.
     */
    public static void addCardButtons(final LinearLayout card, final Context context,
                                      final View.OnClickListener onClose, final int mainTextId,
                                      final View.OnClickListener onMain) {
        final int padding = dpToPx(context.getResources(), 16);
        final LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Only top padding is set, which separates the row from the card content above it.
        buttons.setPadding(0, padding, 0, 0);
        card.addView(buttons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final Button closeButton = createButton(context, R.string.reward_close,
                R.drawable.reward_button_secondary, R.color.reward_button_secondary_text);
        closeButton.setOnClickListener(onClose);
        // Width 0 with weight 1 on both buttons splits the row equally between them, whatever the
        // length of each label.
        buttons.addView(closeButton, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

        final Button mainButton = createButton(context, mainTextId, R.drawable.reward_button,
                R.color.reward_button_text);
        mainButton.setOnClickListener(onMain);
        final LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
        // The margin is taken out before the weights split the rest, so the buttons stay equal in
        // width with one 16 dp gap between them.
        mainParams.leftMargin = padding;
        buttons.addView(mainButton, mainParams);
    }

    /**
     * A button with a word on it, whose background drawable shows its pressed state.
     */
    public static Button createButton(final Context context, final int textId, final int backgroundId,
                                      final int textColorId) {
        final Button button = new Button(context);
        button.setText(textId);
        // Keeps the label's case as written instead of any upper-casing the theme applies to
        // buttons.
        button.setAllCaps(false);
        button.setBackgroundResource(backgroundId);
        button.setTextColor(getColor(context, textColorId));
        return button;
    }
}
