package com.af.v4.system.common.plugins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpAsyncConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpPoolUtilTest {

    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 回显请求方法、Content-Type 与请求体
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] bytes = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                    .put("body", body).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Echo", "yes");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] bytes = "nothing here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void postJson() {
        JSONObject echo = new JSONObject(RestTools.post(base + "/echo", new JSONObject().put("a", 1)));
        assertEquals("POST", echo.getString("method"));
        assertEquals("application/json", echo.getString("type"));
        assertEquals(new JSONObject().put("a", 1).toString(), echo.getString("body"));
    }

    @Test
    void postForm() {
        String response = HttpConnectionPoolUtil.requestFormUrlEncoded("{\"name\":\"张三\"}", null, null, new HttpPost(base + "/echo"));
        JSONObject echo = new JSONObject(response);
        assertTrue(echo.getString("type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=%E5%BC%A0%E4%B8%89", echo.getString("body"));
    }

    @Test
    void standardResponseCarriesHeaders() {
        String response = HttpConnectionPoolUtil.request("hi", "{\"Content-Type\":\"text/plain\"}", null, true, new HttpPost(base + "/echo"));
        JSONObject standard = new JSONObject(response);
        assertEquals("yes", standard.getJSONObject("header").getString("Echo"));
        JSONObject echo = new JSONObject(standard.getString("body"));
        assertEquals("text/plain", echo.getString("type"));
        assertEquals("hi", echo.getString("body"));
    }

    @Test
    void errorStatusBecomesCodeDataMsg() {
        JSONObject error = new JSONObject(HttpConnectionPoolUtil.request(null, null, null, new HttpGet(base + "/missing")));
        assertEquals("404", error.getString("code"));
        assertEquals("nothing here", error.getString("data"));
        assertEquals("Not Found", error.getString("msg"));
    }

    @Test
    void refusedConnectionBecomes504() throws IOException {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        JSONObject error = new JSONObject(HttpConnectionPoolUtil.request("{}", null, null, new HttpPost("http://127.0.0.1:" + port + "/x")));
        assertTrue(error.getBoolean("hasError"));
        assertEquals(504, error.getInt("code"));
    }

    @Test
    void buildHeaderKeepsGivenContentType() {
        assertEquals("application/json", BaseHttpPoolUtil.buildHeader(null).getString("Content-Type"));
        assertEquals("text/xml", BaseHttpPoolUtil.buildHeader("{\"Content-Type\":\"text/xml\"}").getString("Content-Type"));
        assertSame(HttpConnectionPoolUtil.getHttpClient(), HttpConnectionPoolUtil.getHttpClient());
    }

    @Test
    void asyncRequest() throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        HttpAsyncConnectionPoolUtil.request("{\"b\":2}", BaseHttpPoolUtil.buildHeader(null).toString(), null,
                SimpleRequestBuilder.post(base + "/echo").build(), null, new FutureCallback<>() {
                    @Override
                    public void completed(SimpleHttpResponse response) {
                        try {
                            result.complete(BaseHttpPoolUtil.getResponseData(response));
                        } catch (Exception e) {
                            result.completeExceptionally(e);
                        }
                    }

                    @Override
                    public void failed(Exception ex) {
                        result.completeExceptionally(ex);
                    }

                    @Override
                    public void cancelled() {
                        result.cancel(false);
                    }
                });
        JSONObject echo = new JSONObject(result.get(10, TimeUnit.SECONDS));
        assertEquals("{\"b\":2}", echo.getString("body"));
        assertTrue(echo.getString("type").startsWith("application/json"));
        assertSame(HttpAsyncConnectionPoolUtil.getHttpClient(), HttpAsyncConnectionPoolUtil.getHttpClient());
        assertNull(BaseHttpPoolUtil.getResponseData(SimpleHttpResponse.create(204)));
    }
}
