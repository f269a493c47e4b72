package com.ximalaya.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the HTTP-DNS server (httpdns.example, httpdns.test.example). /httpdns/init answers
 * {rtn_code, timestamp, rtn_data} with a config built from the fields below, Base64-encoded as the
 * EncryptUtil stand-in reads it, or rtn_code 304 when the version sent (with the client's trailing
 * "e") is the current one. /checkIP answers {check, realCheck}: check is whether the ip is in the
 * domain's pool, realCheck whether it is in any pool.
 */
public class HttpDnsServer implements HttpHandler {

    public int version = 1;
    public List<String> hosts = new ArrayList<>();
    public String errorLogEnabled = "1";
    public int expireMillis = 10 * 60 * 1000;
    private static final int POOL_SIZE = 2;

    public HttpDnsServer(String... hosts) {
        for (String host : hosts) {
            this.hosts.add(host);
        }
    }

    /** Registers this server for both HTTP-DNS hosts. */
    public HttpDnsServer install() {
        StandInServer.route("httpdns.example", this);
        StandInServer.route("httpdns.test.example", this);
        return this;
    }

    /** The backup IPs of the i-th host: loopback addresses counted up from the one after the JVM's. */
    public List<String> pool(int i) throws IOException {
        List<String> ips = new ArrayList<>();
        for (int n = 1; n <= POOL_SIZE; n++) {
            byte[] a = InetAddress.getLoopbackAddress().getAddress();
            a[a.length - 1] += i * POOL_SIZE + n;
            ips.add(InetAddress.getByAddress(a).getHostAddress());
        }
        return ips;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Map<String, Object> answer = new HashMap<>();
        if (uri.getPath().equals("/httpdns/init")) {
            answer.put("timestamp", query.get("timestamp"));
            if ((version + "e").equals(query.get("version"))) {
                answer.put("rtn_code", "304");
            } else {
                answer.put("rtn_code", "200");
                answer.put("rtn_data", Base64.getEncoder().encodeToString(config().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (uri.getPath().equals("/checkIP")) {
            String ip = query.get("ip");
            int i = hosts.indexOf(query.get("domain"));
            boolean any = false;
            for (int h = 0; h < hosts.size(); h++) {
                any |= pool(h).contains(ip);
            }
            answer.put("check", String.valueOf(i >= 0 && pool(i).contains(ip)));
            answer.put("realCheck", String.valueOf(any));
        } else {
            StandInServer.send(exchange, 404, "text/plain", uri.getPath().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StandInServer.send(exchange, 200, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private String config() throws IOException {
        Map<String, Object> c = new HashMap<>();
        c.put("version", String.valueOf(version));
        c.put("dnsCacheEnabled", "1");
        c.put("refreshInterval", "60");
        c.put("checkInterval", "600");
        c.put("maxCount", "100");
        c.put("retryInterval", "30");
        c.put("retryCount", "3");
        c.put("expireMillis", String.valueOf(expireMillis));
        for (String f : new String[]{"firstFactor", "secondFactor", "thirdFactor", "fourthFactor", "fifthFactor"}) {
            c.put(f, "0.2");
        }
        c.put("maxIpCount", 2);
        c.put("ipBackupEnabled", "0");
        c.put("httpEnabled", "1");
        c.put("retryEnabled", "1");
        c.put("errorLogEnabled", errorLogEnabled);
        c.put("monitorEnabled", "0");
        Map<String, Object> hostConfigs = new HashMap<>();
        List<String> ipList = new ArrayList<>();
        for (int i = 0; i < hosts.size(); i++) {
            Map<String, Object> hostConfig = new HashMap<>();
            hostConfig.put("ipPool", pool(i));
            hostConfigs.put(hosts.get(i), hostConfig);
            ipList.addAll(pool(i));
        }
        c.put("hostConfigs", hostConfigs);
        c.put("ipList", ipList);
        c.put("domainList", hosts);
        return new Gson().toJson(c);
    }
}
