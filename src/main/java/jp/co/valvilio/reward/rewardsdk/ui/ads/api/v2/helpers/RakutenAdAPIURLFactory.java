package jp.co.valvilio.reward.rewardsdk.ui.ads.api.v2.helpers;

import java.net.URLEncoder;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.error.SdkException;
import jp.co.valvilio.reward.rewardsdk.util.StringUtils;
import jp.co.valvilio.reward.rewardsdk.api.http.UrlBuilder;

/**
 * The factory class to build the URL for remote useage.
 */
public class RakutenAdAPIURLFactory {
    /**
     * Builds the ad info URL as host, port, then path segments in a fixed order: info path,
     * encoded app code, SDK version, platform. The size and sign-in flag are always sent; reading
     * the sign-in state calls getUser() on the shared reward instance.
     */
    public static String getAdInfoURL(
            final String appCode,
            final String size,
            final String locationId,
            final String adId,
            final String latitude,
            final String longitude) throws SdkException {

        // The url builder
        UrlBuilder builder = new UrlBuilder()
                .setHost(ConfigProvider.getInstance().get("rewardadapihost"))
                .setPort(ConfigProvider.getInstance().get("rewardadapiport"))
                .addPathSegment(ConfigProvider.getInstance().get("rewardsdkadsdkinfov2"))
                .addPathSegment(URLEncoder.encode(appCode))
                .addPathSegment(RakutenReward.getInstance().getVersion())
                .addPathSegment(ConfigProvider.getInstance().get("rewardadsdkplatform"))
                .addQueryParam("size", size)
                .addQueryParam("signin", String.valueOf(RakutenReward.getInstance().getUser().isSignin()));

        // Null optional arguments are left out of the query. An empty adId is also left out, but
        // an empty locationId, latitude or longitude is still sent as an empty value.
        if (locationId != null) builder.addQueryParam("locationId", locationId);
        if (adId != null && !adId.isEmpty()) builder.addQueryParam("adId", adId);
        if (latitude != null) builder.addQueryParam("latitude", latitude);
        if (longitude != null) builder.addQueryParam("longitude", longitude);

        // Build the url
        return builder.build();
    }

    //region Ad Request

    /**
     * @param host The host url of ad request api.
     * @param appCode The application code.
     * @param extraParams The extra parameters to append to the query.
     * @return The url for ad load request.
     */
    public static String getAdLoadUrl(final String host, final String appCode, final String adId, final String locationId, final boolean isSdkUser, String adMode,
                                      Map<String, String> extraParams) throws SdkException {

        // The url builder
        UrlBuilder builder = new UrlBuilder();

        // The host is passed in by the caller rather than read from ConfigProvider, and no port or
        // path is set here.
        builder.setHost(host);

        // Add the app code
        if (appCode != null) builder.addQueryParam("appcode",
                URLEncoder.encode(StringUtils.formatAppCode(appCode)));

        // Add the adid
        if (!StringUtils.isNullOrEmpty(adId)) builder.addQueryParam("adid",
                URLEncoder.encode(adId));

        // Add the locationId
        if (!StringUtils.isNullOrEmpty(locationId)) builder.addQueryParam("locationid",
                URLEncoder.encode(locationId));

        // Add sdk user indicator
        if (isSdkUser) {
            // The flag is added only when true, so a non-SDK user sends no parameter rather than
            // "false".
            builder.addQueryParam("rewardsdkuser",
                    URLEncoder.encode(String.valueOf(isSdkUser)));
        }

        // The ad mode is sent under the "searchword" key after formatting, not under a key named
        // for the mode.
        if (!StringUtils.isNullOrEmpty(adMode)) {
            builder.addQueryParam("searchword", URLEncoder.encode(StringUtils.formatSearchWord(adMode)));
        }

        // Add the extra parameters
        if (extraParams != null) {
            // Each extra value is encoded before it is added and keys are passed as given. A null
            // value in the map reaches URLEncoder.encode, which throws. Entries come in the map's
            // own iteration order.
            for (String key : extraParams.keySet()) {
                builder.addQueryParam(key, URLEncoder.encode(extraParams.get(key)));
            }
        }

        // Build the url
        return builder.build();
    }

    //endregion

    //region Ad Server Approach

    public static String getClickAPIURL(final String adServerResponse) throws SdkException {
        // The url builder
        UrlBuilder builder = new UrlBuilder()
                .setHost(ConfigProvider.getInstance().get("rewardadapihost"))
                .setPort(ConfigProvider.getInstance().get("rewardadapiport"))
                .addPathSegment(ConfigProvider.getInstance().get("rewardsdkadsdkclick"))
                .addPathSegment(URLEncoder.encode(adServerResponse))
                .addPathSegment(RakutenReward.getInstance().getVersion())
                .addPathSegment(ConfigProvider.getInstance().get("rewardadsdkplatform"));

        // Build the url
        return builder.build();
    }

    /**
     * Get the impression API url.
     *
     * @param adServerResponse The ad server response.
     * @return The url
     * @throws SdkException if the url cannot be built
     */
    public static String getImpressionAPIURL(final String adServerResponse) throws SdkException {
        // The url builder
        UrlBuilder builder = new UrlBuilder()
                .setHost(ConfigProvider.getInstance().get("rewardadapihost"))
                .setPort(ConfigProvider.getInstance().get("rewardadapiport"))
                .addPathSegment(ConfigProvider.getInstance().get("rewardsdkadsdkimpression"))
                .addPathSegment(URLEncoder.encode(adServerResponse))
                .addPathSegment(RakutenReward.getInstance().getVersion())
                .addPathSegment(ConfigProvider.getInstance().get("rewardadsdkplatform"));

        // Build the url
        return builder.build();
    }

//endregion
}
