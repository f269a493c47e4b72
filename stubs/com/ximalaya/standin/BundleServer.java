package com.ximalaya.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the bundle config server (mobile.example, mobile.test.example): POST
 * /dog-portal/check/{type}/{ts} lists every zip in its folder, named {bundleName}-{version}.zip,
 * with the md5 computed and the zip's .bundle entry; GET /bundles/{file} serves the zip.
 */
public class BundleServer implements HttpHandler {
    private final File folder;

    public BundleServer(File folder) {
        this.folder = folder;
    }

    public static void install(File folder) {
        BundleServer server = new BundleServer(folder);
        StandInServer.route("mobile.example", server);
        StandInServer.route("mobile.test.example", server);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/dog-portal/check/") && "POST".equals(exchange.getRequestMethod())) {
                JSONArray data = new JSONArray();
                File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
                Arrays.sort(zips);
                for (File zip : zips) {
                    String base = zip.getName().substring(0, zip.getName().length() - 4);
                    int dash = base.lastIndexOf('-');
                    data.put(new JSONObject().put("bundleName", base.substring(0, dash))
                            .put("version", base.substring(dash + 1)).put("entry", entry(zip))
                            .put("md5", md5(Files.readAllBytes(zip.toPath())))
                            .put("url", "https://" + host + "/bundles/" + zip.getName()));
                }
                byte[] body = new JSONObject().put("ret", 0).put("msg", "").put("data", data).toString().getBytes("UTF-8");
                StandInServer.send(exchange, 200, "application/json", body);
            } else if (path.startsWith("/bundles/") && new File(folder, path.substring(9)).isFile()) {
                StandInServer.send(exchange, 200, "application/zip", Files.readAllBytes(new File(folder, path.substring(9)).toPath()));
            } else {
                StandInServer.send(exchange, 404, "text/plain", ("no " + path).getBytes("UTF-8"));
            }
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static String entry(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = file.entries(); e.hasMoreElements(); ) {
                String name = e.nextElement().getName();
                if (name.endsWith(".bundle")) {
                    return name;
                }
            }
        }
        return null;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
