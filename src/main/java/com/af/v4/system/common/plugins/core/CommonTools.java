/*
 * Static helpers that each stand alone: building an object by reflection from a class name and a
 * JSON array of constructor arguments, UUID strings, MD5 hashing and key-appended MD5 signing with
 * a matching verify step, random integers, decimal arithmetic passed on to CalculateUtil, quoted
 * comma-joined lists, query-string parsing, placeholder filling and cutting text at a delimiter.
 * No state is shared. The only links between methods are overloads that forward to a fuller form
 * and MD5Verify, which recomputes a signature through MD5Sign.
 */
package com.af.v4.system.common.plugins.core;

import cn.hutool.core.lang.UUID;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义常用工具类。
 * 提供反射实例化对象、UUID生成等常用功能。
 */
public class CommonTools {
    /**
     * 反射实例化类对象。
     *
     * @param param 构造方法参数值的json数组
     * @param className 需要实例化对象的类的全类名
     * @return 返回实例化的对象
     */
    public static Object getInstance(String className, JSONArray param){
        Class<?> classInstance;
        try {
            classInstance = Class.forName(className);
        } catch (Exception e) {
            // A ClassNotFoundException is rethrown unchecked, so callers never handle checked
            // reflection errors.
            throw new RuntimeException(e);
        }
        // A null or empty argument array selects the no-arg constructor. setAccessible lets a
        // private constructor be used too.
        if (param == null || param.isEmpty()) {
            Constructor<?> constructor;
            try {
                constructor = classInstance.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }


        Object[] objects = new Object[param.length()];
        Class<?>[] paramClasses = new Class[param.length()];
        for (int i = 0; i < param.length(); i++) {
            objects[i] = param.get(i);
            Class<?> clazz = objects[i].getClass();
            try {
                // 包装类型取其对应的基本类型
                Field f = clazz.getDeclaredField("TYPE");
                paramClasses[i] = (Class<?>) f.get(null);
            } catch (NoSuchFieldException e) {
                paramClasses[i] = clazz;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        Constructor<?> constructor;
        try {
            // The lookup needs exact parameter types with no widening or supertypes. Arguments [5,
            // "a"] find only a constructor (int, String). A constructor taking Integer or Object
            // does not match, and the NoSuchMethodException is rethrown unchecked.
            constructor = classInstance.getDeclaredConstructor(paramClasses);
            constructor.setAccessible(true);
            return constructor.newInstance(objects);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 反射实例化类对象。
     *
     * @param className 需要实例化对象的类的全类名
     * @return 返回实例化的对象
     */
    public static Object getInstance(String className) {
        return getInstance(className, null);
    }

    public static String getUUID(Boolean isSimple) {
        // true gives the 32-character form without hyphens and false the 36-character hyphenated
        // form. A null Boolean fails when it is unboxed.
        return UUID.fastUUID().toString(isSimple);
    }

    public static String getUUID() {
        return getUUID(false);
    }

    /**
     * 对字符串进行MD5加密
     *
     * @param param 待加密的字符串
     * @return 加密后的字符串
     */
    public static String md5(String param) {
        MD5 md5 = MD5.create();
        // A fresh digester is made on each call, so calls share no state.
        return md5.digestHex(param);
    }

    /**
     * 使用指定的盐对字符串进行MD5加密
     *
     * @param param 待加密的字符串
     * @param salt 加密盐
     * @return 加密后的字符串
     */
    public static String md5(String param,String salt) {
        MD5 md5 = MD5.create();
        // The salt is encoded as UTF-8. A null salt throws before any hashing.
        md5.setSalt(salt.getBytes(StandardCharsets.UTF_8));
        return md5.digestHex(param);
    }

    /**
     * 对字符串进行MD5签名
     *
     * @param text     待签名的字符串
     * @param key      签名密钥
     * @param charset  字符编码
     * @param length   签名长度
     * @param upperCase 是否返回大写
     * @return 签名后的字符串
     */
    public static String MD5Sign(String text, String key, String charset, int length, boolean upperCase) {
        try {
            // 将待签名的字符串与密钥拼接
            String signText = text + key;
            // 计算MD5值
            String md5Hex = DigestUtils.md5Hex(signText.getBytes(charset));
            // 如果长度大于0且小于32，则截取指定长度的字符串
            if (length > 0 && length < 32) {
                md5Hex = md5Hex.substring(0, length);
            }
            // 根据标志返回大写或小写结果
            return upperCase ? md5Hex.toUpperCase() : md5Hex.toLowerCase();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("MD5加签过程中出现错误", e);
        }
    }

    /**
     * 验证MD5签名
     *
     * @param content  原始内容
     * @param key      签名密钥
     * @param charset  字符编码
     * @param length   签名长度
     * @param upperCase 是否使用大写签名
     * @param sign     待验证的签名
     * @return 验证结果，true表示验证通过，false表示验证失败
     */
    public static boolean MD5Verify(String content, String key, String charset, int length, boolean upperCase, String sign) {
        // 计算签名
        String calculatedSign = MD5Sign(content, key, charset, length, upperCase);
        // 比较计算得到的签名与待验证的签名是否一致
        return calculatedSign.equals(sign);
    }

    public static int getRandomNumber(Integer min, Integer max) {
        // The upper bound of randomInt is exclusive, so adding 1 makes max inclusive: (1, 6)
        // yields 1 to 6.
        return RandomUtil.randomInt(min, max + 1);
    }

    public static boolean isNumeric (String str) {
        return NumberUtil.isNumeric(str);
    }

    public static BigDecimal add(Object o1, Object o2) {
        return CalculateUtil.add(o1, o2);
    }

    public static BigDecimal add(Object o1, Object o2, Integer scale) {
        return CalculateUtil.add(o1, o2, scale);
    }

    public static BigDecimal sub(Object o1, Object o2) {
        return CalculateUtil.sub(o1, o2);
    }

    public static BigDecimal sub(Object o1, Object o2, Integer scale) {
        return CalculateUtil.sub(o1, o2, scale);
    }

    public static BigDecimal mul(Object o1, Object o2) {
        return CalculateUtil.mul(o1, o2);
    }

    public static BigDecimal mul(Object o1, Object o2, Integer scale) {
        return CalculateUtil.mul(o1, o2, scale);
    }

    public static BigDecimal div(Object o1, Object o2) {
        return CalculateUtil.div(o1, o2);
    }

    public static BigDecimal div(Object o1, Object o2, Integer scale) {
        return CalculateUtil.div(o1, o2,scale);
    }

    public static BigDecimal divUp(Object o1, Object o2, Integer scale) {
        // Rounding mode UP rounds away from zero at the given scale, and scale must not be null.
        return CalculateUtil.div(o1, o2,scale.intValue(), RoundingMode.UP);
    }

    public static JSONArray split(String str, String separator) {
        return new JSONArray(StrUtil.split(str,  separator));
    }

    public static JSONObject url2json(String urlParams){
        JSONObject result = new JSONObject();
        // Values are not URL-decoded. "a=b=c" stores "b" under "a", and both "a" and "a=" store
        // "". An empty input stores "" under the key "". A repeated key keeps its last value.
        String[] split = urlParams.split("&");
        for (String entry : split) {
            String[] mapEntry = entry.split("=");
            String value = mapEntry.length > 1 ? mapEntry[1] : "";
            result.put(mapEntry[0],value);
        }
        return result;
    }

    public static boolean isContains(String str, String searchStr) {
        return StrUtil.contains(str, searchStr);
    }

    public static String union(JSONArray array) {
        StringBuilder result = new StringBuilder();
        // Each item is wrapped in single quotes and the trailing comma is removed, so [1, "x"]
        // becomes '1','x'. An empty array gives "".
        array.forEach(item->result.append("'").append(item).append("',"));
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    public static String union(String[] array) {
        StringBuilder result = new StringBuilder();
        for (String item : array) {
            result.append("'").append(item).append("',");
        }
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    public static String union(JSONArray array,String column) {
        StringBuilder result = new StringBuilder();
        // Every item must be a JSONObject or the cast throws. Items without the column are
        // skipped, and when none match the result is null rather than "".
        array.forEach(item->{
            if (((JSONObject) item).has(column)) {
                result.append("'").append(((JSONObject) item).get(column)).append("',");
            }
        });
        if (!result.isEmpty()) {
            result.deleteCharAt(result.length() - 1);
            return result.toString();
        }
        return null;
    }

    public static String union(ArrayList<?> list) {
        // This early return means deleteCharAt below never runs on an empty builder.
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Object item : list) {
            result.append("'").append(item).append("',");
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

    public static String formatStrByParams(String str,JSONObject params) {
        Set<String> keys = params.keySet();
        for (String key : keys) {
            // Each {key} is replaced by the value's toString, and placeholders with no matching
            // key stay as they are. Keys are handled in keySet order, so a value that itself
            // contains {other} may be replaced again by a later key.
            str = str.replace("{" + key + "}", params.get(key).toString());
        }
        return str;
    }

    /**
     * 按给定字符串中第一次出现的指定分隔符提取其之前或之后的内容。
     * 如果分隔符不存在于字符串中或位于末尾，则根据 keepOriginalIfNotFound 参数决定返回整个字符串还是空字符串。
     *
     * @param input String，输入字符串，包含要查找的分隔符。
     * @param delimiter String，作为分割点的分隔符。
     * @param after boolean，如果为 true，则返回分隔符之后的部分；否则，返回分隔符之前的部分。
     * @param keepOriginalIfNotFound boolean，如果为 true，当分隔符不存在时保留原始字符串；否则，返回空字符串。
     * @return String，提取出的内容或处理后的字符串。
     */
    public static String substringAroundFirst(String input, String delimiter, boolean after, boolean keepOriginalIfNotFound) {
        // A null or empty delimiter returns the input unchanged, whatever the flags are.
        if (input == null || delimiter == null || delimiter.isEmpty()) {
            return input;
        }

        int index = input.indexOf(delimiter);
        // A delimiter at the very end counts as not found even when the part before it is wanted.
        // For "ab:" with ":", index 2 plus length 1 reaches length 3, so the result is "ab:" or
        // "".
        if (index == -1 || index + delimiter.length() >= input.length()) {
            return keepOriginalIfNotFound ? input : "";
        }

        // For "k=v=w" with "=", the after part is "v=w" and the before part is "k".
        return after ? input.substring(index + delimiter.length()) : input.substring(0, index);
    }

}
