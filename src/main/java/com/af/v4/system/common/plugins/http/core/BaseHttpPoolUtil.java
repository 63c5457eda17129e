/*
 * Shared helpers for the pooled HTTP utilities. They copy per-request settings onto Apache
 * HttpClient 5 requests and turn responses into strings. Headers and form parameters arrive as
 * JSON object strings and are flattened into name/value pairs. Plain bodies are set as UTF-8 text
 * on either the async or the classic request type. getResponseData reads a body and wraps any
 * non-2xx status in a JSON envelope, and logExecutionTime reports how long a request took, raising
 * the log level for slow calls.
 */
package com.af.v4.system.common.plugins.http.core;

import com.af.v4.system.common.plugins.http.config.HttpClientConfig;
import com.af.v4.system.common.plugins.http.config.HttpLogSuppressor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hc.client5.http.async.methods.SimpleHttpRequest;
import org.apache.hc.client5.http.async.methods.SimpleHttpResponse;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpRequest;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public abstract class BaseHttpPoolUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpPoolUtil.class);
    /**
     * Threshold for warn-level timing logs: a request taking 2000 ms or more is logged as a
     * warning, while 1999 ms is logged as info.
     */
    private static final long SLOW_REQUEST_MILLIS = 2000L;

    /**
     * 设置Request的配置
     *
     * @param config        请求配置
     * @param httpRequestBase 请求包裹类
     */
    protected static void setRequestConfig(HttpClientConfig config, HttpUriRequestBase httpRequestBase) {
        // A null config falls back to the builder's default settings, so the socket timeout below
        // can still be read.
        if (config == null) {
            config = new HttpClientConfig.Builder().build();
        }
        // Only the response timeout is set here, and getSocketTimeout is read as milliseconds;
        // this config is attached to this one request only.
        RequestConfig requestConfig = RequestConfig.custom()
                .setResponseTimeout(Timeout.ofMilliseconds(config.getSocketTimeout()))
                .build();
        httpRequestBase.setConfig(requestConfig);
    }

    /**
     * 设置Headers
     */
    protected static void setHeaders(HttpRequest base, String headersStr) {
        // Headers arrive as a JSON object string, and malformed text makes the JSONObject
        // constructor throw. A null or empty string leaves the request unchanged.
        if (headersStr != null && !headersStr.isEmpty()) {
            JSONObject headers = new JSONObject(headersStr);
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Since headers is a dynamic map type, key value pair needs to be converted to String
                String val = String.valueOf(headers.get(key));
                // setHeader replaces any header with the same name already on the request; for
                // example {"X-Id": 5} becomes the header X-Id: 5.
                base.setHeader(key, val);
            }
        }
    }

    /**
     * Produces one form pair per key, with each value turned into text by String.valueOf; the pair
     * order follows the JSONObject key set, not necessarily the order in the input text.
     */
    protected static List<NameValuePair> paramsConverter(JSONObject params) {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        Set<String> paramsSet = params.keySet();
        for (String key : paramsSet) {
            nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(params.get(key))));
        }
        return nameValuePairs;
    }

    protected static void setBody(HttpRequest base, String body){
        if (body != null && !body.isEmpty()) {
            // Async requests get a text/plain UTF-8 body, and classic requests (HttpUriRequestBase
            // extends BasicClassicHttpRequest) get a UTF-8 StringEntity. Any other request type is
            // left without a body.
            if (base instanceof SimpleHttpRequest request) {
                request.setBody(body, ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
            }else if (base instanceof BasicClassicHttpRequest request) {
                StringEntity se = new StringEntity(body, StandardCharsets.UTF_8);
                request.setEntity(se);
            }
        }
    }

    protected static void setUrlEncodedBody(ClassicHttpRequest base, String body) {
        // body must be non-null because isEmpty is called on it directly, and an empty string adds
        // no entity. Otherwise it is parsed as a JSON object and sent as form fields:
        // {"a":1,"b":"x"} becomes a=1 and b=x.
        if (!body.isEmpty()) {
            base.setEntity(new UrlEncodedFormEntity(paramsConverter(new JSONObject(body)), StandardCharsets.UTF_8));
        }
    }

    public static String getResponseData(HttpResponse response) throws IOException, ParseException {
        String result = null;
        // The status is kept as text so that the success check below is a test on its first digit.
        String code = String.valueOf(response.getCode());
        if (response instanceof ClassicHttpResponse classicHttpResponse) {
            HttpEntity entity = classicHttpResponse.getEntity();
            if (entity != null) {
                result = EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        } else if (response instanceof SimpleHttpResponse simpleHttpResponse && simpleHttpResponse.getBodyBytes() != null) {
            result = new String(simpleHttpResponse.getBodyBytes(), StandardCharsets.UTF_8);
        }

        // normalize error status code and convert the response to standard json
        if (!code.startsWith("2")) {
            String reasonPhrase = response.getReasonPhrase();
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", code).put("data", result).put("msg", reasonPhrase);
            result = errorResult.toString();
        }

        // For a 2xx status this is the raw UTF-8 body, or null when the response carried none.
        return result;
    }

    public static void logExecutionTime(StopWatch stopWatch) {
        // skip logging when request logs are suppressed
        if (HttpLogSuppressor.isEnabled()) {
            return;
        }
        // The watch must already be stopped, because only finished timing intervals count toward
        // the total.
        long time = stopWatch.getTotalTimeMillis();
        String text = "请求接口耗时：" + time + "ms";
        if (time >= SLOW_REQUEST_MILLIS) {
            LOGGER.warn(text);
        } else {
            LOGGER.info(text);
        }
    }

    public static JSONObject buildHeader(String headers) {
        JSONObject headerJson;
        if (headers != null && !headers.isEmpty()) {
            headerJson = new JSONObject(headers);
        } else {
            headerJson = new JSONObject();
        }

        // The key check is case-sensitive, so a caller's lower-case content-type does not stop
        // application/json from being added under Content-Type.
        if (!headerJson.has("Content-Type")) {
            headerJson.put("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
        }
        return headerJson;
    }

}
