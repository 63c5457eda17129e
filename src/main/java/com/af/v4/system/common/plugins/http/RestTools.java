package com.af.v4.system.common.plugins.http;

import com.af.v4.system.common.plugins.http.core.HttpConnectionPoolUtil;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.json.JSONObject;

/**
 * REST 请求工具类
 */
public class RestTools {

    /**
     * 以 JSON 格式发送 POST 请求
     *
     * @param url  请求地址
     * @param body 请求体
     * @return 响应内容
     */
    public static String post(String url, JSONObject body) {
        return HttpConnectionPoolUtil.request(body.toString(), HttpConnectionPoolUtil.buildHeader(null).toString(), null, new HttpPost(url));
    }
}
