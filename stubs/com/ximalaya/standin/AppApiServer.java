package com.ximalaya.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the app's API server (the HttpConfig base URL's host): answers any path with a JSON
 * echo of what it received (method, path, query, form fields or raw body, the Cookie header) and
 * sets two cookies naming the last method and path. A "status" query parameter picks the answer's
 * code, so errors can be asked for.
 */
public class AppApiServer implements HttpHandler {

    public static final String HOST = "api.app.example";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> echo = new LinkedHashMap<>();
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        echo.put("method", method);
        echo.put("path", path);
        echo.put("query", query);
        String body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            echo.put("form", parse(body));
        } else if (!body.isEmpty()) {
            echo.put("body", body);
            echo.put("contentType", type);
        }
        echo.put("cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        exchange.getResponseHeaders().add("Set-Cookie", "last_method=" + method + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "last_path=" + path.replaceAll("[^A-Za-z0-9]", "_") + "; Path=/");
        int code = query.containsKey("status") ? Integer.parseInt(query.get("status")) : 200;
        StandInServer.send(exchange, code, "application/json; charset=utf-8", new Gson().toJson(echo).getBytes("UTF-8"));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
