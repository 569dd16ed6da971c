/*
 * Implements X509TrustManager with check methods that never throw, so any client or server
 * certificate chain passed to them is accepted.
 */
package jp.co.valvilio.reward.rewardsdk.api.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllTrustManager implements X509TrustManager {

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, String authType) {
    }
}
