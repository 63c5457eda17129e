/*
 * 替身（stand-in）：微信的 access_token 服务（登录鉴权类外部服务）在此无法访问，
 * 本类是一个简单的本机 HTTP 服务（JDK HttpServer，仅监听 127.0.0.1 的空闲端口），
 * 只应答 POST /cgi-bin/stable_token：appid 与 secret 与启动时一致时返回新的随机 access_token，
 * 否则按微信的错误码返回 errcode / errmsg。
 */
package weixin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 微信 stable_token 接口的本机替身
 */
public class WechatTokenServer {

    private final String appid;
    private final String secret;
    private HttpServer server;

    public WechatTokenServer(String appid, String secret) {
        this.appid = appid;
        this.secret = secret;
    }

    /**
     * 启动服务
     *
     * @return 服务的基础地址，如 http://127.0.0.1:12345
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cgi-bin/stable_token", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject result = new JSONObject();
        if (!appid.equals(body.optString("appid"))) {
            result.put("errcode", 40013).put("errmsg", "invalid appid");
        } else if (!secret.equals(body.optString("secret"))) {
            result.put("errcode", 40125).put("errmsg", "invalid appsecret");
        } else {
            // This stub returns a fresh random token on each matching call and never reads
            // grant_type or force_refresh. WeChat's stable_token instead returns the same valid
            // token unless a refresh is forced.
            result.put("access_token", UUID.randomUUID().toString().replace("-", "")).put("expires_in", 7200);
        }
        byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
