/*
 * 替身（stand-in）：作者的 com.af.v4.system.common.core 模块在此无法获取，
 * 本文件只提供本库调用到的成员：LiuLi 配置中心代理接口 get(name)。
 */
package com.af.v4.system.common.core.proxy.liuli;

import org.json.JSONObject;

/**
 * LiuLi 配置中心代理
 */
public interface ILiuLiConfigServiceProxy {

    /**
     * 获取配置
     *
     * @param name 配置名
     * @return 配置内容，不存在时为 null
     */
    JSONObject get(String name);
}
