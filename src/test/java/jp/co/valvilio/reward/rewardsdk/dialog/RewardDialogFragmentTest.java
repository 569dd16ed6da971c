/*
 * Checks that SdkController.showNotice shows the unsupported-version dialog only when the platform
 * version is below what the SDK supports. The dialog takes its title and message from
 * ConfigProvider, and its positive button removes it. The version is faked by writing
 * Build.VERSION.SDK_INT through reflection and put back in a finally block.
 */
package jp.co.valvilio.reward.rewardsdk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.valvilio.reward.rewardsdk.api.RewardTestSupport;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

@RunWith(RobolectricTestRunner.class)
public class RewardDialogFragmentTest {

    @Test
    public void showNoticeOnUnsupportedSdkShowsConfiguredNoticeUntilButton() {
        final Activity activity = RewardTestSupport.startSdk();
        final int sdk = Build.VERSION.SDK_INT;

        // Supported: no notice.
        SdkController.getInstance().showNotice();
        // The fragment transaction runs on the main looper, so it is drained before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("AndroidSupportDialog"));

        // HONEYCOMB_MR2 is API level 13, which the SDK treats as unsupported.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB_MR2);
        try {
            SdkController.getInstance().showNotice();
        } finally {
            // The real value is restored at once, even if showNotice throws, so later code and
            // tests see the true platform version.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(Looper.getMainLooper()).idle();

        final RewardDialogFragment notice = (RewardDialogFragment)
                activity.getFragmentManager().findFragmentByTag("AndroidSupportDialog");
        // The fragment's dialog is an AlertDialog, whose title and message the shadow exposes.
        final AlertDialog dialog = (AlertDialog) notice.getDialog();
        assertEquals(ConfigProvider.getInstance().get("rewardloadingtitle"),
                shadowOf(dialog).getTitle().toString());
        assertEquals(ConfigProvider.getInstance().get("rewardsdksupportlegacy"),
                shadowOf(dialog).getMessage().toString());

        // Clicking the positive button and draining the looper removes the fragment under its tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("AndroidSupportDialog"));
    }
}
