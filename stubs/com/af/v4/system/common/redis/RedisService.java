/*
 * 替身（stand-in）：作者的 com.af.v4.system.common.redis 模块（Redis 缓存）在此无法获取，
 * 本文件是保存在内存中的 Spring 组件，只提供本库调用到的成员：
 * get、带过期秒数的 set、getOrDefault、delete，以及按 key 加锁执行的 syncLock。
 */
package com.af.v4.system.common.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * 缓存服务（内存实现）
 */
@Component
public class RedisService {

    private record Entry(Object value, long expireAt) {
    }

    private final Map<String, Entry> store = new ConcurrentHashMap<>();
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    /**
     * 获取缓存值，不存在或已过期时返回 null
     */
    public Object get(String key) {
        Entry entry = store.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() >= entry.expireAt) {
            store.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    /**
     * 获取缓存值，不存在时返回默认值
     */
    public Object getOrDefault(String key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * 设置缓存值
     *
     * @param timeout 过期时间（秒）
     */
    public void set(String key, Object value, long timeout) {
        store.put(key, new Entry(value, System.currentTimeMillis() + timeout * 1000));
    }

    /**
     * 删除缓存
     */
    public void delete(String key) {
        store.remove(key);
    }

    /**
     * 按 key 加锁执行，返回执行结果
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        lock.lock();
        try {
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }
}
