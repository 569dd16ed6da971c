/*
 * STAND-IN for the ad service that the reward SDK's ad views (banner, interstitial) ask for ads;
 * it is not that service and holds no real ads. Compiled with the tests and the example only. It
 * binds this machine's loopback address on the port that the settings name (rewardadapiport) and
 * answers the two requests of an ad view:
 *  - the ad info request that RakutenAdCommonView.loadContent makes,
 *    GET /{rewardsdkadsdkinfov2}/{app code}/{SDK version}/{platform}?size=..&signin=..:
 *    JSON {"host": where the ad pages are, "adid": the ad for that size and sign-in state};
 *    400 when the app code or size is missing;
 *  - the ad page that the ad view's web view then loads, GET /ad?appcode=..&adid=..: a small
 *    HTML page naming the ad (under Robolectric a WebView loads no page, so only a real device
 *    reaches it).
 */
package jp.co.valvilio.reward.rewardsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

public class AdServer {

    private static final String AD_PAGE_PATH = "/ad";

    private final HttpServer server;

    /**
     * Binds the loopback address on the settings' ad API port; start() starts answering.
     *
     * @throws IOException when the port cannot be bound
     */
    public AdServer() throws IOException {
        int port = Integer.parseInt(ConfigProvider.getInstance().get("rewardadapiport"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + ConfigProvider.getInstance().get("rewardsdkadsdkinfov2") + "/",
                this::answerAdInfo);
        server.createContext(AD_PAGE_PATH, this::answerAdPage);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerAdInfo(HttpExchange exchange) throws IOException {
        // /{info path}/{app code}/{version}/{platform}
        String[] segments = exchange.getRequestURI().getRawPath().split("/");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String size = query.get("size");
        if (segments.length != 5 || segments[2].isEmpty() || size == null || size.isEmpty()) {
            send(exchange, 400, "text/plain", "Bad Request");
            return;
        }
        String adId = size + ("true".equals(query.get("signin")) ? "-member" : "-guest");
        String host = ConfigProvider.getInstance().get("rewardadapihost") + ":"
                + server.getAddress().getPort() + AD_PAGE_PATH;
        send(exchange, 200, "application/json",
                "{\"host\":\"" + host + "\",\"adid\":\"" + adId + "\"}");
    }

    private void answerAdPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        send(exchange, 200, "text/html",
                "<html><body><p>Ad " + query.get("adid") + "</p></body></html>");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
