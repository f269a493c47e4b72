package com.ximalaya.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the servers this project talks to (bundle config, stats collector, open API, HTTP-DNS,
 * the app's API): one local HTTP server on 127.0.0.1. The code's URLs stay as written; the JVM's proxy
 * setting (http.proxyHost/http.proxyPort) sends every http request here, and each request goes to the
 * handler registered for its host. Started by tests and by the program's start.
 * https requests (https.proxyHost/https.proxyPort) open a CONNECT tunnel to a local HTTPS server with
 * the same handlers; its self-signed certificate names the hosts in TLS_HOSTS, and the JVM is set to
 * trust it. Those hosts serve https only: a plain http request to one is refused with 403.
 */
public final class StandInServer {

    private static final Map<String, HttpHandler> HOSTS = new ConcurrentHashMap<>();
    private static final List<String> TLS_HOSTS = Arrays.asList("api.ximalaya.com", "mobile.example", "mobile.test.example");
    private static final ExecutorService THREADS = Executors.newCachedThreadPool();
    private static SSLContext tls;
    private static HttpServer server;
    private static HttpsServer secureServer;
    private static ServerSocket tunnel;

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
            server.setExecutor(THREADS);
            server.start();
            if (tls == null) {
                tls = tls();
            }
            secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            secureServer.createContext("/", StandInServer::dispatch);
            secureServer.setExecutor(THREADS);
            secureServer.start();
            tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            ServerSocket connects = tunnel;
            int securePort = secureServer.getAddress().getPort();
            THREADS.execute(() -> acceptConnects(connects, securePort));
        }
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        return port;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
            secureServer.stop(0);
            secureServer = null;
            try {
                tunnel.close();
            } catch (IOException ignored) {
                // already closed
            }
            tunnel = null;
        }
        HOSTS.clear();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Makes the key pair with keytool, has the JVM trust its certificate and returns the server side. */
    private static SSLContext tls() throws IOException {
        File store = File.createTempFile("standin", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin",
                "-ext", "SAN=dns:" + String.join(",dns:", TLS_HOSTS), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            char[] password = "standin".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("standin", keys.getCertificate("standin"));
            File trustFile = new File(store.getPath() + ".trust");
            trustFile.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustFile)) {
                trusted.store(out, password);
            }
            // Clients that build their own trust managers (OkHttp) read these; the rest use the defaults set below.
            System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(client);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext serverSide = SSLContext.getInstance("TLS");
            serverSide.init(keyManagers.getKeyManagers(), null, null);
            // Sets up the JDK's TLS classes now: once Robolectric puts Conscrypt first, they can no
            // longer start (their EC groups fail there).
            serverSide.createSSLEngine();
            return serverSide;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT and then relays the tunnel's bytes to the HTTPS server. */
    private static void acceptConnects(ServerSocket connects, int securePort) {
        while (true) {
            Socket client;
            try {
                client = connects.accept();
            } catch (IOException e) {
                return;
            }
            THREADS.execute(() -> {
                try (Socket from = client; Socket to = new Socket("127.0.0.1", securePort)) {
                    InputStream in = from.getInputStream();
                    // the CONNECT request ends with an empty line
                    for (int c, ends = 0; ends < 4 && (c = in.read()) >= 0; ) {
                        ends = c == '\r' || c == '\n' ? ends + 1 : 0;
                    }
                    from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
                    THREADS.execute(() -> copy(from, to));
                    copy(to, from);
                } catch (IOException e) {
                    // the client went away
                }
            });
        }
    }

    private static void copy(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // one side closed
        }
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestURI().getHost();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        host = host == null ? null : host.replaceFirst(":\\d+$", "");
        HttpHandler handler = host == null ? null : HOSTS.get(host);
        try {
            if (TLS_HOSTS.contains(host) && !(exchange instanceof HttpsExchange)) {
                send(exchange, 403, "text/plain", ("https only: " + host).getBytes("UTF-8"));
            } else if (handler == null) {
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
