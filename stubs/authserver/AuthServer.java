/*
 * Stand-in for the game's auth and log server: a small HTTP server on loopback that answers what
 * SessionNetwork and ZalvovanLog send. It keeps its players (device key, game token and mapped
 * Google ids) and the logs it received in memory. Answers follow the server's format
 * {"resultCode":200,"resultMessage":..,"resultData":{..}}; a request with a wrong game token gets
 * resultCode 401.
 */
package authserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthServer implements HttpHandler {
    private final HttpServer httpServer;
    private final Map<String, JSONObject> players = new ConcurrentHashMap<String, JSONObject>();
    private final List<JSONObject> logs = new CopyOnWriteArrayList<JSONObject>();
    /** When set, the next request gets this body as it is, in place of the server's answer. */
    public volatile String nextAnswer;

    private AuthServer(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this);
        httpServer.start();
    }

    public static AuthServer start(int port) throws IOException {
        return new AuthServer(port);
    }

    public void stop() {
        httpServer.stop(0);
    }

    /** The logs received so far, each as the SDK sent it. */
    public List<JSONObject> logs() {
        return logs;
    }

    /** The player the server keeps under this id, or null. */
    public JSONObject player(String playerId) {
        return players.get(playerId);
    }

    /** Adds a player whose Games id is already mapped, as another device would have done; gives its player id. */
    public String addPlayer(String gamesId) throws JSONException {
        String playerId = UUID.randomUUID().toString();
        players.put(playerId, new JSONObject().put("playerId", playerId).put("gamesId", gamesId));
        return playerId;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer = nextAnswer;
        nextAnswer = null;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (answer == null) {
                answer = answer(exchange.getRequestURI().getPath(), request).toString();
            }
        } catch (JSONException e) {
            answer = "{\"resultCode\":400,\"resultMessage\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(bytes);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws JSONException {
        if ("/log".equals(path)) {
            logs.add(request);
            return ok(new JSONObject());
        }
        if ("/auth/signIn".equals(path)) {
            return signIn(request.getString("deviceKey"));
        }
        JSONObject player = players.get(request.optString("playerId"));
        if (player == null || !request.optString("gameToken").equals(player.optString("gameToken"))) {
            return error(401, "invalid game token");
        }
        if ("/auth/googleMapping".equals(path)) {
            player.put("plusId", request.getString("plusId")).put("gamesId", request.getString("gamesId"));
            return ok(new JSONObject().put("playerId", player.get("playerId")).put("plusId", player.get("plusId")).put("gamesId", player.get("gamesId")));
        }
        if ("/auth/profiles".equals(path)) {
            if (!"GP".equals(request.optString("channelCode"))) {
                return error(400, "unknown channel " + request.optString("channelCode"));
            }
            return profiles(request.getJSONArray("idList"));
        }
        return error(404, "unknown path " + path);
    }

    private synchronized JSONObject signIn(String deviceKey) throws JSONException {
        JSONObject player = null;
        for (JSONObject each : players.values()) {
            if (deviceKey.equals(each.optString("deviceKey"))) {
                player = each;
            }
        }
        if (player == null) {
            String playerId = UUID.randomUUID().toString();
            player = new JSONObject().put("playerId", playerId).put("deviceKey", deviceKey);
            players.put(playerId, player);
        }
        player.put("gameToken", UUID.randomUUID().toString());
        return ok(new JSONObject().put("playerId", player.get("playerId")).put("gameToken", player.get("gameToken")));
    }

    /** The players whose mapped Games id is in idList, each with its player id and its Google Plus id. */
    private JSONObject profiles(JSONArray idList) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < idList.length(); i++) {
            for (JSONObject player : players.values()) {
                if (idList.getString(i).equals(player.optString("gamesId"))) {
                    found.put(new JSONObject().put("playerId", player.get("playerId")).put("googlePlusId", player.get("gamesId")));
                }
            }
        }
        return ok(new JSONObject().put("count", found.length()).put("players", found));
    }

    private static JSONObject ok(JSONObject resultData) throws JSONException {
        return new JSONObject().put("resultCode", 200).put("resultMessage", "OK").put("resultData", resultData);
    }

    private static JSONObject error(int resultCode, String resultMessage) throws JSONException {
        return new JSONObject().put("resultCode", resultCode).put("resultMessage", resultMessage);
    }
}
