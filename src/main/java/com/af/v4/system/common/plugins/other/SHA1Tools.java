package com.af.v4.system.common.plugins.other;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA1 摘要算法工具类
 *
 * SHA1 是单向散列算法，不可逆。
 */
public class SHA1Tools {

    /**
     * SHA1 加密，返回 Hex 字符串
     *
     * @param data 待加密的数据
     * @return SHA1 Hex 字符串
     */
    public static String sha1(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            // 创建 SHA1 摘要算法实例
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // 对字符串进行摘要
            byte[] hash = sha1.digest(data.getBytes(StandardCharsets.UTF_8));
            // 转换为十六进制字符串
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * SHA1 加密，返回 Hex 字符串（sha1 的别名方法）
     *
     * @param data 待加密的数据
     * @return SHA1 Hex 字符串
     */
    public static String sha1Hex(String data) {
        return sha1(data);
    }

    /**
     * SHA1 加密，返回 Base64 字符串
     *
     * @param data 待加密的数据
     * @return SHA1 Base64 字符串
     */
    public static String sha1Base64(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * SHA1 加密，返回字节数组
     *
     * @param data 待加密的数据
     * @return SHA1 字节数组
     */
    public static byte[] sha1Bytes(String data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return sha1.digest(data.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * SHA1 加密二进制数据
     *
     * @param data 待加密的二进制数据
     * @return SHA1 Hex 字符串
     */
    public static String sha1FromBytes(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(data);
            return bytesToHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * 验证数据 SHA1 (Hex)
     *
     * @param data            待验证的数据
     * @param expectedSha1Hex 期望的 SHA1 Hex 值
     * @return 是否匹配
     */
    public static boolean verify(String data, String expectedSha1Hex) {
        if (data == null || expectedSha1Hex == null) {
            return false;
        }
        String actualSha1 = sha1(data);
        return expectedSha1Hex.equals(actualSha1);
    }

    /**
     * 验证数据 SHA1 (Base64)
     *
     * @param data              待验证的数据
     * @param expectedSha1Base64 期望的 SHA1 Base64 值
     * @return 是否匹配
     */
    public static boolean verifyBase64(String data, String expectedSha1Base64) {
        if (data == null || expectedSha1Base64 == null) {
            return false;
        }
        String actualSha1 = sha1Base64(data);
        return expectedSha1Base64.equals(actualSha1);
    }

    /**
     * 带盐值的 SHA1 加密
     * 注意：单独使用 SHA1 加盐不如 PBKDF2、bcrypt、scrypt 安全
     *
     * @param data 待加密的数据
     * @param salt 盐值
     * @return SHA1 Hex 字符串
     */
    public static String sha1WithSalt(String data, String salt) {
        if (data == null || salt == null) {
            return null;
        }
        String saltedData = data + salt;
        return sha1(saltedData);
    }

    /**
     * HMAC-SHA1 加密
     *
     * @param data 待加密的数据
     * @param key  密钥
     * @return HMAC-SHA1 Hex 字符串
     */
    public static String sha1HMAC(String data, String key) {
        if (data == null || key == null) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);

            // HMAC 算法实现
            // 1. 如果密钥长度大于块大小，先做哈希
            if (keyBytes.length > 64) {
                sha1.update(keyBytes);
                keyBytes = sha1.digest();
                sha1.reset();
            }

            // 2. 填充密钥
            byte[] ipad = new byte[64];
            byte[] opad = new byte[64];
            System.arraycopy(keyBytes, 0, ipad, 0, keyBytes.length);
            System.arraycopy(keyBytes, 0, opad, 0, keyBytes.length);

            // 3. 异或 ipad 和 opad
            for (int i = 0; i < 64; i++) {
                ipad[i] ^= 0x36;  // 内部填充
                opad[i] ^= 0x5c;  // 外部填充
            }

            // 4. 内部哈希: SHA1(K XOR ipad, message)
            sha1.update(ipad);
            sha1.update(dataBytes);
            byte[] innerHash = sha1.digest();
            sha1.reset();

            // 5. 外部哈希: SHA1(K XOR opad, H(K XOR ipad, message))
            sha1.update(opad);
            sha1.update(innerHash);
            byte[] hmac = sha1.digest();

            return bytesToHex(hmac);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * 文件 SHA1 校验（文件内容）
     *
     * @param fileData 文件字节数据
     * @return SHA1 Hex 字符串
     */
    public static String hashFile(byte[] fileData) {
        return sha1FromBytes(fileData);
    }

    /**
     * 文件 SHA1 校验（文件内容）- Base64 格式
     *
     * @param fileData 文件字节数据
     * @return SHA1 Base64 字符串
     */
    public static String hashFileBase64(byte[] fileData) {
        if (fileData == null || fileData.length == 0) {
            return null;
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(fileData);
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * 字节数组转 Hex 字符串
     *
     * @param bytes 字节数组
     * @return Hex 字符串
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
