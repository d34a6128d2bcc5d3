package com.cyrifen;

import com.cyrifen.stubs.CountdownServer;
import com.cyrifen.stubs.GraphServer;
import com.cyrifen.stubs.PixabayServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the replacement servers of stubs/ once, on loopback, and points the app at them; the
 * Graph stand-in signs in Ann. Call start() before the app first talks to a server: ServicesHandler
 * reads its addresses once. A test that needs another Graph answer calls answerGraph after start().
 * The countdown server is reached through a front that notes each request's path in
 * countdownRequests, and answers failCountdownServer's status instead while one is set.
 */
public final class TestServers {
  public static GraphServer graph;
  public static final List<String> countdownRequests = new CopyOnWriteArrayList<>();
  private static String graphUrl;
  private static HttpServer answerer;
  private static volatile int answerCode;
  private static volatile String answer;
  private static volatile int countdownError;

  public static synchronized void start() throws Exception {
    if (graph == null) {
      String countdownUrl = new CountdownServer().start();
      HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      front.createContext("/", exchange -> {
        countdownRequests.add(exchange.getRequestURI().getPath());
        if (countdownError != 0) {
          send(exchange, countdownError, "\"failed\"");
          return;
        }
        HttpURLConnection server = (HttpURLConnection) new URL(countdownUrl + exchange.getRequestURI()).openConnection();
        server.setRequestMethod(exchange.getRequestMethod());
        server.setRequestProperty("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
          server.setDoOutput(true);
          server.getOutputStream().write(body);
        }
        int code = server.getResponseCode();
        send(exchange, code, new String((code < 400 ? server.getInputStream() : server.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
      });
      front.start();
      System.setProperty("countdown.api.url", "http://127.0.0.1:" + front.getAddress().getPort());
      System.setProperty("pixabay.api.url", new PixabayServer().start());
      graph = new GraphServer("Ann", "ann@example.com");
      graphUrl = graph.start();
    }
    System.setProperty("facebook.graph.url", graphUrl);
    countdownError = 0;
  }

  /** Points the Facebook stand-in at an answerer that gives every Graph request this answer. */
  public static synchronized void answerGraph(int code, String body) throws IOException {
    if (answerer == null) {
      answerer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      answerer.createContext("/", exchange -> send(exchange, answerCode, answer));
      answerer.start();
    }
    answerCode = code;
    answer = body;
    System.setProperty("facebook.graph.url", "http://127.0.0.1:" + answerer.getAddress().getPort());
  }

  /** Until the next start(), the countdown server answers every request with this error status. */
  public static void failCountdownServer(int code) {
    countdownError = code;
  }

  private static void send(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
