/*
 * Builds and hands out Apache HttpClient 5 async clients backed by a connection pool, and submits
 * requests to them without waiting for a reply. One shared client is created lazily under a lock
 * and then reused. getHttpClient(TlsStrategy) instead builds a separate, started client for a
 * custom TLS setup. request fills in the headers of a SimpleHttpRequest and, if it has none, the
 * body, then hands it to execute with a callback that later receives the response or the failure.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.config.HttpLogSuppressor;
import com.af.v4.system.common.plugins.http.core.response.DefaultAsyncResponse;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClients;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpAsyncConnectionPoolUtil extends BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpAsyncConnectionPoolUtil.class);
    /**
     * The lock and the volatile field together give double-checked lazy creation; volatile makes a
     * fully built client visible to threads that skip the lock.
     */
    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();
    private static volatile CloseableHttpAsyncClient httpClient;

    /**
     * Each call builds and starts a new client rather than the shared one, so the caller owns it
     * and must close it.
     */
    public static CloseableHttpAsyncClient getHttpClient(TlsStrategy tlsStrategy) {
        CloseableHttpAsyncClient client = createHttpClient(tlsStrategy);
        client.start();
        return client;
    }

    private static CloseableHttpAsyncClient createHttpClient() {
        return createHttpClient(null);
    }

    private static CloseableHttpAsyncClient createHttpClient(TlsStrategy tlsStrategy) {
        // Pool and client timeouts come from the builder's default settings, not from any
        // per-request config.
        HttpClientConfig config = new HttpClientConfig.Builder().build();

        // With no strategy given, default trust is used, and any checked SSL-context setup error
        // is rethrown as an unchecked RuntimeException.
        if (tlsStrategy == null) {
            try {
                // trust the JDK's default certificate authorities and verify the hostname
                tlsStrategy = new DefaultClientTlsStrategy(SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build());
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                throw new RuntimeException(e);
            }
        }

        PoolingAsyncClientConnectionManager manager = PoolingAsyncClientConnectionManagerBuilder.create()
                .setTlsStrategy(tlsStrategy).build();
        // The total limit and the per-route limit are equal, so requests to a single host may take
        // up the whole pool.
        manager.setMaxTotal(HttpClientConfig.HTTP_MAX_POOL_SIZE);
        manager.setDefaultMaxPerRoute(HttpClientConfig.HTTP_MAX_POOL_SIZE);

        // set connection timeout
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(config.getConnectTimeout()))
                .build();
        manager.setDefaultConnectionConfig(connectionConfig);

        // set request config
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofSeconds(config.getConnectTimeout()))
                .setResponseTimeout(Timeout.ofSeconds(config.getSocketTimeout()))
                .build();

        // enable multithread execution
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(Runtime.getRuntime().availableProcessors() * 2 + 1)
                .setSoKeepAlive(true)
                .build();

        // The I/O thread count is twice the processor count plus one, for example 9 threads on 4
        // cores. The timeouts configured above are in seconds.
        return HttpAsyncClients.custom()
                .setIOReactorConfig(ioReactorConfig)
                .setConnectionManager(manager)
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static CloseableHttpAsyncClient getHttpClient() {
        // The unlocked test avoids taking the lock once the client exists. The second test inside
        // the lock stops two threads that both saw null from each building a client.
        if (httpClient == null) {
            SYNC_LOCK.lock();
            try {
                if (httpClient == null) {
                    httpClient = createHttpClient();
                }
            } finally {
                SYNC_LOCK.unlock();
            }
        }
        // start() is called on every call, not only right after creation, so callers get a started
        // client.
        httpClient.start();
        return httpClient;
    }

    public static void request(String value, String headersStr, HttpClientConfig config, SimpleHttpRequest base, CloseableHttpAsyncClient httpClient, FutureCallback<SimpleHttpResponse> futureCallback) {
        // A null client falls back to the lazily created shared one.
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        if (futureCallback == null) {
            // A null callback is replaced with DefaultAsyncResponse, so execute always has a
            // handler.
            futureCallback = new DefaultAsyncResponse();
        }

        setHeaders(base, headersStr);
        // A body already set on the request is kept, and value is used only when there is none.
        if (base.getBody() == null) {
            setBody(base, value);
        }

        // execute returns at once and its Future is discarded. The outcome reaches the caller only
        // through the callback, so this method measures no time and returns nothing.
        httpClient.execute(base, futureCallback);

        // log the request unless request logs are suppressed
        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();
        // The log line is written right after submission, so it carries no response data.
        if (!HttpLogSuppressor.isEnabled()) {
            LOGGER.info("api: {}，header: {}，body: {}，type: async", url, headersStr, value);
        }
    }

}
