package com.af.v4.system.common.plugins.core;

import java.util.regex.Pattern;

/**
 * 数字相关工具类
 */
public class NumberUtil {

    private static final Pattern NUMERIC_PATTERN = Pattern.compile("-?\\d+(\\.\\d+)?");

    /**
     * 判断字符串是否为普通十进制数字，如 "12"、"-3.50"
     *
     * @param str 字符串
     * @return 是否为数字，null 与空串返回 false
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC_PATTERN.matcher(str).matches();
    }
}
