/*
 * Drives SubstitutionCipherUtil, whose cipher tables are static and reloaded on refresh from the
 * "cipherTableConfig" entry of the config proxy. A small Spring context registers SpringUtils and
 * a proxy bean that hands back whatever the static config field holds at call time, so load swaps
 * the field and then refreshes. The loaded tables are shared, so every test loads its own config
 * first rather than relying on test order. The tests cover the cipher format, version lookup,
 * decryption of old versions, error cases, concurrent refresh, and that a failed refresh keeps the
 * prior tables.
 */
package com.af.v4.system.common.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.proxy.liuli.ILiuLiConfigServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;

import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SubstitutionCipherUtilTest {

    /**
     * Each table maps one plaintext character to a four-character code. A valid code starts with a
     * lowercase letter and continues with letters or digits, as the init errors below show.
     */
    private static final JSONObject V1 = new JSONObject().put("张", "abc1").put("三", "b2C3").put("1", "c9z9");
    private static final JSONObject V2 = new JSONObject().put("张", "zz01").put("三", "zz02").put("1", "zz03");
    /** 配置中心当前返回的 cipherTableConfig */
    private static JSONObject config;
    /**
     * Built once for the whole class and closed after all tests, so every test shares the same
     * proxy bean.
     */
    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startHost() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(SpringUtils.class);
        // The lambda reads config on each call, so later loads are seen without rebuilding the
        // context; any other name yields null.
        context.registerBean(ILiuLiConfigServiceProxy.class, () -> name -> "cipherTableConfig".equals(name) ? config : null);
        context.refresh();
    }

    @AfterAll
    static void stopHost() {
        context.close();
    }

    private static void load(JSONObject cfg) {
        config = cfg;
        SubstitutionCipherUtil.refresh();
    }

    private static JSONObject valid(String enableVersion) {
        // enableVersion picks the table used to encrypt; the other keys are versioned tables, all
        // kept for decryption.
        return new JSONObject().put("enableVersion", enableVersion).put("v1", V1).put("v2", V2);
    }

    @Test
    void encryptAndDecrypt() {
        load(valid("v1"));
        String cipher = SubstitutionCipherUtil.encrypt("张三1x");
        // The version prefix comes first, then each mapped character becomes its 4-character code;
        // "x" has no entry and passes through as is.
        assertEquals("v1:abc1b2C3c9z9x", cipher);
        assertEquals("张三1x", SubstitutionCipherUtil.decrypt(cipher));
        assertTrue(SubstitutionCipherUtil.equalsCipher("张三1x", cipher));
        // True because the cipher decodes to "张三1x", not "张三".
        assertTrue(SubstitutionCipherUtil.hasCipherChanged("张三", cipher));
        // A null plaintext matches an empty cipher but not a real one.
        assertTrue(SubstitutionCipherUtil.equalsCipher(null, ""));
        assertFalse(SubstitutionCipherUtil.equalsCipher(null, cipher));
        assertTrue(SubstitutionCipherUtil.isStrictCipher("v1:abc1b2C3"));
        // A trailing "x" is not a whole 4-character code, so the full cipher is not strict even
        // though it decrypts.
        assertFalse(SubstitutionCipherUtil.isStrictCipher(cipher));
        // An unknown version fails strictness although the body matches v1 codes.
        assertFalse(SubstitutionCipherUtil.isStrictCipher("v9:abc1b2C3"));
        // Empty input gives empty output with no version prefix.
        assertEquals("", SubstitutionCipherUtil.encrypt(""));
    }

    @Test
    void versionsAndMaps() {
        load(valid("v1"));
        assertTrue(SubstitutionCipherUtil.isInitialized());
        assertEquals("v1", SubstitutionCipherUtil.getCurrentVersion());
        // The supported versions are the table keys, without enableVersion.
        assertEquals(Set.of("v1", "v2"), SubstitutionCipherUtil.getSupportedVersions());
        assertEquals("abc1", SubstitutionCipherUtil.getEncryptMap().get("张"));
        assertEquals("三", SubstitutionCipherUtil.getDecryptMap("v2").get("zz02"));
        assertEquals("v2", SubstitutionCipherUtil.parseVersion("v2:zz01"));
        // Text without a "version:" prefix has no version and yields null.
        assertEquals(null, SubstitutionCipherUtil.parseVersion("zz01"));
        assertThrows(IllegalStateException.class, () -> SubstitutionCipherUtil.getEncryptMap("v9"));
    }

    @Test
    void oldCipherStillDecryptsAfterVersionMoves() {
        load(valid("v1"));
        String old = SubstitutionCipherUtil.encrypt("张三");
        load(valid("v2"));
        assertEquals("v2:zz01zz02", SubstitutionCipherUtil.encrypt("张三"));
        // Decryption follows the prefix of the cipher (v1 here), not the now enabled v2.
        assertEquals("张三", SubstitutionCipherUtil.decrypt(old));
    }

    @Test
    void decryptErrors() {
        load(valid("v1"));
        assertThrows(IllegalStateException.class, () -> SubstitutionCipherUtil.decrypt("v9:abc1"));
        // A missing prefix is an argument error, while an unknown version is a state error.
        assertThrows(IllegalArgumentException.class, () -> SubstitutionCipherUtil.decrypt("abc1"));
        assertThrows(IllegalArgumentException.class, () -> SubstitutionCipherUtil.decrypt(null));
    }

    @Test
    void refreshWhileEncryptingAndDecrypting() throws Exception {
        load(valid("v1"));
        String cipher = SubstitutionCipherUtil.encrypt("张三");
        // Reloads the same config 2000 times while the main thread keeps encrypting and
        // decrypting. Any moment where a reader sees empty or half-built tables would fail an
        // assertion.
        Thread refresher = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                SubstitutionCipherUtil.refresh();
            }
        });
        refresher.start();
        try {
            // Checks repeat only while the refresher runs; if it finishes before the first check,
            // no check runs.
            while (refresher.isAlive()) {
                assertEquals(cipher, SubstitutionCipherUtil.encrypt("张三"));
                assertEquals("张三", SubstitutionCipherUtil.decrypt(cipher));
                assertTrue(SubstitutionCipherUtil.isStrictCipher(cipher));
            }
        } finally {
            // Joined in finally so the thread is waited for even when an assertion fails.
            refresher.join();
        }
    }

    @Test
    void initErrors() {
        load(valid("v1"));
        String cipher = SubstitutionCipherUtil.encrypt("张三");
        assertInitFails(null, "LiuLi 未返回 cipherTableConfig");
        assertInitFails(new JSONObject().put("v1", V1), "cipherTableConfig 缺少 enableVersion 字段");
        // The enabled version must be one of the tables.
        assertInitFails(new JSONObject().put("enableVersion", "v3").put("v2", V2), "启用版本 v3 在配置中不存在");
        // Each helper table keeps v1 valid and adds a v3 with one bad code, so the failure comes
        // from checking every table, not only the enabled one.
        assertInitFails(table("abc"), "长度不为 4");
        assertInitFails(table("Abcd"), "第一位不是小写字母");
        // Positions count from 1; the "-" in third place is rejected.
        assertInitFails(table("ab-d"), "第 3 位不是字母或数字");
        // Two plaintext characters may not share a code, since decryption could not tell them
        // apart.
        assertInitFails(new JSONObject().put("enableVersion", "v1").put("v1", new JSONObject().put("张", "abc1").put("三", "abc1")),
                "存在重复的密文: abc1");
        // 刷新失败时原有的密码表不变
        assertEquals(Set.of("v1", "v2"), SubstitutionCipherUtil.getSupportedVersions());
        assertEquals(cipher, SubstitutionCipherUtil.encrypt("张三"));
        assertEquals("张三", SubstitutionCipherUtil.decrypt(cipher));
    }

    private static JSONObject table(String cipher) {
        return valid("v1").put("v3", new JSONObject().put("张", cipher));
    }

    private static void assertInitFails(JSONObject cfg, String message) {
        // Accepts any RuntimeException subclass, so the message check is what tells the cases
        // apart.
        RuntimeException error = assertThrows(RuntimeException.class, () -> load(cfg));
        // The real message is the failure text, so a mismatch shows it.
        assertTrue(error.getMessage().contains(message), error.getMessage());
    }
}
