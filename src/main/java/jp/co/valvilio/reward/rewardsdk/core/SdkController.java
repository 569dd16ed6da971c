package jp.co.valvilio.reward.rewardsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.action.AppInfo;
import jp.co.valvilio.reward.rewardsdk.action.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardBrowserActivity;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardSDKActivity;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.api.ui.RewardButtonManager;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.model.popup.RewardPopup;
import jp.co.valvilio.reward.rewardsdk.network.connectivity.NetworkReceiver;
import jp.co.valvilio.reward.rewardsdk.api.listener.TaskLifecycleListener;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.storage.FeatureFlags;
import jp.co.valvilio.reward.rewardsdk.storage.PrefsStore;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.storage.database.ActionQueue;
import jp.co.valvilio.reward.rewardsdk.storage.database.DatabaseHelper;
import jp.co.valvilio.reward.rewardsdk.storage.database.entity.PendingAction;
import jp.co.valvilio.reward.rewardsdk.ui.UiUtils;
import jp.co.valvilio.reward.rewardsdk.achievement.AchievementCallback;
import jp.co.valvilio.reward.rewardsdk.achievement.BannerStyle;
import jp.co.valvilio.reward.rewardsdk.achievement.ModalView;
import jp.co.valvilio.reward.rewardsdk.ui.tutorial.TutorialCallback;
import jp.co.valvilio.reward.rewardsdk.ui.tutorial.TutorialView;

/**
 * This class controls the activation and deactivation of the sdk components,
 * the open views and the network receiver.
 */
public class SdkController implements TaskLifecycleListener, TutorialCallback, AchievementCallback {

    // Only one controller exists across the application
    // irrespective of number of activities
    private static SdkController instance;
    Activity activity;
    private TutorialView inlineView;
    private ModalView modalView;
    private BannerStyle bannerView;
    private NetworkReceiver networkReceiver;

    /**
     * Private constructor for SdkController to ensure only one instance exists.
     */
    private SdkController() {

    }

    /**
     * Get the Singleton Instance of the Controller
     *
     * @return The current instance
     */
    public static synchronized SdkController getInstance() {
        if (instance == null) {
            instance = new SdkController();
        }
        return instance;
    }

    /**
     * This method checks whether the last Session time has expired
     *
     * @param context Context to be used
     * @return True if it has.
     */
    private boolean isSessionExpired(final Context context) {
        final String lastSessionRequest = PrefsStore.getLastSessionTime(context);
        // current date time
        final Calendar now = Calendar.getInstance();
        // if there is no date of last session request is found, it means it first opens.
        if (lastSessionRequest == null) {
            // A missing date means no session was ever recorded, so the caller starts one and
            // passes sessionExpired as true to the member request.
            return true;
        } else {
            try {
                final Calendar last = Calendar.getInstance();
                // A stored date that fails to parse counts as expired, so the next start rewrites
                // it instead of keeping the session open forever.
                last.setTime(DateUtils.parse(lastSessionRequest));
                // The session lasts 10 minutes after the last request
                last.add(Calendar.MINUTE, 10);
                // Strictly after: at exactly ten minutes past the last request the session is
                // still live; e.g. last 12:00 expires from 12:10 plus one millisecond.
                return now.compareTo(last) > 0;
            } catch (final ParseException ex) {
                Log.w("RakutenRewardSDK", "Last Session Request Format is wrong");
                return true;
            }
        }
    }

    /**
     * Start a background Task
     */
    private void startBackgroundTask() {
        final Thread advIdThread = new Thread(new AdvertisingIdFetcher(this));
        advIdThread.start();
    }

    /**
     * Send pending action that is saved during offline mode
     *
     * @param activity Activity to be used
     */
    final void flushPendingActions(final Activity activity) {
        // Skipping the loop when the count is zero avoids loading an empty list.
        if (ActionQueue.getCount(activity.getApplicationContext()) != 0L) {
            for (final PendingAction action : ActionQueue.getAll(activity.getApplicationContext())) {
                // Log the action if it qualifies; the entry is removed either way.
                if (ActionQueue.isLoggable(activity.getApplicationContext(), action)) {
                    // Logging goes through the public API, which may queue the action again if the
                    // SDK is still offline.
                    RakutenReward.getInstance().logAction(action.getName());
                }
                ActionQueue.delete(activity.getApplicationContext(), action.getId());
            }
        }
    }

    /**
     * This method closes the open modal and banner views
     */
    private void closeOverlays() {
        if (modalView != null) {
            modalView.close();
            modalView = null;
        }
        if (bannerView != null) {
            bannerView.close();
            bannerView = null;
        }
    }

    /**
     * This method sets the session cookie before a page is opened
     */
    private void logSessionOpen() {
        HostChecker.init(activity.getApplicationContext());
        HostChecker.setSessionCookie(ConfigProvider.getInstance().get("rewardhost"),
                DateUtils.formatCookieDate(new Date()), HostChecker.getCookieManager());
    }

    /**
     * This method synchronizes the members Portal by making a background call and updates
     * the status accordingly.
     *
     * @param sessionExpired Whether the last session has expired
     */
    private void fetchData(final boolean sessionExpired) {
        if (isSdkAvailable()) {
            RewardActionManager.getInstance()
                    .requestMemberInfo(sessionExpired,
                            new OnlineStatusListener(this),
                            new ErrorStatusListener(this));
        } else {
            updateStatus(Status.OFFLINE);
        }
    }

    /**
     * This method checks the sessionExpired flag and records the session start
     * time.
     *
     * @param context Context to be used
     * @return Is returns true if the session expired due to timeout
     */
    private boolean startSessionIfNeeded(Context context) {
        final boolean sessionExpired = isSessionExpired(context);
        if (sessionExpired) {
            // The session date is written only when a new session starts, so requests inside the
            // ten minutes do not extend it.
            PrefsStore.setLastSessionTime(
                    context,
                    DateUtils.format(new Date()));
        }
        return sessionExpired;
    }

    /**
     * This method shows the Tutorial view
     *
     */
    public void showToolbar() {
        // Only one overlay exists at a time; the tutorial is not added while a modal or banner is
        // shown.
        if ((activity != null) && !hasOpenView()) {
            inlineView = new TutorialView(activity, this);
            activity.addContentView(inlineView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * This method unregisters the Broadcast Network Receiver
     *
     * @param activity Activity associated with the invoke
     */
    public void unregisterNetworkReceiver(final Activity activity) {
        // The field is cleared after unregistering so a second call does not unregister the same
        // receiver twice, which Android rejects with an exception.
        if ((networkReceiver != null) && (activity != null)) {
            activity.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * This method registered the Broadcast Network Connectivity Receiver
     *
     * @param activity Activity associated with the invoke
     */
    public void registerNetworkReceiver(final Activity activity) {
        // Each call replaces the field with a new receiver; the earlier one stays registered
        // unless it was unregistered first.
        if (isSdkAvailable() && (activity != null) && !SdkSupport.isUnsupported()) {
            networkReceiver = new NetworkReceiver(this);
            final IntentFilter filter = new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION);
            activity.registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * This method shows the associated AchievementStyle based on the popup
     * style.
     *
     * @param reward The actual reward data received by the SDK
     */
    public void showPopup(final RewardPopup reward) {
        if ((activity != null) && FeatureFlags.isUiEnabled(activity.getApplicationContext())) {
            // A popup without a style, or with an unknown one, shows nothing.
            if (reward.getStyle() != null) {
                switch (reward.getStyle()) {
                    case MODAL:
                        showModal(reward.getData());
                        break;

                    case BANNER:
                        showBanner(reward.getData());
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * This method shows the notice dialog when SdkSupport reports the SDK as unsupported.
     */
    public void showNotice() {
        if (activity != null && SdkSupport.isUnsupported()) {
            UiUtils.showNoticeDialog(activity.getFragmentManager());
        }
    }

    /**
     * This method shows the modal Dialog style for reward pop-up
     *
     * @param data The reward data
     */
    private void showModal(final MissionAchievementData data) {
        if ((activity != null) && !hasOpenView()) {
            modalView = new ModalView(activity, data, this);
            activity.addContentView(modalView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * This method show the banner for reward pop-up message
     *
     * @param data The reward data
     */
    private void showBanner(final MissionAchievementData data) {
        if ((activity != null) && !hasOpenView()) {
            bannerView = new BannerStyle(activity, data, this);
            activity.addContentView(bannerView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onStart() {
        Log.d("RakutenRewardSDK", "Network Connect");
        // A reconnect triggers a member request only when not already online, and never with
        // sessionExpired, so reconnecting does not start a new session.
        if (RakutenReward.getInstance().getStatus() != Status.ONLINE) {
            if (HostChecker.checkHost(ConfigProvider.getInstance().get("rewardhost"))) {
                fetchData(false);
            }
        }
    }

    @Override
    public void onFinish() {
        Log.d("RakutenRewardSDK", "Network Disconnect");
        updateStatus(Status.OFFLINE);
    }

    /**
     * This method stores the activity and performs a background Portal sync
     * when the SDK is supported and the app code is valid.
     *
     * @param activity Activity to be used.
     */
    public void onActivityResumed(final Activity activity) {
        // A null activity keeps the previous one, whose application context is taken below.
        if (activity != null) {
            this.activity = activity;
        }
        // Neither an unsupported SDK nor an invalid app code ever reaches the member request.
        if (!SdkSupport.isUnsupported() && RakutenReward.getInstance().getStatus() != Status.APPCODEINVALID) {
            fetchData(startSessionIfNeeded(this.activity.getApplicationContext()));
        }
    }

    /**
     * This method saves the opt-in state of the user.
     *
     * @param optIn true if active
     */
    public void saveOptInState(final boolean optIn) {
        if (activity != null) {
            FeatureFlags.setFeatureEnabled(activity.getApplicationContext(), optIn);
        }
    }

    @Override
    public void hide() {
        closeOverlays();
    }

    /**
     * This method closes the tutorial and displays the Rakuten Portal.
     */
    @Override
    public void onSignIn() {
        // The tutorial is closed first so the portal opens without an inline view left on top of
        // the old activity.
        onClose();
        openPortal();
    }

    @Override
    public void onClose() {
        if (inlineView != null) {
            inlineView.close();
            inlineView = null;
        }
    }

    @Override
    public void claim(final MissionAchievementData data) {
        // Overlays are closed before the claim so the reward view is gone whatever the claim does
        // next.
        closeOverlays();
        data.claim();
    }

    /**
     * This method updates the status based on the SDK state
     *
     * @param to State to be used
     */
    public void updateStatus(final Status to) {
        RakutenReward.getInstance().setStatus(to);
        // The button manager is notified only when an app listener is set; without one only the
        // stored status changes.
        if (RakutenReward.getInstance().getListener() != null) {
            RakutenReward.getInstance().getListener().onSDKStateChanged(to);
            RewardButtonManager.getInstance().onSDKStateChanged(to);
        }

        if (to == Status.APPCODEINVALID) {
            Log.d("RakutenRewardSDK", "AppCode is invalid! Please check");
        }
    }

    /**
     * Set the opt in opt out of the sdk
     *
     * @param context Context to be used
     */
    private void setOptInOut(Context context) {
        RakutenReward.getInstance().syncUiEnabled(FeatureFlags.isUiEnabled(context));
        RakutenReward.getInstance().setOptedOut(!FeatureFlags.isFeatureEnabled(context));
    }

    /**
     * Setup the session when SDK first starts
     *
     * @param activity Activity to be used
     */
    public void startSession(final Activity activity) {
        this.activity = activity;
        final Context context = activity.getApplicationContext();

        // CookieSyncManager must exist before cookies are set on devices older than Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(activity.getApplicationContext());
        }

        final String appCode = AppInfo.getInstance(context).getAppCode();

        try {
            HostChecker.setAppCodeCookie(ConfigProvider.getInstance().get("rewardhost"), appCode,
                    DateUtils.formatCookieDate(new Date()),
                    HostChecker.getCookieManager());
        } catch (final UnsupportedEncodingException ex) {
            // We can safely ignore this error
            Log.w("RakutenRewardSDK", "Appcode style is wrong");
        } catch (final Exception ex) {
            // We can safely ignore this error
            Log.w("RakutenRewardSDK", "Cannot support cookie correctly");
        }

        // The status is set before the app code comparison and the fetch below, because the fetch
        // is skipped when the status is APPCODEINVALID.
        if (AppInfo.isAndroidApp(appCode)) {
            updateStatus(Status.OFFLINE);
        } else {
            updateStatus(Status.APPCODEINVALID);
        }
        // A different app code from the stored one drops the cookies and the offline queue so data
        // from the old code is not sent under the new one.
        if (appCode != null && !appCode.equals(PrefsStore.getAppCode(activity.getApplicationContext()))) {
            HostChecker.clearCookies(ConfigProvider.getInstance().get("rewardhost"),
                    HostChecker.getCookieManager());
            ActionQueue.clear(context);
        }

        // The app code is stored even when invalid, so the next start compares against it.
        PrefsStore.setAppCode(activity.getApplicationContext(), appCode);

        // The member request, receiver and background task follow the status update, which they
        // depend on.
        if ((RakutenReward.getInstance().getStatus() != Status.APPCODEINVALID) && !SdkSupport.isUnsupported()) {
            fetchData(startSessionIfNeeded(activity.getApplicationContext()));
        }

        registerNetworkReceiver(activity);
        startBackgroundTask();

    }

    /**
     * This method stores the activity, syncs the opt-in and ui state, sets the
     * app code cookie and starts the background task
     */
    public void initialize(final Activity activity) {
        if (activity != null) {
            final Context context = activity.getApplicationContext();
            this.activity = activity;
            setOptInOut(context);

            // CookieSyncManager is needed for API level < 21
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(activity.getApplicationContext());
            }

            final String appCode = AppInfo.getInstance(context).getAppCode();

            try {
                HostChecker.setAppCodeCookie(ConfigProvider.getInstance().get("rewardhost"), appCode,
                        DateUtils.formatCookieDate(new Date()),
                        HostChecker.getCookieManager());
            } catch (final UnsupportedEncodingException ex) {
                // We can safely ignore this error
                Log.w("RakutenRewardSDK", "Appcode style is wrong");
            } catch (final Exception ex) {
                // We can safely ignore this error
                Log.w("RakutenRewardSDK", "Cannot support cookie correctly");
            }

            if (AppInfo.isAndroidApp(appCode)) {
                updateStatus(Status.OFFLINE);
            } else {
                updateStatus(Status.APPCODEINVALID);
            }

            // The database is opened writable here only so the helper can create or upgrade it;
            // the handle is closed right after.
            final SQLiteDatabase db = new DatabaseHelper(
                    context).getWritableDatabase();

            final String previousApp = PrefsStore.getAppCode(
                    context);
            // A null app code skips the clearing but is still stored below.
            if (appCode != null && !appCode.equals(previousApp)) {
                HostChecker.clearCookies(ConfigProvider.getInstance().get("rewardhost"),
                        HostChecker.getCookieManager());
                ActionQueue.clear(context);
            }
            PrefsStore.setAppCode(context, appCode);

            db.close();

            // Overlays from an earlier activity are closed because they belong to a view hierarchy
            // no longer in use.
            closeOverlays();

            startBackgroundTask();
        }
    }

    /**
     * This method syncs the opt-in and ui state, opens the database and closes
     * the open overlays
     *
     * @param activity Activity to be used
     */
    public void syncSettings(final Activity activity) {
        if (activity != null) {
            final Context context = activity.getApplicationContext();
            setOptInOut(context);
            // Opening and closing at once makes the helper create or upgrade the schema.
            new DatabaseHelper(context).getWritableDatabase().close();
            closeOverlays();
        }
    }

    /**
     * This method checks the count of offline actions and append queue when SDK is activated.
     *
     * @param action to append on queue
     */
    public void queueOfflineAction(final String action) {
        // The queue is capped at the configured count; actions beyond it are dropped. A missing or
        // non-numeric config value throws NumberFormatException here.
        if (activity != null && !SdkSupport.isUnsupported()
                && ActionQueue.getCount(activity.getApplicationContext()) < Integer
                .parseInt(ConfigProvider.getInstance().get("rewardactionofflinecount"))) {
            ActionQueue.insert(activity.getApplicationContext(),
                    ActionQueue.create(activity.getApplicationContext(), action, new Date()));
        }
    }

    /**
     * Load the webpage of rewards portal
     */
    public void openPortal() {
        try {
            final String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardhome")).build();
            openWebView(url);
        } catch (final SdkException ex) {
            Log.w("RakutenRewardSDK", "Portal URL is wrong");
        }

    }

    /**
     * Load the webpage of Signin, closing the browser when the portal home is reached.
     */
    public void openSignIn() {
        try {
            final String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardsignin"))
                    .build();
            final String homeUrl = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardhome"))
                    .build();
            ArrayList<String> closeUrls = new ArrayList<String>();
            closeUrls.add(homeUrl);
            // Both the plain home URL and the one ending in "#/" close the browser, since either
            // may be loaded on return.
            closeUrls.add(homeUrl + "#/");
            openBrowser(url, closeUrls);
        } catch (final SdkException ex) {
            Log.w("RakutenRewardSDK", "Signin URL is wrong");
        }
    }

    /**
     * This method opens the UI browser
     *
     * @param url            URL to be opened
     * @param closeUrlStrings URLs that close the browser
     */
    public void openBrowser(final String url, ArrayList<String> closeUrlStrings) {
        if (activity != null) {
            // The session cookie is set before the browser starts so the first page load carries
            // it.
            logSessionOpen();
            final Intent intent = new Intent(activity,
                    RakutenRewardBrowserActivity.class);
            intent.putExtra("weburl", url);
            if (closeUrlStrings != null) {
                intent.putStringArrayListExtra("closeurls", closeUrlStrings);
            }
            activity.startActivity(intent);
        }
    }

    /**
     * This method opens the webview based browser
     *
     * @param url URL to be opened
     */
    public void openWebView(final String url) {
        if (activity != null) {
            logSessionOpen();
            final Intent intent = new Intent(activity,
                    RakutenRewardSDKActivity.class);
            intent.putExtra("weburl", url);
            activity.startActivity(intent);
        }
    }

    /**
     * This method checks whether Tutorial or Banner/Modal is open
     *
     * @return boolean
     */
    public boolean hasOpenView() {
        // True when any of the three overlays is shown; all show methods check this so only one
        // overlay is open at a time.
        return (modalView != null) || (bannerView != null) || (inlineView != null);
    }

    /**
     * This method returns whether fragment support is available
     *
     * @return bool
     */
    public boolean hasFragmentSupport() {
        if (activity != null) {
            return UiUtils.supportsFragments(activity);
        }
        return false;
    }

    /**
     * This method returns status of sync status
     *
     * @return bool
     */
    public boolean isSyncEnabled() {
        if (activity != null) {
            return PrefsStore.isFirstUser(activity.getApplicationContext());
        }
        return false;
    }

    /**
     * This method returns the availability status based on opt-in state
     *
     * @return bool
     */
    public boolean isSdkAvailable() {
        boolean isAvailable = false;
        // With no activity stored the SDK counts as unavailable, so fetchData reports OFFLINE.
        if (activity == null) {
            return isAvailable;
        }
        if (RakutenReward.getInstance().getStatus() != Status.APPCODEINVALID) {
            isAvailable = FeatureFlags.isFeatureEnabled(activity.getApplicationContext());
        }
        return isAvailable;
    }

    /**
     * Only the references are dropped; the views are not closed, so this suits a case where their
     * activity is already gone.
     */
    public void clearViews() {
        inlineView = null;
        modalView = null;
        bannerView = null;
    }
}
