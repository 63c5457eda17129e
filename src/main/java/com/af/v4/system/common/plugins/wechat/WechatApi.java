/*
 * Builds the WeChat stable token URL from a base address that a system property can override.
 */
package com.af.v4.system.common.plugins.wechat;

/**
 * 微信接口地址
 */
public class WechatApi {

    /**
     * 可替换微信接口基础地址的 JVM 系统属性
     */
    public static final String BASE_URL_PROPERTY = "wechat.api.base-url";

    private static final String DEFAULT_BASE_URL = "https://api.weixin.qq.com";

    /**
     * @return 获取稳定版 access_token 的地址
     */
    public static String getAuthUrl() {
        // The base must not end in a slash, or the path gets a double slash.
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL) + "/cgi-bin/stable_token";
    }
}
