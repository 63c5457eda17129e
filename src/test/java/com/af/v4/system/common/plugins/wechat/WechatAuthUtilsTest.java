/*
 * Runs WechatAuthUtils against a local WechatTokenServer that accepts appid "wx-test" with secret
 * "s3cret" and issues tokens. Each test starts a new server and points WechatApi at it through a
 * system property. It then builds a new context with the in-memory RedisService, so cached tokens
 * never carry from one test to the next. The tests cover caching per org, missing parameters,
 * error answers carrying an errcode, and a force refresh that is not repeated straight away.
 */
package com.af.v4.system.common.plugins.wechat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import weixin.WechatTokenServer;

class WechatAuthUtilsTest {

    /**
     * Shared by the tests as the appid and secret the server accepts.
     */
    private final JSONObject params = new JSONObject().put("appid", "wx-test").put("secret", "s3cret");
    private WechatTokenServer server;
    private AnnotationConfigApplicationContext context;
    private WechatAuthUtils wechat;

    @BeforeEach
    void start() throws Exception {
        server = new WechatTokenServer("wx-test", "s3cret");
        // start() returns the server's base URL, set before the context exists so WechatAuthUtils
        // uses it.
        System.setProperty(WechatApi.BASE_URL_PROPERTY, server.start());
        context = new AnnotationConfigApplicationContext(RedisService.class, WechatAuthUtils.class);
        wechat = context.getBean(WechatAuthUtils.class);
    }

    @AfterEach
    void stop() {
        context.close();
        server.stop();
    }

    @Test
    void tokenIsCachedPerOrg() {
        String token = wechat.authorization("org-a", params);
        String other = wechat.authorization("org-b", params);
        // Each org has its own cache entry and its own token.
        assertNotEquals(token, other);
        // 服务停止后仍从缓存取得同一 token
        server.stop();
        assertEquals(token, wechat.authorization("org-a", params));
        assertEquals(other, wechat.authorization("org-b", params));
    }

    @Test
    void authorizationWithoutParamsThrows() {
        assertThrows(ServiceException.class, () -> wechat.authorization("org-a"));
        // Neither the org-only nor the no-argument overload supplies appid and secret, and both
        // throw.
        assertThrows(ServiceException.class, () -> wechat.authorization());
    }

    @Test
    void errcodeAnswerThrows() {
        ServiceException badAppid = assertThrows(ServiceException.class,
                () -> wechat.authorization("org-a", new JSONObject().put("appid", "other").put("secret", "s3cret")));
        // The exception message is the server's JSON answer, so its errcode can be read back:
        // 40013 for the wrong appid.
        assertEquals(40013, new JSONObject(badAppid.getMessage()).getInt("errcode"));
        ServiceException badSecret = assertThrows(ServiceException.class,
                () -> wechat.authorization(null, new JSONObject().put("appid", "wx-test").put("secret", "wrong")));
        assertEquals(40125, new JSONObject(badSecret.getMessage()).getInt("errcode"));
    }

    @Test
    void forceRefreshAtMostOnceInTwoMinutes() {
        String first = wechat.authorization(null, params);
        // The first force refresh drops the cached token, so the next call fetches a new one.
        wechat.forceRefreshToken(null);
        String second = wechat.authorization(null, params);
        assertNotEquals(first, second);
        // A second force refresh right after is ignored, and the cached second token stays.
        wechat.forceRefreshToken(null);
        assertEquals(second, wechat.authorization(null, params));
    }
}
