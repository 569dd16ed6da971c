/*
 * Checks ViewVisibility on views laid out in a Robolectric activity: a 200x100 ad view in a
 * FrameLayout, plus views added to cover it. Each test adds views, idles the main looper so layout
 * runs, and then asks whether the ad is on screen or what fraction of it shows. setUp and tearDown
 * bracket each test with a process-wide system property, so its effect ends with the test.
 */
package com.elvovia.ad.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityTest {
    private Activity activity;
    private FrameLayout root;
    private View ad;

    /**
     * Views are placed at the FrameLayout's top-left, so a 100x100 view overlaps the left half of
     * the 200x100 ad.
     */
    private View addView(int width, int height) {
        View v = new View(activity);
        root.addView(v, new FrameLayout.LayoutParams(width, height));
        return v;
    }

    @Before
    public void setUp() {
        // Robolectric reports a window as shown (getWindowVisibility() VISIBLE) only when asked to
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        ad = addView(200, 100);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    private void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void laterSiblingOverHalfOfTheViewLeavesHalf() {
        addView(100, 100);
        layout();
        assertTrue(ViewVisibility.isViewOnScreen(activity, ad));
        // The later sibling hides 10000 of the ad's 20000 pixels, giving 0.5.
        assertEquals(0.5, ViewVisibility.getVisibleFraction(ad, false, Collections.emptySet()), 1e-9);
    }

    @Test
    public void whatCountsAsCovering() {
        View cover = addView(100, 100);
        layout();
        // the current window's rect is used as it is; excluded views do not cover
        assertEquals(1.0, ViewVisibility.getVisibleFraction(ad, true, Collections.emptySet()), 1e-9);
        assertEquals(1.0, ViewVisibility.getVisibleFraction(ad, false, Collections.singleton(cover)), 1e-9);
        // an earlier sibling draws beneath unless it stands higher
        root.removeView(cover);
        // Index 0 puts the cover before the ad in drawing order.
        root.addView(cover, 0);
        layout();
        assertEquals(1.0, ViewVisibility.getVisibleFraction(ad, false, Collections.emptySet()), 1e-9);
        // Elevation 5 lifts the cover above the ad, so half is hidden again; no layout pass is run
        // for this change.
        cover.setElevation(5);
        assertEquals(0.5, ViewVisibility.getVisibleFraction(ad, false, Collections.emptySet()), 1e-9);
        // a transparent ancestor or a hidden view is not on screen
        root.setAlpha(0);
        assertFalse(ViewVisibility.isViewOnScreen(activity, ad));
        root.setAlpha(1);
        ad.setVisibility(View.INVISIBLE);
        assertFalse(ViewVisibility.isViewOnScreen(activity, ad));
    }
}
