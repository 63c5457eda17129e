/*
 * Fixed HTTP client settings: pool-wide limits as static constants and per-instance timeouts read
 * through getters, with Builder returning a default instance.
 */
package com.af.v4.system.common.plugins.http.config;

/**
 * HTTP 客户端配置
 */
public class HttpClientConfig {

    /**
     * 连接池最大连接数（同时为每个路由的最大连接数）
     */
    public static final int HTTP_MAX_POOL_SIZE = 200;

    /**
     * 空闲连接回收时间（毫秒）
     */
    public static final long HTTP_IDEL_TIME_OUT = 60 * 1000;

    /**
     * 连接超时（秒）
     */
    private final int connectTimeout = 10;

    /**
     * 读取超时：单次请求的配置按毫秒读取，连接池客户端的默认配置按秒读取，
     * 默认 60000 使两者都足以完成一般请求
     */
    private final int socketTimeout = 60 * 1000;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public static class Builder {
        /**
         * Builder has no setters, so every build yields the same 10-second connect timeout and
         * 60000 socket timeout.
         */
        public HttpClientConfig build() {
            return new HttpClientConfig();
        }
    }
}
