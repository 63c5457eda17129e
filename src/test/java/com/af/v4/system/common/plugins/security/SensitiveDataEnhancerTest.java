/*
 * Pins the masking results of SensitiveDataEnhancer.applyMaskingStrategy for each strategy and
 * value length, how inferStrategy picks a strategy from field names, and the AES encrypt and
 * decrypt round trip. With no strategy given, the field name decides. A given strategy wins even
 * over a name that points elsewhere. Values too short for a strategy come back unchanged, and null
 * stays null.
 */
package com.af.v4.system.common.plugins.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SensitiveDataEnhancerTest {

    /**
     * Passing null as strategy makes the field name pick the masking rule.
     */
    private static String mask(String field, String value) {
        return SensitiveDataEnhancer.applyMaskingStrategy(field, value, null);
    }

    @Test
    void masksByInferredStrategy() {
        assertEquals("张*丰", mask("userName", "张三丰"));
        // Separators are dropped: the 11 digits keep the first 3 and last 2 around four stars.
        assertEquals("138****78", mask("mobile", "138-1234-5678"));
        assertEquals("北京市朝***12号", mask("address", "北京市朝阳区建国路12号"));
        // 18 characters keep the first 6 and last 4, with the 8 between starred.
        assertEquals("110101********1234", mask("idCard", "110101199001011234"));
        // A field matching no rule gets the default: "abcdefgh" keeps 2 at each end and stars the
        // 4 between.
        assertEquals("ab****gh", mask("remark", "abcdefgh"));
    }

    @Test
    void infersStrategyFromFieldNames() {
        assertEquals("name", SensitiveDataEnhancer.inferStrategy("客户姓名"));
        assertEquals("phone", SensitiveDataEnhancer.inferStrategy("联系电话"));
        assertEquals("address", SensitiveDataEnhancer.inferStrategy("f_dizhi"));
        assertEquals("idnumber", SensitiveDataEnhancer.inferStrategy("身份证号"));
        assertEquals("default", SensitiveDataEnhancer.inferStrategy("f_remark"));
    }

    @Test
    void givenStrategyWinsOverFieldName() {
        // Uppercase "MOBILE" is still read as the phone rule, even on a remark field.
        assertEquals("138****78", SensitiveDataEnhancer.applyMaskingStrategy("remark", "13812345678", "MOBILE"));
        // An unknown strategy name gives default masking, not the name rule the field would infer.
        assertEquals("a***e", SensitiveDataEnhancer.applyMaskingStrategy("userName", "abcde", "other"));
    }

    @Test
    void lengthCasesOfEachStrategy() {
        assertEquals("*三", mask("name", "张三"));
        assertEquals("欧**娜", mask("name", "欧阳娜娜"));
        assertEquals("12**5", mask("phone", "12345"));
        // The 15-digit number keeps the first 3 and the last 4 around four stars, unlike 11
        // digits, which keep only the last 2.
        assertEquals("008****5678", mask("phone", "008613812345678"));
        assertEquals("北京***", mask("addr", "北京市朝阳"));
        assertEquals("北京市***8号", mask("addr", "北京市朝阳区8号"));
        // ID lengths: 15 keeps 6 and the last 3, 12 keeps 6 and the last 4, 10 keeps 6 and the
        // last 3; everything between is starred.
        assertEquals("110101******123", mask("idnumber", "110101900101123"));
        assertEquals("123456**9012", mask("idnumber", "123456789012"));
        assertEquals("123456*890", mask("idnumber", "1234567890"));
        // Two characters under the default rule are starred entirely.
        assertEquals("**", mask("remark", "ab"));
    }

    @Test
    void valuesTooShortToMaskStayAsTheyAre() {
        assertEquals("张", mask("name", "张"));
        // Too few digits to mask, so the value comes back with its separator intact.
        assertEquals("1-23", mask("phone", "1-23"));
        assertEquals("北京市", mask("address", "北京市"));
        assertEquals("123456789", mask("idcard", "123456789"));
        assertEquals("", mask("name", ""));
        assertNull(mask("name", null));
    }

    @Test
    void aesRoundTrip() throws Exception {
        String encrypted = SensitiveDataEnhancer.aesEncrypt("燃气用户 13812345678");
        assertNotEquals("燃气用户 13812345678", encrypted);
        assertEquals("燃气用户 13812345678", SensitiveDataEnhancer.aesDecrypt(encrypted));
        // Blank text is not encrypted and yields null.
        assertNull(SensitiveDataEnhancer.aesEncrypt(" "));
        assertNull(SensitiveDataEnhancer.aesDecrypt(null));
    }

    @Test
    void aesDecryptOfForeignTextThrows() {
        // Well-formed Base64 that aesEncrypt did not produce fails with an exception instead of
        // returning null or garbage.
        assertThrows(Exception.class, () -> SensitiveDataEnhancer.aesDecrypt("aGVsbG8gd29ybGQ="));
        assertThrows(Exception.class, () -> SensitiveDataEnhancer.aesDecrypt("not base64!"));
    }
}
