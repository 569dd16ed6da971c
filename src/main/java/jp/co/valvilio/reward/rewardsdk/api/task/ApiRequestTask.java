package jp.co.valvilio.reward.rewardsdk.api.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.api.enums.HttpMethod;
import jp.co.valvilio.reward.rewardsdk.api.model.ApiResponse;
import jp.co.valvilio.reward.rewardsdk.api.http.HttpConnections;
import jp.co.valvilio.reward.rewardsdk.api.callback.ApiCallback;

/**
 * Class: ApiRequestTask
 *
 * Description: Handles HTTP requests asynchronously against
 * the API for this SDK.
 */
public class ApiRequestTask extends AsyncTask<String, String, String> {

    /*** MEMBERS ***/

    // HTTP method
    private HttpMethod method;
    // Request body
    private String body;
    // List of session cookies
    private List<String> cookies;
    // HTTP headers to be sent alongside the request
    private Map<String, String> headers = new HashMap<>();
    // API callback
    private ApiCallback callback;
    // URL
    private URL url;
    // Response code, which tells an empty 200 body from a 400
    private int responseCode;

    /*** CONSTRUCTORS ***/

    /**
     * Constructor: ApiRequestTask
     *
     * Description: creates a new instance of this ApiRequestTask
     *
     * @param url api url
     * @param method HTTP method
     * @param headers HTTP headers
     * @param body Request body
     * @param callback API callback to be called on response receipt
     */
    public ApiRequestTask(URL url, HttpMethod method, Map<String, String> headers,
            String body, ApiCallback callback) {
        // Chains through the other constructors, so body is set after the URL, method, headers and
        // callback.
        this(url, method, headers, callback);
        this.body = body;
    }

    /**
     * Constructor: ApiRequestTask
     *
     * Description: creates a new instance of this ApiRequestTask
     *
     * @param url api url
     * @param method HTTP method
     * @param headers HTTP headers
     * @param callback API callback to be called on response receipt
     */
    public ApiRequestTask(URL url, HttpMethod method,
            Map<String, String> headers, ApiCallback callback) {
        // The headers map must not be null, because doInBackground iterates it without a check;
        // the three-argument constructor leaves it empty.
        this(url, method, callback);
        this.headers = headers;
    }

    /**
     * Constructor: ApiRequestTask
     *
     * Description: creates a new instance of this ApiRequestTask
     *
     * @param url api url
     * @param method HTTP method
     * @param callback response callback
     */
    public ApiRequestTask(URL url, HttpMethod method, ApiCallback callback) {
        this.callback = callback;
        this.method = method;
        this.url = url;
    }

    /*** PRIVATE METHODS ***/

    /**
     * Method: drainStream - pull bytes from the stream until it is exhausted
     * @param inputStream - the input stream to drain
     * @throws IOException on read error
     */
    private void drainStream(InputStream inputStream) throws IOException {
        // Reads until read returns 0 or -1 and throws the bytes away, so the error body is fully
        // consumed before the stream is closed.
        byte[] buffer = new byte[8096];
        while(inputStream.read(buffer) > 0);
    }

    @Override
    protected String doInBackground(String... strings) {
        // HTTP connection to api
        HttpURLConnection connection = null;
        // Body stream - used to post
        OutputStream bodyStream = null;
        // Input stream - used to receive data
        InputStream inputStream = null;
        // Temporary byte array output stream, used for streaming data
        ByteArrayOutputStream baos = null;
        // Cookie manager store
        CookieHandler cookieStore = null;
        // Sets a process-wide default CookieHandler for the request, restored in finally.
        try {
            // Save the cookie store state
            cookieStore = CookieManager.getDefault();
            // Override the default cookie store with one accepting all cookies
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // Changes the default for the whole process, so other connections opened at the same
            // time also use this manager.
            CookieManager.setDefault(cookieManager);
            // Establish a connection to the URL given
            connection = HttpConnections.open(url);
            // If the connection is not null
            if (connection != null) {
                // Set the HTTP method
                connection.setRequestMethod(method.getMethodName());
                // Set the read timeout
                connection.setReadTimeout(8000);
                // Set the connection timeout
                connection.setConnectTimeout(8000);
                // Ensure that connections close
                connection.setRequestProperty("Connection", "close");
                // Iterate over headers and add them to the request
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    // Set after "Connection: close", so a header with that name in the map
                    // replaces it.
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Determine if we should connect or post
                if (method == HttpMethod.POST) {
                    // Set up for output
                    connection.setDoOutput(true);
                    // If the body is not null
                    if (body != null) {
                        // Get the output stream
                        bodyStream = connection.getOutputStream();
                        // Write to the body stream
                        bodyStream.write(body.getBytes());
                        // Flush the data to the stream
                        bodyStream.flush();
                    }
                } else {
                    // Open the connection
                    connection.connect();
                }
                // For POST, this call sends the request; connect is never called explicitly on
                // that path.
                responseCode = connection.getResponseCode();
                Log.d("LoyaltyKit", "API response code: " + responseCode);
                // If the response code is OK (200)
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Retrieve the input stream from the connection
                    inputStream = connection.getInputStream();
                    // Define a buffer for writing to
                    byte[] buffer = new byte[8096];
                    // The whole body is held in memory before it is turned into a String with the
                    // platform default charset.
                    baos = new ByteArrayOutputStream();
                    // Read bytes from the stream
                    int bytesRead;
                    // The loop stops on a read of 0 or -1.
                    while ((bytesRead = inputStream.read(buffer)) > 0) {
                        // Write for each byte read
                        baos.write(buffer, 0, bytesRead);
                    }
                    // Keep the session cookies of the response (the JVM's header map, unlike
                    // Android's, matches field names with their case)
                    for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                        if ("set-cookie".equalsIgnoreCase(field.getKey())) {
                            cookies = field.getValue();
                        }
                    }
                    // Convert the output stream to a string and return it
                    return new String(baos.toByteArray());
                } else if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Retrieve error body stream from connection
                    inputStream = connection.getErrorStream();
                    // Clear the error stream, if any
                    if (inputStream != null) {
                        // A 400 response returns "", which onPostExecute reports as onError(400).
                        drainStream(inputStream);
                    }
                    // Return an empty string signifying a bad request
                    return "";
                } else {
                    // Retrieve error body stream from connection
                    inputStream = connection.getErrorStream();
                    // Clear the error stream, if any
                    if (inputStream != null) {
                        // Any code other than 200 or 400 returns null, which is reported the same
                        // way as a connection failure.
                        drainStream(inputStream);
                    }
                    // Return null for an error
                    return null;
                }
            } else {
                // Reached only when the URL was null.
                return null;
            }
        } catch (IOException e) {
            Log.d("LoyaltyKit", "Connection failed");
            // A null result is reported as onError(200, "Connection failed"), so code 200 also
            // appears on failures.
            return null;
        } finally {
            // Restore the saved cookie store
            CookieHandler.setDefault(cookieStore);

            // Attempt to close the baos
            if (baos != null) {
                // Close the stream
                try {
                    // Close the stream
                    baos.close();
                } catch (IOException e) {
                    Log.d("LoyaltyKit", "Body close failed");
                }
            }
            // Attempt to close the body stream
            if (bodyStream != null) {
                try {
                    bodyStream.close();
                } catch (IOException e) {
                    Log.d("LoyaltyKit", "OutputStream close failed");
                }
            }
            // Attempt to close the input stream
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.d("LoyaltyKit", "InputStream close failed");
                }
            }
            if (connection != null) {
                // Runs on every path, after the streams are closed.
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread. A null result means failure, an empty string after a 400 means
     * 400, and anything else (an empty 200 body too) is passed on as the body.
     */
    @Override
    protected void onPostExecute(String result) {

        // Return from the super class definition
        super.onPostExecute(result);

        // Determine if the string is null (connection failure)
        if (result == null) {
            // Callback with connection failure
            if (callback != null) callback.onError(200, "Connection failed");
        } else if (result.isEmpty() && responseCode == HttpURLConnection.HTTP_BAD_REQUEST && callback != null) {
            // Callback with request failure (400)
            callback.onError(HttpURLConnection.HTTP_BAD_REQUEST, "Bad Request");
        } else {
            // Callback with the new response acquired when present
            if (callback != null) {
                // New API response
                ApiResponse response = new ApiResponse();
                // Set the response's cookies
                response.setCookies(cookies);
                // Set the request's URL
                response.setUrl(url);
                // Set the response body's content
                response.setBody(result);
                // New callback with response
                this.callback.onResponse(response);
            }
        }

        // Null the callback
        callback = null;
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
