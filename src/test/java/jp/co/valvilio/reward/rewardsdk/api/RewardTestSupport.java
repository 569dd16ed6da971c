package jp.co.valvilio.reward.rewardsdk.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.valvilio.reward.rewardsdk.action.AppInfo;
import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.storage.FeatureFlags;

/**
 * Shared set-up of the screen and facade tests: the SDK's singletons outlive a test, so each test
 * starts from here.
 */
public final class RewardTestSupport {

    private RewardTestSupport() {
    }

    /**
     * Gives the app a valid app code, opts in with the UI on, resets the facade and the overlays
     * and initializes the controller on a new activity.
     */
    public static Activity startSdk() {
        final Application app = RuntimeEnvironment.getApplication();
        final Bundle meta = new Bundle();
        // The SDK reads the app code from this meta-data key, Base64 encoded without line breaks.
        meta.putString("jp.co.valvilio.rewardsdk.appcode",
                Base64.encodeToString("android-test".getBytes(), Base64.NO_WRAP));
        app.getApplicationInfo().metaData = meta;
        // The bundle goes to both the application's info and the package manager's copy, so
        // whichever one the SDK reads holds the code.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        // AppInfo keeps the app code, so it is read again from the new meta-data.
        AppInfo.getInstance(app).refreshAppCode(app);
        FeatureFlags.setFeatureEnabled(app, true);
        FeatureFlags.setUiEnabled(app, true);
        // The facade lives across tests, so the earlier test's listener and user are dropped.
        RakutenReward.getInstance().setListener(null);
        RakutenReward.getInstance().setUser(new RakutenRewardUser());
        // Overlays left from an earlier activity are cleared before initializing on the new one.
        SdkController.getInstance().clearViews();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkController.getInstance().initialize(activity);
        return activity;
    }

    /**
     * The reward server's URL for a path, as the SDK builds it.
     */
    public static String rewardUrl(final String pathKey) {
        return ConfigProvider.getInstance().get("rewardhost") + ":"
                + ConfigProvider.getInstance().get("rewardapiport") + "/"
                + ConfigProvider.getInstance().get(pathKey);
    }

    /**
     * Drops the cookies and sets the member cookie that the reward server hands a known member,
     * so pages open without loading member information first.
     */
    public static void knownMember() {
        // Cookies left by earlier tests would change what the server sees, so all of them go
        // first.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(ConfigProvider.getInstance().get("rewardhost"),
                "rewardmember=m1; path=/");
    }

    /**
     * @return the first view of the type under root (depth first), or null
     */
    public static <T extends View> T find(final View root, final Class<T> type) {
        // The root itself counts, so a root of the type is returned.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * @return the first text view (or button) under root showing the text, or null
     */
    public static TextView findText(final View root, final String text) {
        // contentEquals compares against any CharSequence, so styled text matches too.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Asks member information and waits for its answer, which leaves the reward server's member
     * cookie on the host.
     */
    public static void sync() throws Exception {
        // An array, so the callback lambda can set the flag.
        final boolean[] done = {false};
        RewardActionManager.getInstance().requestMemberInfo(false, () -> done[0] = true, null);
        await(() -> done[0]);
    }

    /**
     * Loads the reward server's page as the SDK's web view would, with the host's cookies.
     *
     * @return where the page redirects
     */
    public static String loadPage(final String pathKey) throws IOException {
        final HttpURLConnection page = (HttpURLConnection) new URL(rewardUrl(pathKey)).openConnection();
        // Redirects are not followed, so the Location of the first answer is returned rather than
        // the page it leads to.
        page.setInstanceFollowRedirects(false);
        // The Cookie header is built from the host's cookies the way the SDK sends them.
        page.setRequestProperty("Cookie", HostChecker.buildCookie(ConfigProvider.getInstance().get("rewardhost")));
        // This sends the request; headers can be read only after it.
        page.getResponseCode();
        // Null when the page does not redirect.
        return page.getHeaderField("Location");
    }

    /**
     * Runs the main looper until done holds (requests answer on a background thread and report on
     * the main looper), failing after ten seconds.
     */
    public static void await(final Callable<Boolean> done) throws Exception {
        // Ten seconds from now.
        final long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            // done is checked first, so a condition that already holds returns without running the
            // looper.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause lets background requests progress between runs of the looper.
            Thread.sleep(5);
        }
    }

    public static View content(final Activity activity) {
        // The decor view is the window's root, so views added over the content are found too.
        return activity.getWindow().getDecorView();
    }
}
