package jp.co.valvilio.reward.rewardsdk.api.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;
import jp.co.valvilio.reward.rewardsdk.core.config.Environment;

/**
 * HttpConnections
 *
 * Description: SDK APIs access Utility class
 */
public class HttpConnections {

    /***** CONSTS *****/

    // Class tag
    private static String TAG = "HttpClientHelper";

    /***** PUBLIC METHODS *****/

    /**
     * Opens a connection to the given URL
     *
     * @param url the URL to connect to
     * @return the connection, or null when the URL is null
     * @throws IOException when the connection cannot be opened
     */
    public static HttpURLConnection open(URL url) throws IOException {
        // Returns null for a null URL; callers check for null before using the connection.
        HttpURLConnection connection;
        if (url == null) {
            return null;
        }

        // Plain connection for the local environment or http URLs
        if (ConfigProvider.getInstance().getEnvironment() == Environment.LOCAL
                || url.getProtocol().equals("http")) {
            // Taken for every URL in the LOCAL environment, and for any URL whose protocol is
            // exactly "http".
            connection = (HttpURLConnection) url.openConnection();
        } else {
            // Any protocol other than "http" outside LOCAL is cast to HttpsURLConnection, so a
            // different scheme here throws ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();
            // Only STG gets its own verifier and socket factory; other environments keep the
            // connection defaults.
            if (ConfigProvider.getInstance().getEnvironment() == Environment.STG) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                // Use the platform's default host name verifier
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                // Install the host verifier
                httpsConnection.setHostnameVerifier(hostnameVerifier);
                // Use the platform's default trust managers to validate certificate chains
                SSLContext sslContext;
                try {
                    sslContext = SSLContext.getInstance("SSL");
                    // Null key and trust managers make init use the platform defaults.
                    sslContext.init(null, null, new SecureRandom());
                    httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                } catch (NoSuchAlgorithmException | KeyManagementException e) {
                    // On failure the connection is still returned, keeping its existing socket
                    // factory.
                    Log.w(TAG, "Failed to create SSL Context");
                }
            }
        }
        return connection;
    }
}
