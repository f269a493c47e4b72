package com.ximalaya.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers this project talks to (bundle config, stats collector, open API, HTTP-DNS,
 * the app's API): one local HTTP server on 127.0.0.1. The code's URLs stay as written; the JVM's proxy
 * setting (http.proxyHost/http.proxyPort) sends every http request here, and each request goes to the
 * handler registered for its host. Started by tests and by the program's start.
 */
public final class StandInServer {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StandInServer() {
    }

    /** Registers the handler that answers every request for this host. */
    public static void route(String host, HttpHandler handler) {
        HOSTS.put(host, handler);
    }

    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandInServer::dispatch);
            // Requests are answered side by side, as a real host does: one slow download must not hold up others.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        HOSTS.clear();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        HttpHandler handler = host == null ? null : HOSTS.get(host.replaceFirst(":\\d+$", ""));
        try {
            if (handler == null) {
                send(exchange, 404, "text/plain", ("no stand-in for " + host).getBytes("UTF-8"));
            } else {
                handler.handle(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    /** Writes a whole answer with its Content-Length. */
    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }
}
