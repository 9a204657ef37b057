// Stand-in for the reward server: the JDK's HttpsServer on loopback port 33364. POST /GameData/GameReward.aspx
// with the form fields idx and gameid answers the reward registered for that pair, else 0; a request without
// both fields gets HTTP 400. Reward's URL stays: the build's hosts file (jdk.net.hosts.file) points its host
// here, and start() has the JVM trust this server's key, which the build makes (reward.keystore).
package org.cocos2dx.cpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Answers come from the map that register fills, keyed by gameid and idx joined with a newline.
 * Start replaces the JVM-wide default HTTPS socket factory, so every HttpsURLConnection in the run
 * trusts only the certificates in reward.keystore.
 */
public class RewardServer {
    private final Map<String, String> rewards = new ConcurrentHashMap<>();
    private HttpsServer server;

    public void register(String gameid, String idx, String reward) {
        rewards.put(gameid + "\n" + idx, reward);
    }

    public void start() throws IOException, GeneralSecurityException {
        char[] password = "reward-server".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("reward.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX", "SunJSSE");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 33364), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/GameData/GameReward.aspx", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String gameid = form.get("gameid"), idx = form.get("idx");
        boolean ok = "POST".equals(exchange.getRequestMethod()) && gameid != null && idx != null;
        byte[] answer = (ok ? rewards.getOrDefault(gameid + "\n" + idx, "0") : "bad request").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(ok ? 200 : 400, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
