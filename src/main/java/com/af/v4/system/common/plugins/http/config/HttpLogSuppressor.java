package com.af.v4.system.common.plugins.http.config;

/**
 * 请求日志开关
 * <p>
 * 由 JVM 系统属性 {@value #PROPERTY} 控制，为 true 时不输出请求日志
 */
public class HttpLogSuppressor {

    public static final String PROPERTY = "af.http.log.suppress";

    /**
     * @return 是否关闭请求日志
     */
    public static boolean isEnabled() {
        return Boolean.getBoolean(PROPERTY);
    }
}
