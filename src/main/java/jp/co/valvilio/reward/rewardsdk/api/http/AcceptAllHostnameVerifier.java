package jp.co.valvilio.reward.rewardsdk.api.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * HostnameVerifier whose verify method returns true for every host name and session.
 */
final class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Simply accepts any host name.
     * @param hostname the host name to verify
     * @param sslSession the SSL session of the connection
     * @return true
     */
    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
}
