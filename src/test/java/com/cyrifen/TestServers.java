package com.cyrifen;

import com.cyrifen.stubs.CountdownServer;
import com.cyrifen.stubs.PixabayServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts the replacement servers of stubs/ once, and a Graph answerer for the Facebook stand-in,
 * all on loopback, and points the app at them. Call start() before the app first talks to a
 * server: ServicesHandler reads its addresses once.
 */
public final class TestServers {
  /** The body the Graph answerer sends for any request; tests set it. */
  public static volatile String graphAnswer = "{}";
  public static volatile String lastGraphQuery;
  private static boolean started;

  public static synchronized void start() throws Exception {
    if (started) {
      return;
    }
    System.setProperty("countdown.api.url", new CountdownServer().start());
    System.setProperty("pixabay.api.url", new PixabayServer().start());
    HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    graph.createContext("/", exchange -> {
      lastGraphQuery = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery();
      byte[] body = graphAnswer.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    graph.start();
    System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
    started = true;
  }
}
