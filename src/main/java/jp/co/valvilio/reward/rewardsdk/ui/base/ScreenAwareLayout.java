/*
 * A LinearLayout base class that records the display size in pixels and a density factor into
 * protected fields, for subclasses to size their children against. Each constructor fills them
 * once. They are not refreshed afterwards, so after a rotation they still describe the screen as
 * it was when the view was built.
 */
package jp.co.valvilio.reward.rewardsdk.ui.base;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class ScreenAwareLayout extends LinearLayout {

    protected int screenWidth;
    protected int screenHeight;
    protected float density;

    private void initDisplayMetrics(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        final Point size = new Point();

        display.getSize(size);

        screenWidth = size.x;
        screenHeight = size.y;

        // densityDpi / 160 gives the scale against a 160 dpi baseline: 240 dpi gives 1.5 and 320
        // dpi gives 2.0.
        density = metrics.densityDpi / 160f;
    }

    protected boolean isSmallDensity() {
        // Factors up to 1.6 count as small: a 240 dpi screen (1.5) qualifies, a 320 dpi one (2.0)
        // does not.
        return density <= 1.6f;
    }

    public ScreenAwareLayout(Context context) {
        super(context);
        initDisplayMetrics(context);
    }

    public ScreenAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisplayMetrics(context);
    }

    public ScreenAwareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDisplayMetrics(context);
    }
}
