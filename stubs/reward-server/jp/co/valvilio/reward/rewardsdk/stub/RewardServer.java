package jp.co.valvilio.reward.rewardsdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.co.valvilio.reward.rewardsdk.core.config.ConfigProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the reward server (not part of this project): a small working replacement on
 * com.sun.net.httpserver that tests and the example start on this machine. It binds 127.0.0.1 at
 * the port and serves the paths that the SDK's settings name (ConfigProvider): member information
 * (with init), action, missions, present UI, client error, sign-in parameters, and the sign-in
 * and sign-out pages.
 * <p>
 * It keeps the members in memory and computes each answer from what it was sent: the app code
 * comes in the SDK's app code cookie (an unknown one gets 400; the sign-in parameters, asked
 * without cookies, are the same for every app), the member in the member cookie that this server
 * sets on its first answer. An action posted achieves the mission defined for
 * its code once; the achievement adds its points and an unclaimed count to the member
 * information, joins the mission list and is offered as the achievement to present until its UI
 * is posted as presented (or again after a new session, init=true). A request that carries a
 * member's cookie to the sign-in page signs the member in, one to the sign-out page signs it out;
 * member information reports it.
 */
public class RewardServer {

    // Cookie names shared with the SDK (network.cookie.HostChecker)
    private static final String APP_CODE_COOKIE = "rewardappcode";
    private static final String MEMBER_COOKIE = "rewardmember";
    // Days an achievement can be claimed
    private static final long CLAIM_DAYS = 30;

    /**
     * A mission: achieved by posting its action code; its popup style may be null (no popup).
     */
    private static final class Mission {
        final String missionCode;
        final String name;
        final int point;
        final String style;

        Mission(String missionCode, String name, int point, String style) {
            this.missionCode = missionCode;
            this.name = name;
            this.point = point;
            this.style = style;
        }
    }

    /**
     * A member's achievement: its mission, when it was achieved, whether its UI was presented.
     */
    private static final class Achievement {
        final Mission mission;
        final long achievedAt;
        boolean presented;

        Achievement(Mission mission, long achievedAt) {
            this.mission = mission;
            this.achievedAt = achievedAt;
        }
    }

    private final Set<String> appCodes;
    // Missions by action code
    private final Map<String, Mission> missions = new LinkedHashMap<>();
    // Members by member cookie value, each with its achievements by mission code
    private final Map<String, Map<String, Achievement>> members = new LinkedHashMap<>();
    // The members signed in, by identity of their achievements
    private final Set<Map<String, Achievement>> signedIn = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<String> clientErrors = new ArrayList<>();
    private HttpServer server;

    /**
     * @param appCodes the app codes the server knows
     */
    public RewardServer(String... appCodes) {
        this.appCodes = new HashSet<>(Arrays.asList(appCodes));
    }

    /**
     * Defines a mission.
     *
     * @param actionCode  the action that achieves it
     * @param missionCode the mission's code
     * @param name        its name
     * @param point       the points it earns
     * @param style       the popup style, MODAL or BANNER, or null for no popup
     * @return this server
     */
    public synchronized RewardServer addMission(String actionCode, String missionCode, String name, int point,
                                                String style) {
        missions.put(actionCode, new Mission(missionCode, name, point, style));
        return this;
    }

    /**
     * @return the client error logs posted so far, as sent
     */
    public synchronized List<String> getClientErrors() {
        return new ArrayList<>(clientErrors);
    }

    /**
     * Binds 127.0.0.1 at the settings' port and serves the settings' paths.
     *
     * @throws IOException when the port cannot be bound
     */
    public void start() throws IOException {
        final ConfigProvider config = ConfigProvider.getInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(config.get("rewardapiport"))), 0);
        server.createContext("/" + config.get("rewardmemberinfo"), handler("GET", this::memberInfo));
        server.createContext("/" + config.get("rewardaction"), handler("POST", this::action));
        server.createContext("/" + config.get("rewardmissions"), handler("GET", this::missions));
        server.createContext("/" + config.get("rewardpresentui"), handler("POST", this::presentUi));
        server.createContext("/" + config.get("rewardclienterror"), handler("POST", this::clientError));
        server.createContext("/" + config.get("rewardinternalsso"), exchange -> {
            try {
                // Asked without the SDK's cookies: the sign-in parameters belong to no app or member.
                if ("GET".equals(exchange.getRequestMethod())) {
                    send(exchange, 200, signinParams(exchange));
                } else {
                    send(exchange, 405, new JSONObject().put("error", "method"));
                }
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/" + config.get("rewardsignin"), page(config.get("rewardsignin"), true));
        server.createContext("/" + config.get("rewardsignout"), page(config.get("rewardsignout"), false));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * What a path computes: from the exchange, its body and the member, the JSON answer.
     */
    private interface Answer {
        JSONObject answer(HttpExchange exchange, String body, Map<String, Achievement> member)
                throws JSONException;
    }

    /**
     * Checks the method (405) and the app code (400), finds or makes the member (setting its
     * cookie) and sends the path's answer.
     */
    private HttpHandler handler(final String method, final Answer answer) {
        return exchange -> {
            try {
                final String body = read(exchange.getRequestBody());
                final Map<String, String> cookies = cookies(exchange);
                if (!method.equals(exchange.getRequestMethod())) {
                    send(exchange, 405, new JSONObject().put("error", "method"));
                } else if (!appCodes.contains(cookies.get(APP_CODE_COOKIE))) {
                    send(exchange, 400, new JSONObject().put("error", "appcode"));
                } else {
                    final JSONObject result;
                    synchronized (this) {
                        String memberId = cookies.get(MEMBER_COOKIE);
                        if (memberId == null || !members.containsKey(memberId)) {
                            memberId = UUID.randomUUID().toString();
                            members.put(memberId, new LinkedHashMap<>());
                        }
                        exchange.getResponseHeaders().add("Set-Cookie", MEMBER_COOKIE + "=" + memberId + "; Path=/");
                        result = answer.answer(exchange, body, members.get(memberId));
                    }
                    send(exchange, 200, result);
                }
            } catch (JSONException e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        };
    }

    /**
     * The sign-in (signin true) or sign-out page at path: signs the member of the cookie in or out
     * and redirects to the home path. A path below it is not found.
     */
    private HttpHandler page(final String path, final boolean signin) {
        return exchange -> {
            try {
                if (!exchange.getRequestURI().getPath().equals("/" + path)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                synchronized (this) {
                    final Map<String, Achievement> member = members.get(cookies(exchange).get(MEMBER_COOKIE));
                    if (member != null && signin) {
                        signedIn.add(member);
                    } else if (member != null) {
                        signedIn.remove(member);
                    }
                }
                exchange.getResponseHeaders().set("Location", "/" + ConfigProvider.getInstance().get("rewardhome"));
                exchange.sendResponseHeaders(302, -1);
            } finally {
                exchange.close();
            }
        };
    }

    /**
     * The member, whether UI may be presented and the oldest achievement not presented yet. A
     * new session (init=true) offers the achievements again.
     */
    private JSONObject memberInfo(HttpExchange exchange, String body, Map<String, Achievement> member)
            throws JSONException {
        final String query = exchange.getRequestURI().getQuery();
        if (query != null && Arrays.asList(query.split("&")).contains("init=true")) {
            for (Achievement achievement : member.values()) {
                achievement.presented = false;
            }
        }
        Achievement toPresent = null;
        for (Achievement achievement : member.values()) {
            if (toPresent == null && !achievement.presented) {
                toPresent = achievement;
            }
        }
        final JSONObject result = new JSONObject()
                .put("user", user(member))
                .put("presentUi", toPresent != null);
        if (toPresent != null) {
            final JSONObject achievement = new JSONObject()
                    .put("actionCode", toPresent.mission.missionCode)
                    .put("showPopup", toPresent.mission.style != null)
                    .put("mission", mission(toPresent));
            if (toPresent.mission.style != null) {
                achievement.put("style", toPresent.mission.style);
            }
            result.put("achievement", achievement);
        }
        return result;
    }

    /**
     * Achieves the mission of the posted action code, once per member.
     */
    private JSONObject action(HttpExchange exchange, String body, Map<String, Achievement> member)
            throws JSONException {
        final String actionCode = new JSONObject(body).getString(ConfigProvider.getInstance().get("rewardactioncode"));
        final Mission mission = missions.get(actionCode);
        final boolean achieved = mission != null && !member.containsKey(mission.missionCode);
        if (achieved) {
            member.put(mission.missionCode, new Achievement(mission, System.currentTimeMillis()));
        }
        return new JSONObject().put("actionCode", actionCode).put("achieved", achieved).put("user", user(member));
    }

    /**
     * The member's sign-in, and its points and unclaimed count summed over its achievements.
     */
    private JSONObject user(Map<String, Achievement> member) throws JSONException {
        int point = 0;
        for (Achievement achievement : member.values()) {
            point += achievement.mission.point;
        }
        return new JSONObject().put("signin", signedIn.contains(member)).put("point", point).put("unclaimed", member.size());
    }

    private JSONObject missions(HttpExchange exchange, String body, Map<String, Achievement> member)
            throws JSONException {
        final JSONArray list = new JSONArray();
        for (Achievement achievement : member.values()) {
            list.put(mission(achievement));
        }
        return new JSONObject().put("missions", list);
    }

    /**
     * Marks the achievement of the posted code as presented.
     */
    private JSONObject presentUi(HttpExchange exchange, String body, Map<String, Achievement> member)
            throws JSONException {
        final String code = new JSONObject(body).getString(ConfigProvider.getInstance().get("rewardactioncode"));
        final Achievement achievement = member.get(code);
        if (achievement != null) {
            achievement.presented = true;
        }
        return new JSONObject().put("actionCode", code).put("presented", achievement != null);
    }

    private JSONObject clientError(HttpExchange exchange, String body, Map<String, Achievement> member)
            throws JSONException {
        new JSONObject(body);
        clientErrors.add(body);
        return new JSONObject().put("received", clientErrors.size());
    }

    /**
     * The sign-in page (the settings' sign-in path on the host asked), the script that fills and
     * submits its form, and the URL its cancel link reaches.
     */
    private JSONObject signinParams(HttpExchange exchange) throws JSONException {
        final String signinUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
                + ConfigProvider.getInstance().get("rewardsignin");
        return new JSONObject()
                .put("startUrl", signinUrl)
                .put("formTemplate", "javascript:(function(){var f=document.forms[0];"
                        + "f.elements['username'].value='%s';f.elements['password'].value='%s';f.submit();})()")
                .put("cancelUrl", signinUrl + "/cancel");
    }

    private JSONObject mission(Achievement achievement) throws JSONException {
        return new JSONObject()
                .put("missionCode", achievement.mission.missionCode)
                .put("name", achievement.mission.name)
                .put("point", achievement.mission.point)
                .put("expiration", achievement.achievedAt + CLAIM_DAYS * 24 * 60 * 60 * 1000);
    }

    private static Map<String, String> cookies(HttpExchange exchange) throws UnsupportedEncodingException {
        final Map<String, String> cookies = new LinkedHashMap<>();
        final List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String cookie : header.split(";")) {
                    final String[] pair = cookie.split("=", 2);
                    if (pair.length == 2) {
                        cookies.put(pair[0].trim(), URLDecoder.decode(pair[1].trim(), "UTF-8"));
                    }
                }
            }
        }
        return cookies;
    }

    private static String read(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, JSONObject json) throws IOException {
        final byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
