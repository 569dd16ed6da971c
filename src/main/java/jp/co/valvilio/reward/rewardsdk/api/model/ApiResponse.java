package jp.co.valvilio.reward.rewardsdk.api.model;

import java.net.URL;
import java.util.List;

/**
 * A successful (200) API response: the body, the Set-Cookie values and the URL requested.
 */
public class ApiResponse {

    /**
     * A plain holder: every field is null until its setter is called.
     */
    private String body;
    private List<String> cookies;
    private URL url;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * @return the Set-Cookie header values, or null when the response set none
     */
    public List<String> getCookies() {
        return cookies;
    }

    public void setCookies(List<String> cookies) {
        this.cookies = cookies;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }
}
