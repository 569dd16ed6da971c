/*
 * A LinearLayout base class with building blocks for a titled panel: a white header row with a
 * centred title and a close button on the right, and a thin gray divider. The constructor builds
 * nothing. Subclasses call initViews for the white background and then add these pieces
 * themselves. createHeader also creates the closeButton field, so a subclass can attach a click
 * handler only after calling it. The close icon comes from an embedded string handed to
 * Base64Drawable.
 */
package jp.co.valvilio.reward.rewardsdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.ui.Base64Drawable;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.ui.base.ScreenAwareLayout;
import jp.co.valvilio.reward.rewardsdk.util.ColorUtil;

public class TitleBarView extends ScreenAwareLayout {

    protected ImageButton closeButton;


    public TitleBarView(final Context context) {
        super(context);
    }

    protected View createDivider(final Context context) {
        final View spaceItem = new View(context);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The height is 1 pixel, not 1 dp, so the line stays one device pixel thick at every
        // density.
        layoutParams.height = 1;
        spaceItem.setLayoutParams(layoutParams);
        spaceItem.setBackgroundColor(Color.GRAY);

        return spaceItem;
    }

    protected LinearLayout createHeader(final Context context) {

        final LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(Color.WHITE);
        headerLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        closeButton = new ImageButton(context);

        // 44 dp sets both the close button's square size and the width of the left spacer.
        final int closeButtonSize = UiUtils.dpToPx(context.getResources(), 44);


        // spacer on the left keeps the title centered against the close button
        final View emptyView = new View(context);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(closeButtonSize, closeButtonSize));
        headerLayout.addView(emptyView);

        final TextView headerTitle = new TextView(context);
        headerTitle.setTextColor(ColorUtil.getTitleColor());
        headerTitle.setText(ConfigProvider.getInstance().get("rewardloadingtitle"));
        headerTitle.setGravity(Gravity.CENTER);

        // The title gets the screen width less two button widths, one for the spacer and one for
        // the close button, so the three views fill the row. On a 1080-pixel screen at density
        // 3.0, 44 dp is 132 px and the title gets 1080 - 264 = 816 px. The width is read once, at
        // build time.
        final int screenWidth = UiUtils.getScreenWidth(context);
        headerTitle.setLayoutParams(new LinearLayoutCompat.LayoutParams(screenWidth - (closeButtonSize * 2), closeButtonSize));

        headerLayout.addView(headerTitle);
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(closeButtonSize, closeButtonSize));
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        closeButton.setImageDrawable(new Base64Drawable("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAABCklEQVRYR9WXMRLCIBBFXzovoJew1NbC1gNbamGrpafwApYOjplhkgB/mVViSrL8/wK7C+lo/HSN/ZkdwAVYAAfg4bw6S+AIPIFdrz1cgSuwAe7A3hEimJ+BNXADtimAFXD6BHpBxOYjzakc8ICImueVSCVhcaKQH5JGrgokgQSIPLdUhrJQBGKaUwIIuhZBS+ybWQFQIczmFoASRJW5FSAFEcb7JmPuHeoWxMk+/NrwLnQ4s3nNCvQgMUQYqzL/W4CmWzCV7T9Lwlypfb0MFQMlZnR0KGVoEbbESq3YLGg8O7JnQY35VJ/I9ohZXkiaXsk8zaXtmN21vPmPiXDZ9Q1RGpGv40CtOcALTZmKIQ7ivAkAAAAASUVORK5CYII=")
                .toDrawable(context));

        // A transparent background removes the default button frame so only the icon shows, while
        // the touch area stays the full 44 dp square.
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        headerLayout.addView(closeButton);

        return headerLayout;
    }

    /**
     * Sets only the background. Subclasses override this to add the header, divider and body, and
     * call super to keep the background white.
     */
    protected void initViews(final Context context) {
        this.setBackgroundColor(Color.WHITE);
    }

}
