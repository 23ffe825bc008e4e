package nacosserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stand-in for a Nacos server, which no package registry serves: an HTTP server on 127.0.0.1 that
 * keeps namespaces and configs (by namespace, group and data id) in memory and answers the calls of
 * the Nacos 1.4 config client and of NacosUtils. It checks no credentials: every login gets a token.
 * Start: {@code java nacosserver.NacosServer <port>}.
 */
public class NacosServer {
  private final Set<String> namespaces = new LinkedHashSet<>();
  private final Map<List<String>, String> configs = new HashMap<>();

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/nacos/v1/", new NacosServer()::handle);
    server.start();
    System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
  }

  private synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
    params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
    // Any method other than POST is answered as a read, whereas Nacos itself deletes a config on
    // DELETE.
    boolean post = "POST".equals(exchange.getRequestMethod());
    List<String> key =
        List.of(params.getOrDefault("tenant", ""), params.getOrDefault("group", ""),
            params.getOrDefault("dataId", ""));
    String body;
    switch (exchange.getRequestURI().getPath()) {
      case "/nacos/v1/console/namespaces":
        if (post) {
          namespaces.add(params.get("customNamespaceId"));
          body = "true";
        } else {
          // The list holds only namespaces created through this server, each with just its id,
          // whereas Nacos also lists its default public namespace and gives more fields for each
          // namespace.
          body = new JSONObject().fluentPut("data", namespaces.stream()
              .map(ns -> Map.of("namespace", ns)).collect(Collectors.toList())).toJSONString();
        }
        break;
      case "/nacos/v1/auth/users/login":
        body = new JSONObject().fluentPut("accessToken", UUID.randomUUID().toString())
            .fluentPut("tokenTtl", 18000).toJSONString();
        break;
      case "/nacos/v1/cs/configs":
        if (post) {
          configs.put(key, params.get("content"));
          body = "true";
        } else {
          body = configs.get(key);
        }
        break;
      default:
        body = null;
    }
    byte[] bytes = (body == null ? "not found" : body).getBytes(UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
    exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  private static Map<String, String> decode(String form) {
    Map<String, String> params = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        int idx = pair.indexOf('=');
        if (idx != -1) {
          params.put(URLDecoder.decode(pair.substring(0, idx), UTF_8),
              URLDecoder.decode(pair.substring(idx + 1), UTF_8));
        }
      }
    }
    return params;
  }
}
