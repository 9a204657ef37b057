// Stand-in for the reward server: the JDK's HttpServer on loopback. POST /GameData/GameReward.aspx with
// the form fields idx and gameid answers the reward registered for that pair, else 0; a request without
// both fields gets HTTP 400. Reward's URL stays: start() points http.proxyHost/http.proxyPort here.
package org.cocos2dx.cpp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RewardServer {
    private final Map<String, String> rewards = new ConcurrentHashMap<>();
    private HttpServer server;

    public void register(String gameid, String idx, String reward) {
        rewards.put(gameid + "\n" + idx, reward);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/GameData/GameReward.aspx", this::handle);
        server.start();
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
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
