/*
 * Tests the pooled HTTP helpers against a local JDK HttpServer. Its /echo path sends back the
 * method, Content-Type and body as JSON, and its /missing path answers 404. Synchronous calls go
 * through HttpConnectionPoolUtil and RestTools, and asynchronous ones through sendAsync, which
 * turns the library callback into a CompletableFuture. The checks cover JSON and form bodies,
 * header passthrough, how HTTP errors, refused connections and TLS failures become JSON error
 * objects, and reuse of the shared clients.
 */
package com.af.v4.system.common.plugins.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpAsyncConnectionPoolUtil;
import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.async.methods.SimpleRequestBuilder;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.ssl.SSLContexts;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpPoolUtilTest {

    /**
     * Shared by every test: started once in startServer and stopped in stopServer.
     */
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; the real port is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 回显请求方法、Content-Type 与请求体
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // String.valueOf turns a missing Content-Type into the text "null" rather than a JSON
            // null.
            byte[] bytes = new JSONObject().put("method", exchange.getRequestMethod())
                    .put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")))
                    .put("body", body).toString().getBytes(StandardCharsets.UTF_8);
            // This custom header lets standardResponseCarriesHeaders see that response headers are
            // passed through.
            exchange.getResponseHeaders().set("Echo", "yes");
            // The length is sent first and matches the bytes written, so the client knows where
            // the body ends.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Answers 404 with a text body so the error mapping can be checked.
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

    /**
     * 异步发送请求，返回响应数据
     */
    private static CompletableFuture<String> sendAsync(SimpleHttpRequest request, CloseableHttpAsyncClient client) {
        // The future is completed on every path: with the response data, with any exception thrown
        // while reading it, with the request failure, or as cancelled. A failed read therefore
        // surfaces through get instead of leaving it to wait until its timeout.
        CompletableFuture<String> result = new CompletableFuture<>();
        // The body {"b":2} and the default header are fixed here; a null client is accepted, as
        // asyncRequest shows.
        HttpAsyncConnectionPoolUtil.request("{\"b\":2}", BaseHttpPoolUtil.buildHeader(null).toString(), null, request, client,
                new FutureCallback<>() {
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
        return result;
    }

    @Test
    void postJson() {
        // RestTools.post sends the JSON body with the default application/json Content-Type.
        JSONObject echo = new JSONObject(RestTools.post(base + "/echo", new JSONObject().put("a", 1)));
        assertEquals("POST", echo.getString("method"));
        assertEquals("application/json", echo.getString("type"));
        assertEquals(new JSONObject().put("a", 1).toString(), echo.getString("body"));
    }

    @Test
    void postForm() {
        // The JSON body becomes name=value pairs percent-encoded as UTF-8, where 张 and 三 take
        // three bytes each. startsWith allows a charset suffix on the type.
        String response = HttpConnectionPoolUtil.requestFormUrlEncoded("{\"name\":\"张三\"}", null, null, new HttpPost(base + "/echo"));
        JSONObject echo = new JSONObject(response);
        assertTrue(echo.getString("type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("name=%E5%BC%A0%E4%B8%89", echo.getString("body"));
    }

    @Test
    void standardResponseCarriesHeaders() {
        // The true flag asks for a standard response that holds both the response headers and the
        // body; the given Content-Type replaces the default one.
        String response = HttpConnectionPoolUtil.request("hi", "{\"Content-Type\":\"text/plain\"}", null, true, new HttpPost(base + "/echo"));
        JSONObject standard = new JSONObject(response);
        assertEquals("yes", standard.getJSONObject("header").getString("Echo"));
        JSONObject echo = new JSONObject(standard.getString("body"));
        assertEquals("text/plain", echo.getString("type"));
        assertEquals("hi", echo.getString("body"));
    }

    @Test
    void errorStatusBecomesCodeDataMsg() {
        // A 404 becomes code "404" as a string, with the response body as data and the reason
        // phrase as msg. A GET accepts a null body and a null header.
        JSONObject error = new JSONObject(HttpConnectionPoolUtil.request(null, null, null, new HttpGet(base + "/missing")));
        assertEquals("404", error.getString("code"));
        assertEquals("nothing here", error.getString("data"));
        assertEquals("Not Found", error.getString("msg"));
    }

    @Test
    void refusedConnectionBecomes504() throws IOException {
        int port;
        // Binding a socket and then closing it leaves a port with nothing listening, so the
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        JSONObject error = new JSONObject(HttpConnectionPoolUtil.request("{}", null, null, new HttpPost("http://127.0.0.1:" + port + "/x")));
        assertTrue(error.getBoolean("hasError"));
        // A refused connection yields hasError true and an integer code 504, unlike the string
        // code given for an HTTP error status.
        assertEquals(504, error.getInt("code"));
    }

    @Test
    void buildHeaderKeepsGivenContentType() {
        // With no header given, Content-Type defaults to application/json; a given Content-Type is
        // kept.
        assertEquals("application/json", BaseHttpPoolUtil.buildHeader(null).getString("Content-Type"));
        assertEquals("text/xml", BaseHttpPoolUtil.buildHeader("{\"Content-Type\":\"text/xml\"}").getString("Content-Type"));
        // Each call returns the same client instance, so its connection pool is shared.
        assertSame(HttpConnectionPoolUtil.getHttpClient(), HttpConnectionPoolUtil.getHttpClient());
    }

    @Test
    void asyncRequest() throws Exception {
        JSONObject echo = new JSONObject(sendAsync(SimpleRequestBuilder.post(base + "/echo").build(), null).get(10, TimeUnit.SECONDS));
        assertEquals("{\"b\":2}", echo.getString("body"));
        assertTrue(echo.getString("type").startsWith("application/json"));
        assertSame(HttpAsyncConnectionPoolUtil.getHttpClient(), HttpAsyncConnectionPoolUtil.getHttpClient());
        // A 204 response with no body gives null data.
        assertNull(BaseHttpPoolUtil.getResponseData(SimpleHttpResponse.create(204)));
    }

    @Test
    void defaultClientsRefuseSelfSignedCertificates(@TempDir Path dir) throws Exception {
        // 自签名证书（主机 127.0.0.1）的 HTTPS 服务
        File keystore = dir.resolve("server.p12").toFile();
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit")
                .inheritIO().start();
        // Any other exit code means keytool failed, and the HTTPS server could not load the
        // keystore.
        assertEquals(0, keytool.waitFor());
        char[] password = "changeit".toCharArray();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server presents that key, which the default trust store does not include.
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContexts.custom().loadKeyMaterial(keystore, password, password).build()));
        https.createContext("/echo", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/echo";
        try {
            JSONObject error = new JSONObject(HttpConnectionPoolUtil.request("{}", null, null, new HttpPost(url)));
            // The synchronous client reports the TLS failure as code 503, distinct from the 504 of
            // a refused connection.
            assertEquals(503, error.getInt("code"));
            // The default asynchronous client fails the future, and get rethrows that failure as
            // ExecutionException.
            assertThrows(ExecutionException.class, () -> sendAsync(SimpleRequestBuilder.post(url).build(), null).get(10, TimeUnit.SECONDS));
            // 调用方以自己的 TLS 策略信任该证书时，取得的客户端可直接使用
            try (CloseableHttpAsyncClient trusting = HttpAsyncConnectionPoolUtil.getHttpClient(
                    new DefaultClientTlsStrategy(SSLContexts.custom().loadTrustMaterial(keystore, password).build()))) {
                // The client is passed to sendAsync in place of null and is closed when the try
                // block ends.
                assertEquals("{}", sendAsync(SimpleRequestBuilder.post(url).build(), trusting).get(10, TimeUnit.SECONDS));
            }
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running.
            https.stop(0);
        }
    }
}
