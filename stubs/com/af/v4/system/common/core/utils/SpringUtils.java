/*
 * 替身（stand-in）：作者的 com.af.v4.system.common.core 模块在此无法获取，
 * 本组件保存 Spring 的 ApplicationContext，只提供本库调用到的成员 getBean(Class)。
 */
package com.af.v4.system.common.core.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 工具类
 */
@Component
public class SpringUtils implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * 从 Spring 容器获取 Bean
     */
    public static <T> T getBean(Class<T> clazz) {
        if (context == null) {
            throw new IllegalStateException("Spring 容器尚未启动");
        }
        return context.getBean(clazz);
    }
}
