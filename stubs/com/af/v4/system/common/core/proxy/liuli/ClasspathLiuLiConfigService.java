/*
 * 替身（stand-in）：LiuLi 配置中心在此无法访问，
 * 本组件从 classpath 的 liuli/<name>.json 读取名为 name 的配置，没有时返回 null。
 */
package com.af.v4.system.common.core.proxy.liuli;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 以 classpath 文件代替 LiuLi 配置中心
 */
@Component
public class ClasspathLiuLiConfigService implements ILiuLiConfigServiceProxy {

    @Override
    public JSONObject get(String name) {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("liuli/" + name + ".json")) {
            return in == null ? null : new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
