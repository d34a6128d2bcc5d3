// Stand-in for Facebook's Graph API (the Facebook SDK's GraphRequest, set by the system property
// facebook.graph.url), a sign-in service not rebuilt here: on loopback, "me" answers the one local
// user's plain profile with the fields the request names, and the events this server holds, none
// unless a run adds some.
package com.cyrifen.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class GraphServer {
    private static final String ID = "10000000001";
    private final JsonObject profile = new JsonObject();
    private final JsonArray events = new JsonArray();

    public GraphServer(String name, String email) {
        profile.addProperty("id", ID);
        profile.addProperty("name", name);
        profile.addProperty("email", email);
    }

    /** Starts the server on a free loopback port and returns its base URL. */
    public String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        JsonObject data = new JsonObject();
        data.addProperty("url", baseUrl + "/" + ID + "/picture");
        JsonObject picture = new JsonObject();
        picture.add("data", data);
        profile.add("picture", picture);
        server.createContext("/me", this::me);
        server.createContext("/" + ID + "/picture", exchange ->
                Exchanges.send(exchange, 200, "image/png", PixabayServer.png(50, 50, 0x3060C0)));
        server.start();
        return baseUrl;
    }

    /** An event as Graph gives it: id, name, start_time and the optional fields. */
    public void addEvent(JsonObject event) {
        events.add(event);
    }

    /** The fields the request names, by default id and name; an edge's own field list is left out. */
    private void me(HttpExchange exchange) throws IOException {
        String fields = Exchanges.query(exchange).getOrDefault("fields", "id,name");
        while (fields.contains("{")) {
            fields = fields.replaceAll("\\{[^{}]*\\}", "");
        }
        List<String> asked = Arrays.asList(fields.split(","));
        JsonObject answer = new JsonObject();
        answer.add("id", profile.get("id"));
        for (String field : asked) {
            if (profile.has(field)) {
                answer.add(field, profile.get(field));
            }
        }
        if (asked.contains("events")) {
            JsonObject edge = new JsonObject();
            edge.add("data", events);
            answer.add("events", edge);
        }
        Exchanges.sendJson(exchange, 200, answer.toString());
    }
}
