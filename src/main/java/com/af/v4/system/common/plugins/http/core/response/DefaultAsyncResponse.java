/*
 * Logs the outcome of an async HTTP request that was given no callback: the body on completion,
 * the exception on failure and a warning on cancel.
 */
package com.af.v4.system.common.plugins.http.core.response;

import com.af.v4.system.common.plugins.http.core.BaseHttpPoolUtil;

import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步请求未指定回调时使用的默认回调：记录响应内容、失败或取消
 */
public class DefaultAsyncResponse implements FutureCallback<SimpleHttpResponse> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAsyncResponse.class);

    @Override
    public void completed(SimpleHttpResponse response) {
        // Errors from reading the response are logged here instead of being thrown out of the
        // callback.
        try {
            LOGGER.info("异步请求响应：{}", BaseHttpPoolUtil.getResponseData(response));
        } catch (Exception e) {
            LOGGER.error("异步请求响应解析失败", e);
        }
    }

    @Override
    public void failed(Exception ex) {
        LOGGER.error("异步请求失败", ex);
    }

    @Override
    public void cancelled() {
        LOGGER.warn("异步请求已取消");
    }
}
