package com.ximalaya.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the audio file host that track download URLs point at. A file is any path ending in
 * .mp3 or .m4a with a ?bytes=N query giving its length; its bytes are generated from its name.
 * Answers carry Content-Length, and a Range request gets 206 with Content-Range, so a resumed
 * download continues where it stopped. Files are sent at a steady pace, as a real host would.
 */
public class AudioFileServer implements HttpHandler {

    private static final Pattern FILE = Pattern.compile(".*/([^/]+)\\.(mp3|m4a)");
    private static final Pattern SIZE = Pattern.compile("(?:^|&)bytes=(\\d+)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final int CHUNK = 32 * 1024;

    /** The byte at position i of the file called name. */
    public static byte byteAt(String name, long i) {
        return (byte) (name.hashCode() + i * 31 + (i >> 8));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Matcher file = FILE.matcher(exchange.getRequestURI().getPath());
        String query = exchange.getRequestURI().getRawQuery();
        Matcher size = SIZE.matcher(query == null ? "" : query);
        if (!file.matches() || !size.find()) {
            StandInServer.send(exchange, 404, "text/plain", "no such audio file".getBytes("UTF-8"));
            return;
        }
        String name = file.group(1);
        long total = Long.parseLong(size.group(1));
        long start = 0;
        long end = total - 1;
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : RANGE.matcher(range);
        if (r != null && r.matches()) {
            start = Long.parseLong(r.group(1));
            if (!r.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(r.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                StandInServer.send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", "audio/" + (file.group(2).equals("mp3") ? "mpeg" : "mp4"));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : length);
        if (head) {
            return;
        }
        OutputStream out = exchange.getResponseBody();
        byte[] buf = new byte[CHUNK];
        for (long pos = start; pos <= end; ) {
            int n = (int) Math.min(CHUNK, end - pos + 1);
            for (int k = 0; k < n; k++) {
                buf[k] = byteAt(name, pos + k);
            }
            out.write(buf, 0, n);
            out.flush();
            pos += n;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
