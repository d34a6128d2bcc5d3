package com.cyrifen;

import com.cyrifen.stubs.CountdownServer;
import com.cyrifen.stubs.GraphServer;
import com.cyrifen.stubs.PixabayServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts the replacement servers of stubs/ once, on loopback, and points the app at them; the
 * Graph stand-in signs in Ann. Call start() before the app first talks to a server: ServicesHandler
 * reads its addresses once. A test that needs another Graph answer calls answerGraph after start().
 */
public final class TestServers {
  public static GraphServer graph;
  private static String graphUrl;
  private static HttpServer answerer;
  private static volatile int answerCode;
  private static volatile String answer;

  public static synchronized void start() throws Exception {
    if (graph == null) {
      System.setProperty("countdown.api.url", new CountdownServer().start());
      System.setProperty("pixabay.api.url", new PixabayServer().start());
      graph = new GraphServer("Ann", "ann@example.com");
      graphUrl = graph.start();
    }
    System.setProperty("facebook.graph.url", graphUrl);
  }

  /** Points the Facebook stand-in at an answerer that gives every Graph request this answer. */
  public static synchronized void answerGraph(int code, String body) throws IOException {
    if (answerer == null) {
      answerer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      answerer.createContext("/", exchange -> {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answerCode, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      });
      answerer.start();
    }
    answerCode = code;
    answer = body;
    System.setProperty("facebook.graph.url", "http://127.0.0.1:" + answerer.getAddress().getPort());
  }
}
