/*
 * Caches third-party auth tokens in Redis per organization and calls the subclass's getToken only
 * when no cached token exists. authorization reads the cache first, then takes a Redis lock named
 * by the same cache key, rechecks, fetches and stores the token with its expiry. forceRefreshToken
 * shares that lock and key. It deletes the cached token at most once per two-minute window,
 * tracked by a separate timestamp key. Subclasses provide getName, which prefixes every key, and
 * getToken; supportsParameterlessAuth decides whether null parameters are accepted.
 */
package com.af.v4.system.common.plugins.auth;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>三方平台鉴权工具类</p>
 *
 * @param <T> 鉴权参数信息
 * @param <R> 鉴权获取到的信息
 */
public abstract class AuthTools<T, R> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthTools.class);

    /**
     * 所属组织未填充时，使用的组织名称
     */
    private static final String PUBLIC_ORG_NAME = "Public";
    /**
     * Holds both the token entries and the last-forced-delete timestamps.
     */
    private final RedisService redisService;

    protected AuthTools(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * <p>鉴权</p>
     *
     * @param orgId      组织ID
     * @param authParams 鉴权所需信息
     * @return 鉴权结果
     */
    public final R authorization(String orgId, T authParams) {
        // Null parameters are rejected only when a subclass overrides supportsParameterlessAuth to
        // return false, which also makes the one- and zero-argument overloads throw.
        if (!supportsParameterlessAuth() && authParams == null) {
            throw new ServiceException("不支持无参鉴权");
        }

        // 不填写组织ID时，使用默认的组织名称
        if (orgId == null) {
            // With getName returning "X", a null orgId yields the key "XToken@Public".
            orgId = PUBLIC_ORG_NAME;
        }

        // 获取Redis中的鉴权结果，不存在则进行鉴权
        String key = getTokenCacheKey(orgId);
        // Unchecked cast: whatever object sits under the key is returned as R.
        R tokenObj = (R) redisService.get(key);

        LOGGER.info("{}:获取现有token[{}]的结果:{}", getName(), key, tokenObj);

        // token存在时，直接返回
        if (tokenObj != null) {
            return tokenObj;
        }

        // 同步加锁执行Token获取，防止同时运行导致重复鉴权
        String finalName = orgId;
        // Another caller may have stored a token while this one waited for the lock, so the value
        // is read again inside it to avoid a second getToken call.
        return redisService.syncLock(key, () -> {
                    // 再次检查Token是否已存在
                    R newTokenObj = (R) redisService.get(key);

                    if (newTokenObj != null) {
                        LOGGER.info("{}:获取现有token[{}]的结果:{}", getName(), key, newTokenObj);
                        return newTokenObj;
                    }

                    LOGGER.info("{}平台：{}:进行鉴权操作", getName(), key);

                    // 执行实际的token鉴权
                    AuthResult result = getToken(finalName, authParams);
                    // expiresIn is the entry's time-to-live, in the same unit as the 5 * 60 passed
                    // for five minutes below.
                    redisService.set(key, result.value, result.expiresIn);
                    return result.value;
                }
        );
    }

    /**
     * <p>无参鉴权</p>
     *
     * @param orgId 组织ID
     * @return 鉴权结果
     */
    public final R authorization(String orgId) {
        return authorization(orgId, null);
    }

    /**
     * <p>默认鉴权</p>
     *
     * @return 鉴权结果
     */
    public final R authorization() {
        return authorization(null);
    }

    /**
     * <p>获取Token</p>
     *
     * @param name       组织ID
     * @param authParams 鉴权参数信息
     * @return 鉴权结果
     */
    protected abstract AuthResult getToken(String name, T authParams);

    /**
     * <p>强制刷新Token</p>
     * <p>2分钟内仅允许一次强制刷新</p>
     *
     * @param orgId 组织ID
     */
    public final void forceRefreshToken(String orgId) {
        if (orgId == null) {
            orgId = PUBLIC_ORG_NAME;
        }

        String key = getTokenCacheKey(orgId);
        String finalName = orgId;
        // Locking on the token key keeps the deletion from interleaving with a fetch running in
        // authorization.
        redisService.syncLock(key, () -> {
            String timeKey = getTokenLastDeleteTimeCacheKey(finalName);
            // 获取上次删除的时间，如果为0则表示没有删除记录
            long lastDeleteTimeValue = Long.parseLong((String) redisService.getOrDefault(timeKey, "0"));

            long now = System.currentTimeMillis();
            // 上次删除距现在小于2分钟，则不删除
            if (lastDeleteTimeValue != 0 && now - lastDeleteTimeValue < 2 * 60 * 1000) {
                return null;
            }
            // 强制从缓存中删除，下次使用时就回触发重新鉴权结果
            redisService.delete(key);
            // 仅缓存5分钟
            redisService.set(timeKey, String.valueOf(now), 5 * 60);

            return null;
        });
    }

    /**
     * <p>获取Token信息缓存的key</p>
     *
     * @param name 组织ID
     * @return 缓存key
     */
    private String getTokenCacheKey(String name) {
        return getName() + "Token@" + name;
    }

    /**
     * <p>获取Token上次强制删除时间缓存的key</p>
     *
     * @param name 组织ID
     * @return 缓存key
     */
    private String getTokenLastDeleteTimeCacheKey(String name) {
        return getName() + "TokenLastDeleteTime@" + name;
    }

    /**
     * <p>获取定制鉴权工具名称</p>
     *
     * @return 名称
     */
    protected abstract String getName();


    /**
     * <p>鉴权结果类</p>
     *
     * @desc 定义Token鉴权返回结果
     */
    protected final class AuthResult {

        /**
         * Returned to callers and cached as-is.
         */
        private final R value;
        private final Integer expiresIn;

        public AuthResult(R value, Integer expiresIn) {
            this.value = value;
            this.expiresIn = expiresIn;
        }
    }

    /**
     * <p>该鉴权工具是否支持无参鉴权</p>
     *
     * @return 是否支持无参鉴权
     */
    protected boolean supportsParameterlessAuth() {
        // The default accepts null authParams.
        return true;
    }

}
