/*
 * Masks sensitive text values and encrypts or decrypts strings with AES. applyMaskingStrategy
 * picks a strategy, either the one passed in or one inferred from the field name by inferStrategy,
 * and sends the value to a private mask helper chosen by that strategy. Any exception thrown
 * during masking is turned into a fixed placeholder. The AES methods are separate from masking and
 * share only the key and the transformation string, both read once when the class loads. No
 * mutable state is kept, so the static methods can be called in any order.
 */
package com.af.v4.system.common.plugins.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 敏感数据脱敏增强工具类
 * <p>
 * 提供按策略或按字段名推断的脱敏，以及 AES 加解密。
 */
public class SensitiveDataEnhancer {

    private static final Logger log = LoggerFactory.getLogger(SensitiveDataEnhancer.class);

    /**
     * AES 密钥（JVM 系统属性 af.security.aes-key，16、24 或 32 字节；未设置时加解密失败）
     */
    public static final String AES_KEY = System.getProperty("af.security.aes-key", "");

    /**
     * AES 加密算法 ECB 模式 PKCS5Padding 填充
     */
    private static final String AES_ALGORITHM = "AES/ECB/PKCS5Padding";

    // 常用正则
    private static final Pattern DIGITS_ONLY_PATTERN = Pattern.compile("\\D");
    /**
     * Matches a whole single-line value, so replaceAll swaps the entire original, including
     * separators such as dashes or spaces, for the masked digit string.
     */
    private static final Pattern PHONE_FORMAT_PATTERN = Pattern.compile("^.+$");
    /**
     * Requires exactly 17 digits followed by a digit or uppercase X when used with matches().
     */
    private static final Pattern ID_NUMBER_PATTERN = Pattern.compile("\\d{17}[\\dX]");

    // 策略关键词集合
    private static final Set<String> NAME_STRATEGIES  = Set.of(
            "name", "姓名", "xingming", "username", "realname", "nickname"
    );
    /**
     * Each keyword set is tested as a substring of the lowercased field name; lowercasing does not
     * change the Chinese entries.
     */
    private static final Set<String> PHONE_STRATEGIES = Set.of(
            "phone", "mobile", "手机", "电话", "shouji", "telephone"
    );
    private static final Set<String> ADDRESS_STRATEGIES = Set.of(
            "address", "addr", "地址", "dizhi", "location"
    );
    private static final Set<String> ID_STRATEGIES = Set.of(
            "idnumber", "idcard", "身份证", "sfz", "cardnumber"
    );

    /**
     * 统一的脱敏方法
     *
     * @param fieldName     字段名（未指定策略时用于推断脱敏策略）
     * @param originalValue 原始值
     * @param strategy      指定的脱敏策略，若为空则根据字段名推断
     * @return 脱敏后的结果
     */
    public static String applyMaskingStrategy(String fieldName, String originalValue, String strategy) {
        // Null and empty values are returned unchanged, so callers get back exactly what they
        // passed in.
        if (originalValue == null || originalValue.isEmpty()) {
            return originalValue;
        }

        // 如果没有指定策略，则根据字段名称推断脱敏规则
        String actualStrategy = (strategy != null) ? strategy : inferStrategy(fieldName);
        try {
            // An explicit strategy is only lowercased, not normalised, so values such as
            // "username" or "姓名" fall to maskDefault; only inferStrategy maps keywords onto the
            // case labels.
            return switch (actualStrategy.toLowerCase()) {
                case "name" -> maskUserName(originalValue);
                case "phone", "mobile" -> maskPhone(originalValue);
                case "address", "addr" -> maskAddress(originalValue);
                case "idnumber", "idcard" -> maskIdNumber(originalValue);
                default -> maskDefault(originalValue);
            };
        } catch (Exception e) {
            // 避免脱敏过程中的异常影响主流程
            log.error("", fieldName, actualStrategy, e);
            // The fixed placeholder hides the value entirely rather than exposing any part of the
            // original.
            return "**MASKED**";
        }
    }

    /**
     * 根据字段名称推断脱敏策略
     *
     * @param fieldName 字段名
     * @return 推断的策略
     */
    public static String inferStrategy(String fieldName) {
        String lower = fieldName.toLowerCase();
        // Checks run in order name, phone, address, id, and the first hit wins; "phonename"
        // contains "name" and is masked as a name.
        if (NAME_STRATEGIES.stream().anyMatch(lower::contains)) {
            return "name";
        }
        if (PHONE_STRATEGIES.stream().anyMatch(lower::contains)) {
            return "phone";
        }
        if (ADDRESS_STRATEGIES.stream().anyMatch(lower::contains)) {
            return "address";
        }
        if (ID_STRATEGIES.stream().anyMatch(lower::contains)) {
            return "idnumber";
        }
        return "default";
    }

    private static String maskUserName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }

        int length = name.length();

        // 根据不同的长度使用不同的策略进行姓名脱敏
        return switch (length) {
            // Example: "张三" becomes "*三", and "欧阳娜娜" becomes "欧**娜".
            case 1 -> name;  // 单字姓名不进行脱敏，保留原样
            case 2 -> "*" + name.charAt(1);  // 双字姓名，仅显示后一个字
            default -> name.charAt(0) + "*".repeat(length - 2) + name.charAt(length - 1);  // 保留首尾字符
        };
    }

    /**
     * 手机号脱敏显示
     * 根据不同长度的手机号采用不同脱敏策略，保留部分显示信息
     *
     * @param phone 手机号码
     * @return 脱敏后的手机号码
     */
    private static String maskPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return phone;
        }

        // 只保留数字的手机号字符串
        String digitsOnly = DIGITS_ONLY_PATTERN.matcher(phone).replaceAll("");
        // The branch below depends on the digit count, not on the raw string length;
        // "138-1234-5678" has 11 digits.
        int length = digitsOnly.length();

        if (length < 4) {
            // 不足4位数字时不处理，直接返回原数据
            return phone;
        }

        return switch (length) {
            // Example with 6 digits, "123456": prefix "12", 3 stars, suffix "6", giving "12***6",
            // the same length as the digit string.
            case 4, 5, 6, 7 -> {
                // 保留前2位和最后一位，中间用 * 补齐
                String prefix = digitsOnly.substring(0, 2);
                String suffix = digitsOnly.substring(length - 1);
                yield PHONE_FORMAT_PATTERN
                        .matcher(phone)
                        .replaceAll(prefix + "*".repeat(length - 3) + suffix);
            }
            // Example: "138-1234-5678" has 11 digits and becomes "138****78"; the output always
            // has 9 characters, whatever the digit count.
            case 8, 9, 10, 11 -> {
                // 保留前3位和最后2位，中间使用4个*补齐
                String prefix = digitsOnly.substring(0, 3);
                String suffix = digitsOnly.substring(length - 2);
                yield PHONE_FORMAT_PATTERN
                        .matcher(phone)
                        .replaceAll(prefix + "****" + suffix);
            }
            // Example with 13 digits, "8613812345678": the result is "861****5678".
            default -> {
                // 超过 11 位：保留前3位和最后4位，中间使用4个*补齐
                String prefix = digitsOnly.substring(0, 3);
                String suffix = digitsOnly.substring(length - 4);
                yield PHONE_FORMAT_PATTERN
                        .matcher(phone)
                        .replaceAll(prefix + "****" + suffix);
            }
        };
    }

    /**
     * 身份证号脱敏：保留前 6 位和末尾部分，中间用 * 替换
     *
     * @param idNumber 身份证号
     * @return 脱敏后的身份证号
     */
    private static String maskIdNumber(String idNumber) {
        if (idNumber == null || idNumber.isEmpty()) {
            return idNumber;
        }

        int length = idNumber.length();
        // 身份证号一般为 15 位或 18 位
        return switch (length) {
            // Example: "110105800101123" becomes "110105******123", keeping the original length of
            // 15.
            case 15 -> {
                // 15位身份证：保留前6位和后3位
                yield idNumber.substring(0, 6) + "*".repeat(6) + idNumber.substring(12);
            }
            // The output is the first 6 characters, 8 stars, and the last 4, such as
            // "110105********123X", whether or not the value passes ID_NUMBER_PATTERN.
            case 18 -> {
                if (ID_NUMBER_PATTERN.matcher(idNumber).matches()) {
                    // 前6+中间8+后4脱敏
                    yield idNumber.substring(0, 6) + "*".repeat(8) + idNumber.substring(14);
                } else {
                    yield idNumber.substring(0, 6) + "*".repeat(8) + idNumber.substring(14);
                }
            }
            // Example with length 12: stars = min(8, max(1, 2)) = 2 and the suffix starts at
            // max(7, 8) = 8, so 6 + 2 + 4 characters are kept. With length 10, index 6 is dropped
            // and 1 star is inserted. Values shorter than 10 are returned as they are.
            default -> {
                // 如果身份证号长度异常，仍尝试保留前后部分
                yield (idNumber.length() >= 10) ? (
                        idNumber.substring(0, 6)
                                + "*".repeat(Math.min(8, Math.max(1, idNumber.length() - 10)))
                                + idNumber.substring(Math.max(7, idNumber.length() - 4))
                ) : idNumber;
            }
        };
    }

    /**
     * 地址脱敏显示
     * 根据地址长度进行不同程度的信息保留，过短的地址原样返回
     *
     * @param address 地址信息
     * @return 脱敏后的地址信息
     */
    private static String maskAddress(String address) {
        if (address == null || address.isEmpty()) {
            return address;
        }

        int length = address.length();
        // 根据不同长度地址采用不同的脱敏策略
        return switch (length) {
            case 1, 2, 3 -> address;
            // The result is always 5 characters long, so the true length of a 4 to 6 character
            // address is hidden.
            case 4, 5, 6 -> address.substring(0, 2) + "***";
            // Example: "ABCDEFGH" becomes "ABC***GH".
            case 7, 8, 9, 10 -> address.substring(0, 3) + "***" + address.substring(length - 2);
            default -> address.substring(0, 4) + "***" + address.substring(length - 3);
        };
    }

    private static String maskDefault(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        int length = value.length();
        return switch (length) {
            // Values of 1 or 2 characters are fully starred, so nothing of them shows.
            case 1, 2 -> "*".repeat(length);
            case 3, 4, 5, 6 -> value.charAt(0) + "*".repeat(length - 2) + value.charAt(length - 1);
            // Example: "abcdefghi" (9 characters) becomes "ab*****hi", which keeps the original
            // length.
            default -> value.substring(0, 2) + "*".repeat(length - 4) + value.substring(length - 2);
        };
    }

    /**
     * 判断字符串是否为空或空白
     *
     * @param input 待判断的字符串
     * @return true：空或空白，false：非空
     */
    private static boolean isNullOrBlank(String input) {
        // Whitespace-only strings count as blank, so the AES methods return null for them instead
        // of processing them.
        return input == null || input.isBlank();
    }

    /**
     * AES 加密
     *
     * @param input 待加密的字符串
     * @return 加密后的 Base64 字符串
     */
    public static String aesEncrypt(String input) throws Exception {
        // The key bytes must be 16, 24 or 32 long; any other length makes cipher.init throw, and
        // that exception reaches the caller.
        if (isNullOrBlank(input)) {
            return null;
        }
        // 1. 从密钥字符串创建密钥
        SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        // 2. 获取 Cipher 实例
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        // 3. 初始化加密模式
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        // 4. 对数据加密
        byte[] encryptedBytes = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        // 5. 使用Base64编码加密数据
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    /**
     * AES 解密
     *
     * @param encrypted 待解密的 Base64 字符串
     * @return 解密后的原文
     */
    public static String aesDecrypt(String encrypted) throws Exception {
        if (isNullOrBlank(encrypted)) {
            return null;
        }
        // A bad Base64 string, a wrong key or a padding failure is caught here, logged, and then
        // rethrown unchanged.
        try {
            // 1. 从密钥字符串创建密钥
            SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.UTF_8), "AES");
            // 2. 获取 Cipher 实例
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            // 3. 初始化解密模式
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // 4. 使用Base64解码加密数据
            byte[] encryptedBytes = Base64.getDecoder().decode(encrypted);
            // 5. 使用Cipher对加密数据进行解密
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            // 6. 将解密后的字节数组转为字符串
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.error("AES解密失败，可能是数据格式错误或密钥不匹配", e);
            // 重新抛出异常，由调用方决定如何处理
            throw e;
        }
    }
}
