package com.ximalaya.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the stats collector (collector.example, collector.test.example): POST
 * /api/v1/realtime takes a gzip batch masked with the app key, keeps it unmasked and answers 200.
 */
public class StatsCollector implements HttpHandler {
    private final byte[] key;
    private final List<String> batches = new ArrayList<>();

    public StatsCollector(String appKey) {
        key = appKey.getBytes();
    }

    public static StatsCollector install(String appKey) {
        StatsCollector collector = new StatsCollector(appKey);
        StandInServer.route("collector.example", collector);
        StandInServer.route("collector.test.example", collector);
        return collector;
    }

    /** The batches received so far: the shared part, then one JSON line per event. */
    public synchronized List<String> batches() {
        return new ArrayList<>(batches);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"/api/v1/realtime".equals(exchange.getRequestURI().getPath())) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        byte[] bytes = out.toByteArray();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        synchronized (this) {
            batches.add(new String(bytes, "UTF-8"));
        }
        StandInServer.send(exchange, 200, "application/json", "{\"ret\":0}".getBytes("UTF-8"));
    }
}
