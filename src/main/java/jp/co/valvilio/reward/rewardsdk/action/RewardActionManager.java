/*
 * Sends the SDK's reward API requests (actions, UI presentation logs, member info, mission lists
 * and client error logs) and routes their results back to the user state and UI. Each request gets
 * a random UUID id and stays in pendingRequests until this singleton, which is passed as both
 * request and response callback, receives onRequestSucceeded or onRequestFailed for that id.
 * Results are handled by type: user data updates RakutenReward and its listeners, member-info
 * responses may trigger popups and UI logs, and failed actions are retried through performAction
 * and then queued offline. When the reward host is not allowed yet, actions and portal opens first
 * request member info and continue from a success listener.
 */
package jp.co.valvilio.reward.rewardsdk.action;

import android.util.Log;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.config.RewardConfiguration;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.ui.RewardButtonManager;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.core.SdkController;
import jp.co.valvilio.reward.rewardsdk.error.ApiError;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.model.response.AchievementResult;
import jp.co.valvilio.reward.rewardsdk.model.response.AchievementsResponse;
import jp.co.valvilio.reward.rewardsdk.model.response.MemberInfoResponse;
import jp.co.valvilio.reward.rewardsdk.api.callback.ErrorCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ReadyListener;
import jp.co.valvilio.reward.rewardsdk.api.callback.RequestCallback;
import jp.co.valvilio.reward.rewardsdk.api.callback.ResponseCallback;
import jp.co.valvilio.reward.rewardsdk.network.cookie.HostChecker;
import jp.co.valvilio.reward.rewardsdk.network.request.ActionRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.ApiRequest;
import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.network.request.MemberInfoRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.MissionListRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.PresentUiRequest;
import jp.co.valvilio.reward.rewardsdk.network.request.log.ClientErrorRequest;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardActionManager implements RequestCallback, ResponseCallback {

    private final static String LOG_TAG = "RakutenRewardAction";

    /**
     * Set when a member-info GET is sent and cleared when a result for a MemberInfoRequest
     * arrives; while it is set, requestMemberInfo sends nothing new.
     */
    private boolean memberInfoLoading = false;
    /**
     * Keyed by request id. Each result handler removes its entry, so a result for an unknown or
     * already handled id does nothing.
     */
    private Map<String, ApiRequest> pendingRequests = new ConcurrentHashMap<String, ApiRequest>();

    private static RewardActionManager instance;

    public static synchronized RewardActionManager getInstance() {
        if (instance == null) {
            instance = new RewardActionManager();
        }
        return instance;
    }

    /**
     * The request is registered before execute so that its id can be found whichever callback
     * comes back.
     */
    private void sendGetRequest(final String url, final ReadyListener successCallback, final ErrorCallback errorCallback) {
        final MemberInfoRequest req = new MemberInfoRequest(UUID.randomUUID().toString(), this, this, successCallback, errorCallback);
        pendingRequests.put(req.getId(), req);
        req.execute(url, HttpMethod.GET, HeaderFactory.getRewardHeaders());
    }

    /**
     * The app listener is optional, but RewardButtonManager is told in every case.
     */
    private void notifyUnclaimedAchievement(MissionAchievementData achievement) {
        if (RakutenReward.getInstance().getListener() != null) {
            RakutenReward.getInstance().getListener().onUnclaimedAchievement(achievement);
        }
        RewardButtonManager.getInstance().onUnclaimedAchievement(achievement);
    }

    private void notifyUserUpdated(RakutenRewardUser user) {
        if (RakutenReward.getInstance().getListener() != null) {
            RakutenReward.getInstance().getListener().onUserUpdated(user);
        }
        RewardButtonManager.getInstance().onUserUpdated(user);
    }

    /**
     * Package-private so that RetryActionCallback can call it after member info has loaded. It has
     * no error callback of its own; failures reach onRequestFailed, which reads the try count and
     * action code set here to decide whether to retry, so both must be set before execute.
     */
    final void postAction(final String actionCode, int tryCount) {
        try {
            final String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardaction")).build();
            ActionRequest req = new ActionRequest(UUID.randomUUID().toString(), this, this, null);
            req.setTryCount(tryCount);
            req.setActionCode(actionCode);
            pendingRequests.put(req.getId(), req);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("actionCode", actionCode);
            req.execute(url, HttpMethod.POST, HeaderFactory.getRewardHeaders(), jsonObj.toString());
        } catch (SdkException e) {
            Log.w(LOG_TAG, "Action URL is invalid");
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Claim post data is invalid");
        }
    }

    /**
     * The user is stored before listeners are notified, so a listener that reads
     * RakutenReward.getUser sees the new value.
     */
    private void updateUser(RakutenRewardUser user) {
        RakutenReward.getInstance().setUser(user);
        notifyUserUpdated(user);
    }

    public void presentUi(final String uiCode) {
        try {
            final String url = new UrlBuilder()
                    .setHost(ConfigProvider.getInstance().get("rewardhost"))
                    .setPort(ConfigProvider.getInstance().get("rewardapiport"))
                    .addPathSegment(ConfigProvider.getInstance().get("rewardpresentui")).build();
            PresentUiRequest req = new PresentUiRequest(UUID.randomUUID().toString(), this, this);
            pendingRequests.put(req.getId(), req);
            JSONObject jsonObj = new JSONObject();
            // The JSON key name comes from config rather than being written out as in postAction.
            jsonObj.put(ConfigProvider.getInstance().get("rewardactioncode"), uiCode);
            req.execute(url, HttpMethod.POST, HeaderFactory.getRewardHeaders(), jsonObj.toString());
        } catch (SdkException e) {
            Log.w(LOG_TAG, "Present UI log URL is invalid");
        } catch (JSONException e) {
            Log.w(LOG_TAG, "Present UI post data is invalid");
        }
    }

    /**
     * tryCount counts sends already made for this action, starting at 0 for a first call. If the
     * SDK is unavailable the action is logged and dropped. If a member-info request is already in
     * flight, requestMemberInfo does not run the retry callback, so this call posts nothing.
     */
    public void performAction(final String actionCode, int tryCount) {
        if (SdkController.getInstance().isSdkAvailable()) {
            final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
            if (HostChecker.isHostAllowed(rewardHost)) {
                postAction(actionCode, tryCount);
            } else {
                requestMemberInfo(false, new RetryActionCallback(this, actionCode, tryCount),
                        new PostActionFailureLogger(this));
            }
        } else {
            Log.w(LOG_TAG, "SDK key is invalid or disable reward feature");
        }
    }

    /**
     * The first branch applies only when sync is on, the user is signed out, fragments are
     * supported and keepState is false: it stores opt-in as false and shows the toolbar instead of
     * claiming. Otherwise a signed-in user gets a WebView at host:port/<claim
     * path>/<missionCode>/<formatted expiration>, and a signed-out user is sent through
     * openPortal.
     */
    public void claim(final String missionCode, final Date expiration, boolean keepState) {
        if (SdkController.getInstance().isSyncEnabled() //
                && !RakutenReward.getInstance().getUser().isSignin() //
                && SdkController.getInstance().hasFragmentSupport() //
                && !keepState) {
            SdkController.getInstance().saveOptInState(false);
            SdkController.getInstance().showToolbar();
        } else {
            try {
                if (RakutenReward.getInstance().getUser().isSignin()) {
                    final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
                    final String rewardApiPort = ConfigProvider.getInstance().get("rewardapiport");
                    final String rewardClaim = ConfigProvider.getInstance().get("rewardclaim");
                    final UrlBuilder urlBuilder = new UrlBuilder();
                    final String url = urlBuilder.setHost(rewardHost).setPort(rewardApiPort).addPathSegment(rewardClaim)
                            .addPathSegment(missionCode).addPathSegment(DateFormatter.format(expiration)).build();
                    SdkController.getInstance().openWebView(url);
                } else {
                    openPortal();
                }
            } catch (SdkException e) {
                Log.w(LOG_TAG, "Claim URL is invalid");
            }
        }
    }

    /**
     * The entry is removed first, so a second failure report for the same id is ignored.
     */
    @Override
    public void onRequestFailed(String requestId, ApiError error) {
        ApiRequest request = pendingRequests.get(requestId);
        if (request != null) {
            pendingRequests.remove(requestId);
            if (request instanceof MemberInfoRequest) {
                memberInfoLoading = false;
            } else if (request instanceof ActionRequest) {
                ActionRequest req = (ActionRequest) request;
                int tryCount = req.getTryCount();
                // Retries while the next try stays within the configured count. For example, with a
                // limit of 3 and a first try of 0, tries 0, 1 and 2 are sent before the action is
                // logged as failed. A non-numeric config value throws NumberFormatException here.
                if (tryCount + 1 < Integer.parseInt(ConfigProvider.getInstance().get("rewardactiontrytimes"))) {
                    final String actionCode = req.getActionCode();
                    tryCount++;
                    // The retry goes back through performAction, so the SDK availability and host
                    // checks run again before each new send.
                    performAction(actionCode, tryCount);
                } else {
                    Log.d(LOG_TAG, "Action Failed: " + tryCount + " times");
                    // After the last allowed try, the action code is handed to SdkController to
                    // queue offline.
                    SdkController.getInstance().queueOfflineAction(req.getActionCode());
                }
            } else if (request instanceof MemberInfoRequest) {
                Log.d(LOG_TAG, "MemberInfo Request Failed");
            } else if (request instanceof ClientErrorRequest) {
                // クライアントエラーログの失敗は無視する
            }
        }
    }

    /**
     * The loading flag is cleared before parsing, so a new member-info request can be sent while
     * this result is still being handled.
     */
    @Override
    public void onRequestSucceeded(String requestId, JSONObject response) {
        ApiRequest req = pendingRequests.get(requestId);
        if (req != null) {
            if (req instanceof MemberInfoRequest) {
                memberInfoLoading = false;
            }
            // parseResponse decides the result type, and the branches below act on that type
            // rather than on the request class.
            Object result = req.parseResponse(response);
            pendingRequests.remove(requestId);
            if (result instanceof RakutenRewardUser) {
                RakutenRewardUser user = (RakutenRewardUser) result;
                updateUser(user);
            } else if (result instanceof MemberInfoResponse) {
                // The user stored before this response; it is used to carry over the achievements
                // list and to detect a change.
                RakutenRewardUser currentUser = RakutenReward.getInstance().getUser();
                RakutenRewardUser newUser = null;
                MemberInfoResponse res = (MemberInfoResponse) result;
                if (res.getUserInfo() != null) {
                    newUser = res.getUserInfo().toUser();
                }
                // Popups and UI logs are only considered when the response says a UI is to be
                // presented and carries an achievement result.
                if (res.hasPresentUi()) {
                    if (res.getAchievementResult() != null) {
                        AchievementResult achievement = res.getAchievementResult();
                        // Unclaimed-achievement listeners are told even when no popup is shown.
                        notifyUnclaimedAchievement(achievement.getMissionAchievement());
                        if (achievement.isShowPopup()) {
                            SdkController.getInstance().showPopup(achievement);
                            if (RakutenReward.getInstance().isUiEnabled()) {
                                // The UI presentation is logged to the server only when UI is
                                // enabled, and only after the popup call.
                                presentUi(achievement.getActionCode());
                            }
                        }
                    }
                }
                if (null != newUser) {
                    // The current achievements list is copied onto the new user, so it survives
                    // the replacement and the comparison below uses the same list on both sides.
                    newUser.setAchievementsList(currentUser.getAchievementsList());
                    if (!currentUser.equals(newUser)) {
                        // Listeners are only notified when the member data actually differs, so
                        // repeated identical responses cause no updates.
                        updateUser(newUser);
                    }
                }
            } else if (result instanceof AchievementsResponse) {
                RakutenRewardUser user = RakutenReward.getInstance().getUser();
                AchievementsResponse achievements = (AchievementsResponse) result;
                // The current user object is changed in place, and listeners are always notified,
                // even if the list is unchanged.
                user.setAchievementsList(achievements.getAchievements());
                updateUser(user);
            }
        }
    }

    /**
     * The given listener goes to MissionListRequest, and the parsed AchievementsResponse updates
     * the user in onRequestSucceeded.
     */
    public void fetchMissions(final ReadyListener readyListener) {
        try {
            final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
            final String rewardApiPort = ConfigProvider.getInstance().get("rewardapiport");
            final String rewardMissions = ConfigProvider.getInstance().get("rewardmissions");
            final UrlBuilder urlBuilder = new UrlBuilder();
            final String url = urlBuilder.setHost(rewardHost).setPort(rewardApiPort).addPathSegment(rewardMissions).build();
            final MissionListRequest req = new MissionListRequest(UUID.randomUUID().toString(), this, this,
                    readyListener);
            pendingRequests.put(req.getId(), req);
            req.execute(url, HttpMethod.GET, HeaderFactory.getRewardHeaders());
        } catch (SdkException e) {
            Log.w(LOG_TAG, "Mission List URL is invalid");
        }
    }

    /**
     * Does nothing unless client error logging is enabled in RewardConfiguration. postData must
     * not be null, since its toString result is the request body.
     */
    public void sendClientErrorLog(JSONObject postData) {
        if (RewardConfiguration.getInstance().isClienterror()) {
            final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
            final String rewardApiPort = ConfigProvider.getInstance().get("rewardapiport");
            final String rewardClientError = ConfigProvider.getInstance().get("rewardclienterror");
            try {
                final String url = new UrlBuilder().setHost(rewardHost).setPort(rewardApiPort)
                        .addPathSegment(rewardClientError).build();
                ClientErrorRequest req = new ClientErrorRequest(UUID.randomUUID().toString(), this, this);
                pendingRequests.put(req.getId(), req);
                req.execute(url, HttpMethod.POST, HeaderFactory.getRewardHeaders(), postData.toString());
            } catch (SdkException e) {
                Log.w(LOG_TAG, "Client Error Log URL is invalid");
            }
        }
    }

    /**
     * With init true, init=true is added as a query parameter. Only one member-info request runs
     * at a time: while one is loading, only SigninAction and SignoutAction callbacks are run at
     * once, and any other success callback and every error callback get no call.
     */
    public void requestMemberInfo(boolean init, final ReadyListener successCallback,
                                  final ErrorCallback errorCallback) {
        try {
            final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
            final String rewardApiPort = ConfigProvider.getInstance().get("rewardapiport");
            final String rewardMemberInfo = ConfigProvider.getInstance().get("rewardmemberinfo");
            final UrlBuilder urlBuilder = new UrlBuilder();
            final UrlBuilder url = urlBuilder.setHost(rewardHost).setPort(rewardApiPort).addPathSegment(rewardMemberInfo);
            if (init) {
                url.addQueryParam("init", "true");
            }
            if (!memberInfoLoading) {
                memberInfoLoading = true;
                sendGetRequest(url.build(), successCallback, errorCallback);
            } else {
                if (successCallback != null) {
                    if (successCallback instanceof SignoutAction.SignoutCallback
                            || successCallback instanceof SigninAction.SigninCallback) {
                        successCallback.rpgclientcallback();
                    }
                }
            }
        } catch (SdkException e) {
            Log.w(LOG_TAG, "MemberInfo URL is invalid");
        }
    }

    /**
     * When the host is already allowed the portal opens at once; otherwise it opens from
     * PortalOpenCallback after member info loads.
     */
    public void openPortal() {
        final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
        if (HostChecker.isHostAllowed(rewardHost)) {
            SdkController.getInstance().openPortal();
        } else {
            requestMemberInfo(false, new PortalOpenCallback(this), new PortalOpenFailureLogger(this));
        }
    }

    /**
     * Unlike openPortal, an allowed host opens the sign-in screen, and otherwise member info is
     * only refreshed with no screen opened.
     */
    public void openPortalRefresh() {
        final String rewardHost = ConfigProvider.getInstance().get("rewardhost");
        if (HostChecker.isHostAllowed(rewardHost)) {
            SdkController.getInstance().openSignIn();
        } else {
            requestMemberInfo(false, new NoOpPortalCallback(this), new PortalRefreshFailureLogger(this));
        }
    }
}
