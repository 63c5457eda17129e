/*
 * Exact decimal arithmetic on numbers or numeric strings. Each operand becomes a BigDecimal
 * through its string form, and the overloads that take a scale round the raw result half-up.
 * Division without a scale uses a fixed 10 digits, so quotients that never terminate do not throw.
 */
package com.af.v4.system.common.plugins.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 精确计算工具类，操作数可以是数字或数字字符串
 */
public class CalculateUtil {

    /**
     * 不指定精度的除法所保留的小数位数（四舍五入）
     */
    private static final int DEFAULT_DIV_SCALE = 10;

    /**
     * String.valueOf keeps a double's printed form, so 0.1 stays 0.1 rather than its binary
     * expansion. A null operand becomes "null" and throws NumberFormatException.
     */
    private static BigDecimal toBigDecimal(Object o) {
        return new BigDecimal(String.valueOf(o));
    }

    public static BigDecimal add(Object o1, Object o2) {
        return toBigDecimal(o1).add(toBigDecimal(o2));
    }

    /**
     * 加法，结果按 scale 位小数四舍五入
     */
    public static BigDecimal add(Object o1, Object o2, Integer scale) {
        return add(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal sub(Object o1, Object o2) {
        return toBigDecimal(o1).subtract(toBigDecimal(o2));
    }

    /**
     * 减法，结果按 scale 位小数四舍五入
     */
    public static BigDecimal sub(Object o1, Object o2, Integer scale) {
        return sub(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal mul(Object o1, Object o2) {
        return toBigDecimal(o1).multiply(toBigDecimal(o2));
    }

    /**
     * 乘法，结果按 scale 位小数四舍五入
     */
    public static BigDecimal mul(Object o1, Object o2, Integer scale) {
        return mul(o1, o2).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 除法，结果保留 10 位小数（四舍五入），除不尽时不抛异常
     */
    public static BigDecimal div(Object o1, Object o2) {
        return div(o1, o2, DEFAULT_DIV_SCALE);
    }

    /**
     * 除法，结果按 scale 位小数四舍五入
     */
    public static BigDecimal div(Object o1, Object o2, Integer scale) {
        return div(o1, o2, scale.intValue(), RoundingMode.HALF_UP);
    }

    /**
     * 除法，结果按 scale 位小数及指定舍入方式取值
     */
    public static BigDecimal div(Object o1, Object o2, int scale, RoundingMode roundingMode) {
        // Example: div(1, 3) gives 0.3333333333 at scale 10. A zero divisor throws
        // ArithmeticException whatever the scale.
        return toBigDecimal(o1).divide(toBigDecimal(o2), scale, roundingMode);
    }
}
