/*
 * Obtains a WeChat access token by posting the appid, the secret and a force-refresh flag to the
 * WeChat auth URL, then returns the token with its lifetime cut short. The RedisService is passed
 * to the AuthTools base, which getToken, getName and supportsParameterlessAuth override.
 */
package com.af.v4.system.common.plugins.wechat;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.auth.AuthTools;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 微信认证相关
 */
@Component
public class WechatAuthUtils extends AuthTools<JSONObject, String> {
    static final Logger LOGGER = LoggerFactory.getLogger(WechatAuthUtils.class);

    public WechatAuthUtils(RedisService redisService) { super(redisService); }

    @Override
    protected AuthResult getToken(String orgId, JSONObject authParams) {
        // org.json's getString throws a JSONException when appid or secret is missing, so both are
        // required in authParams.
        String appid = authParams.getString("appid");
        String secret = authParams.getString("secret");
        // A missing or non-boolean forceRefresh falls back to false.
        Boolean forceRefresh = authParams.optBoolean("forceRefresh", false);
        // 请求微信接口获取access_token
        JSONObject content = new JSONObject();
        content.put("grant_type", "client_credential");
        content.put("appid", appid);
        content.put("secret", secret);
        content.put("force_refresh", forceRefresh);
        JSONObject result = new JSONObject(RestTools.post(WechatApi.getAuthUrl(), content));
        // Any response that contains errcode fails the call, and the whole response text becomes
        // the exception message.
        if (result.has("errcode")) {
            throw new ServiceException(result.toString());
        }
        String accessToken = result.getString("access_token");
        // For example, an expires_in of 7200 becomes a lifetime of 7020 seconds after the
        // 180-second margin.
        int expiresIn = result.getInt("expires_in");
        // 有效期提前180秒
        return new AuthResult(accessToken, expiresIn - 180);
    }

    @Override
    protected String getName() {
        return "Wechat";
    }

    @Override
    protected boolean supportsParameterlessAuth() {
        // Returning false tells the base class that WeChat tokens cannot be fetched without the
        // appid and secret parameters.
        return false;
    }
}
