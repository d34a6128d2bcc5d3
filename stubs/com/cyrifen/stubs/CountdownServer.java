// Replacement for the countdown server (ServicesHandler.API_URL, set by the system property
// countdown.api.url): the endpoints the app calls, on loopback, with the countdowns and users
// kept in memory.
package com.cyrifen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class CountdownServer {
    private String baseUrl;
    // Countdowns by eventId, users by id.
    private final Map<String, JsonObject> countdowns = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();
    private int lastId = 0;

    /** Starts the server on a free loopback port and returns its base URL. */
    public String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/countdown/new", this::addCountdown);
        server.createContext("/join", this::join);
        server.createContext("/register/", this::register);
        server.start();
        return baseUrl;
    }

    /** Stores the countdown of the part "body"; one that carries a stored eventId replaces that one. */
    private void addCountdown(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String json = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"body\"")) {
                // The part ends with the line break before the next boundary.
                json = new String(part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        JsonObject countdown = new JsonParser().parse(json).getAsJsonObject();
        JsonElement eventId = countdown.get("eventId");
        JsonObject stored = eventId == null ? null : countdowns.get(eventId.getAsString());
        if (stored == null) {
            countdown.addProperty("eventId", String.valueOf(++lastId));
            countdown.addProperty("publicId", UUID.randomUUID().toString());
            countdown.add("friends", new JsonArray());
        } else {
            // An update keeps the public id and the friends who joined.
            countdown.add("publicId", stored.get("publicId"));
            countdown.add("friends", stored.get("friends"));
        }
        countdowns.put(countdown.get("eventId").getAsString(), countdown);

        JsonObject answer = new JsonObject();
        answer.add("eventId", countdown.get("eventId"));
        answer.add("publicId", countdown.get("publicId"));
        answer.addProperty("url", baseUrl + "/countdown/" + countdown.get("eventId").getAsString() + "/" + countdown.get("publicId").getAsString());
        Exchanges.sendJson(exchange, 200, answer.toString());
    }

    /** Adds the user userId to the friends of the countdown whose public id is eventPId. */
    private void join(HttpExchange exchange) throws IOException {
        Map<String, String> query = Exchanges.query(exchange);
        for (JsonObject countdown : countdowns.values()) {
            if (countdown.get("publicId").getAsString().equals(query.get("eventPId"))) {
                JsonArray friends = countdown.getAsJsonArray("friends");
                JsonObject friend = new JsonObject();
                friend.addProperty("id", query.get("userId"));
                JsonObject user = users.get(query.get("userId"));
                if (user != null) {
                    friend.add("name", user.get("name"));
                }
                if (!friends.contains(friend)) {
                    friends.add(friend);
                }
                Exchanges.sendJson(exchange, 200, "\"joined\"");
                return;
            }
        }
        Exchanges.sendJson(exchange, 404, "\"no such countdown\"");
    }

    /** Answers /register/{username}/{email}/{accessToken} with a new user. */
    private void register(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/register/".length()).split("/");
        JsonObject user = new JsonObject();
        user.addProperty("id", String.valueOf(++lastId));
        user.addProperty("name", path[0]);
        user.addProperty("email", path[1]);
        users.put(user.get("id").getAsString(), user);
        Exchanges.sendJson(exchange, 200, user.toString());
    }
}
