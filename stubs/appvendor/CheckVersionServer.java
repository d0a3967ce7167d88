/*
 * Stand-in for the vendor's check-version server, which can't be had here; for the tests and the start.
 * HTTPS on 127.0.0.1:443 (stubs/hosts points api.appvendor.example there, stubs/server.p12 holds its
 * certificate): POST /v3/app/check-version with {"platform": ...} is answered with the newest release of
 * that platform in stubs/releases.json, or in the file that the system property appvendor.releases names.
 */
package appvendor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs the endpoint on a JDK HTTPS server keyed from the PKCS12 store, and start() keeps the first
 * server in a static field so later calls do nothing. Each request rereads the releases file and
 * keeps the first entry with the highest version_number. When no release matches, the HTTP status
 * is still 200 and the JSON code is 404.
 */
public class CheckVersionServer {
    private static HttpsServer server;

    /** Starts the server once in this JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v3/app/check-version", CheckVersionServer::checkVersion);
        server.start();
    }

    static void checkVersion(HttpExchange exchange) throws IOException {
        String platform = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("platform");
        JSONArray releases = JSON.parseObject(Files.readString(Path.of(System.getProperty("appvendor.releases", "stubs/releases.json")))).getJSONArray(platform);
        JSONObject newest = null;
        for (int i = 0; releases != null && i < releases.size(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (newest == null || release.getIntValue("version_number") > newest.getIntValue("version_number")) {
                newest = release;
            }
        }
        JSONObject answer = new JSONObject();
        answer.put("code", newest == null ? 404 : 200);
        answer.put("message", newest == null ? "no release for " + platform : "success");
        answer.put("data", newest);
        byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
