package jp.co.valvilio.reward.rewardsdk.api.http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.error.SdkException;

/**
 * class: UrlBuilder
 *
 * Description: convenient url builder
 */
public class UrlBuilder {

    /*** CLASS MEMBERS ***/

    private String host;
    /**
     * Kept as a String; a null or empty port leaves out the ":port" part.
     */
    private String port;
    /**
     * Each segment is appended as given, with "/" before it and no encoding.
     */
    private List<String> pathSegments;
    /**
     * HashMap, so the order of query parameters in the URL is not fixed, and adding a key again
     * replaces its earlier value.
     */
    private Map<String, String> queryParams;

    /*** CONSTRUCTORS ***/

    public UrlBuilder() {
        pathSegments = new ArrayList<String>();
        queryParams = new HashMap<String, String>();
    }

    /*** PUBLIC METHODS ***/

    /**
     * Method build: build the URL
     *
     * @return the URL as String
     * @throws SdkException when no host is set
     */
    public String build() throws SdkException {

        // Ensure that a host is set
        if (host == null) throw new SdkException("URL is null");

        // Create a string builder to get our final URL
        StringBuilder baseUrl = new StringBuilder();

        // Append the host
        baseUrl.append(host);

        // Determine if the port is set. If it is, append it.
        if (port != null && !"".equals(port)) {
            baseUrl.append(":").append(port);
        }

        // Example: segments "v1" and "points" give ".../v1/points".
        if (!pathSegments.isEmpty()) {
            // Iterate over the path segments
            for (String segment: pathSegments) {
                // Append it to the host
                baseUrl.append("/").append(segment);
            }
        }

        // Prepare to take in params
        if (!queryParams.isEmpty()) {

            // Hint that we're appending to query parameters
            baseUrl.append("?");

            // Iterate over all of our query parameters
            Iterator<Map.Entry<String, String>> it = queryParams.entrySet().iterator();
            // Keys and values are joined raw, without URL encoding; the trailing "&" is removed
            // after the loop.
            while(it.hasNext()){
                // Create a map entry for the current parameter
                Map.Entry<String, String> entry = it.next();
                // Get the key
                String key = entry.getKey();
                // Get the value
                String value = entry.getValue();
                // Build it into the URL
                baseUrl.append(key).append("=").append(value);
                // Append an ampersand for the next parameter
                baseUrl.append("&");
            }

            // Delete the last character for cleanup
            baseUrl = baseUrl.deleteCharAt(baseUrl.length() - 1);
        }

        // Return the URL as a string
        return baseUrl.toString();
    }

    /**
     * Method: addPathSegment - adds a path segment to the builder
     *
     * @param segment the path segment to add
     * @return self for chaining
     */
    public UrlBuilder addPathSegment(String segment) {
        // Add the path segment to the list
        this.pathSegments.add(segment);
        // Return self
        return this;
    }

    /**
     * Method: addQueryParam - add a query parameter to the URL
     *
     * @param key the query parameter key
     * @param value the query parameter value
     * @return self for chaining
     */
    public UrlBuilder addQueryParam(String key, String value) {
        // Add the parameter to the map
        this.queryParams.put(key, value);
        // A null key or value is stored and shows as "null" in the built URL.
        return this;
    }

    /**
     * Method: setPort - sets the port for this URL
     *
     * @param port the port
     * @return self for chaining
     */
    public UrlBuilder setPort(String port) {
        this.port = port;
        return this;
    }

    /**
     * Method: setHost - sets the host for the given URL (mandatory)
     *
     * @param host the host name
     * @return self for chaining
     */
    public UrlBuilder setHost(String host) {
        // Should include the scheme, because build adds none.
        this.host = host;
        return this;
    }
}
