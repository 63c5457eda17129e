/*
 * Provides a pooled, blocking Apache HttpClient 5 client plus request helpers that return the
 * reply as a string. A shared client is built lazily under a lock, while
 * getHttpClient(TlsSocketStrategy) builds a fresh one each time. All request overloads lead into
 * one method. That method sets the response timeout, headers and body, runs the request through a
 * response handler, times it, and converts the reply. I/O failures come back as a JSON error
 * string instead of an exception. requestFormUrlEncoded places a form entity on the request first,
 * which stops the plain body from being set later.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.config.HttpLogSuppressor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.ConnectionKeepAliveStrategy;
import org.apache.hc.client5.http.HttpHostConnectException;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.client5.http.ssl.DefaultClientTlsStrategy;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HeaderElement;
import org.apache.hc.core5.http.message.BasicHeaderElementIterator;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class HttpConnectionPoolUtil extends BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpConnectionPoolUtil.class);
    /**
     * The lock and the volatile field back the double-checked lazy creation in getHttpClient();
     * volatile publishes the finished client to threads that skip the lock.
     */
    private static final ReentrantLock SYNC_LOCK = new ReentrantLock();
    private static volatile CloseableHttpClient httpClient;

    /**
     * Builds a new client on every call instead of returning the shared one; classic clients need
     * no start call.
     */
    public static CloseableHttpClient getHttpClient(TlsSocketStrategy tlsStrategy) {
        return createHttpClient(tlsStrategy);
    }

    private static CloseableHttpClient createHttpClient() {
        return createHttpClient(null);
    }

    private static CloseableHttpClient createHttpClient(TlsSocketStrategy tlsStrategy) {
        // Pool-wide timeouts come from the builder's defaults, and the per-request response
        // timeout is applied later by setRequestConfig.
        HttpClientConfig config = new HttpClientConfig.Builder().build();

        // With no strategy given, default trust is used, and checked SSL-context setup errors are
        // rethrown unchecked.
        if (tlsStrategy == null) {
            try {
                // trust the JDK's default certificate authorities and verify the hostname
                tlsStrategy = new DefaultClientTlsStrategy(SSLContexts.custom().loadTrustMaterial((KeyStore) null, null).build());
            } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
                throw new RuntimeException(e);
            }
        }

        PoolingHttpClientConnectionManager manager = PoolingHttpClientConnectionManagerBuilder.create().setTlsSocketStrategy(tlsStrategy).build();
        // The total limit and the per-route limit are equal, so one host may use every pooled
        // connection.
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

        // create keep alive strategy
        ConnectionKeepAliveStrategy keepAliveStrategy = (response, context) -> {
            // Scans the Keep-Alive header for a timeout parameter given in seconds, so timeout=30
            // keeps the connection for 30000 ms. A non-numeric value is ignored and the scan
            // continues.
            BasicHeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator("Keep-Alive"));
            while (it.hasNext()) {
                HeaderElement he = it.next();
                String param = he.getName();
                String value = he.getValue();
                if (value != null && "timeout".equalsIgnoreCase(param)) {
                    try {
                        return TimeValue.ofMilliseconds(Long.parseLong(value) * 1000);
                    } catch (final NumberFormatException ignore) {
                    }
                }
            }
            // When no usable timeout parameter is found, a connection may stay reusable for 5000
            // ms.
            return TimeValue.ofMilliseconds(5000);
        };

        // Because the connection manager is marked shared, closing a client built here does not
        // shut down its pool. The retry count is 0, so requests are never retried. A background
        // evictor removes expired connections and those idle longer than HTTP_IDEL_TIME_OUT
        // milliseconds.
        return HttpClients.custom()
                .setKeepAliveStrategy(keepAliveStrategy)
                .setConnectionManagerShared(true)
                .setConnectionManager(manager)
                .setRetryStrategy(new DefaultHttpRequestRetryStrategy(0, TimeValue.ofSeconds(1L)))
                .evictExpiredConnections()
                .evictIdleConnections(TimeValue.ofMilliseconds(HttpClientConfig.HTTP_IDEL_TIME_OUT))
                .setDefaultRequestConfig(requestConfig)
                .build();
    }

    public static CloseableHttpClient getHttpClient() {
        // The unlocked check skips locking once the client exists, and the locked re-check stops
        // threads that raced past the first check from building a second client.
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

        return httpClient;
    }

    /**
     * Passes a null client, so the request runs on the shared client.
     */
    public static String request(String value, String headersStr, HttpClientConfig config, Boolean isStandardResponse, HttpUriRequestBase base) {
        return request(value, headersStr, config, base, isStandardResponse, null);
    }

    /**
     * With isStandardResponse false, only the response body text is returned.
     */
    public static String request(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base) {
        return request(value, headersStr, config, false, base);
    }

    /**
     * Same as request, but the value is sent as form fields on the shared client.
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, Boolean isStandardResponse, HttpUriRequestBase base) {
        return requestFormUrlEncoded(value, headersStr, config, base, isStandardResponse, null);
    }

    /**
     * Returns only the body, without the header envelope.
     */
    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base) {
        return requestFormUrlEncoded(value, headersStr, config, false, base);
    }

    public static String request(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base, Boolean isStandardResponse, CloseableHttpClient httpClient) {
        // build the request url for logging
        String url = base.getScheme() + "://" + base.getAuthority() + base.getPath();

        // A null client falls back to the shared one.
        if (httpClient == null) {
            httpClient = getHttpClient();
        }

        //set request config and header
        setRequestConfig(config, base);
        setHeaders(base, headersStr);
        // An entity already on the request, such as the form entity added by
        // requestFormUrlEncoded, is kept and value is not added a second time.
        if (base.getEntity() == null) {
            setBody(base, value);
        }

        // Timing covers leasing a connection and waiting for the response head, and it stops
        // inside the handler before the body is read. If execute throws, the watch is never
        // stopped and no time is logged.
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        //send request to external
        AtomicReference<String> result = new AtomicReference<>();
        // The result sits in an AtomicReference because the lambda can capture only effectively
        // final variables. The handler fills it on a reply and the catch block fills it on
        // failure.
        try {
            // Every HTTP status, including 4xx and 5xx, goes through this handler rather than the
            // catch, and execute releases the connection after the handler returns.
            httpClient.execute(base, HttpClientContext.create(), response -> {
                stopWatch.stop();
                logExecutionTime(stopWatch);

                String body = getResponseData(response);
                // isStandardResponse is unboxed here, so it must not be null.
                if (isStandardResponse) {
                    JSONObject headerObject = new JSONObject();
                    // Headers are flattened into a JSON object keyed by name, so for repeated
                    // names such as two Set-Cookie headers only the last value is kept.
                    Header[] headerArray = response.getHeaders();
                    for (Header header : headerArray) {
                        headerObject.put(header.getName(), header.getValue());
                    }
                    // Result shape: {"body": ..., "header": {...}}. A null body leaves out the
                    // body key.
                    result.set(new JSONObject().put("body", body).put("header", headerObject).toString());
                } else {
                    result.set(body);
                }
                return result.get();
            });
        } catch (IOException e) {
            /*
              Connection failures and connect timeouts are returned as 504,
              other I/O exceptions are returned as 503
             */
            int code;
            // For example, a refused connection yields {"hasError":true,"code":504,"msg":...},
            // while a read timeout or a reset connection falls to 503. The code here is a number,
            // unlike the string code produced by getResponseData.
            if (e instanceof HttpHostConnectException || e instanceof ConnectTimeoutException) {
                code = 504;
            } else {
                code = 503;
            }
            JSONObject errorResult = new JSONObject();
            errorResult.put("hasError", true);
            errorResult.put("code", code);
            errorResult.put("msg", e.getMessage());
            result.set(errorResult.toString());
        } finally {
            // log the request unless request logs are suppressed
            if (!HttpLogSuppressor.isEnabled()) {
                // Logging in finally records failures as well as replies. result is passed as the
                // AtomicReference itself, whose toString prints the current value.
                LOGGER.info("api: {}，header: {}，body: {}，response: {}，type: sync", url, headersStr, value, result);
            }
        }

        return result.get();
    }

    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base, Boolean isStandardResponse, CloseableHttpClient httpClient) {
        // value must be non-null. The form entity set here makes request skip the plain-body step,
        // and an empty value leaves the request with no entity at all.
        setUrlEncodedBody(base, value);
        return request(value, headersStr, config, base, isStandardResponse, httpClient);
    }

    public static String requestFormUrlEncoded(String value, String headersStr, HttpClientConfig config, HttpUriRequestBase base, CloseableHttpClient httpClient) {
        // Passes false, so only the body text comes back, without the header envelope.
        return requestFormUrlEncoded(value, headersStr, config, base, false, httpClient);
    }

}
