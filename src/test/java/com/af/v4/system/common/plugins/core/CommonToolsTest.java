/*
 * Checks the CommonTools helpers: construction by reflection, UUIDs and random numbers, MD5
 * signing, BigDecimal arithmetic with rounding, and string, URL and JSON utilities. Each test
 * calls static methods with fixed inputs and compares exact results.
 */
package com.af.v4.system.common.plugins.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CommonToolsTest {

    /**
     * Both constructors are private, so getInstance has to reach them by reflection; text records
     * which constructor ran.
     */
    static class Point {
        final String text;

        private Point() {
            this.text = "origin";
        }

        private Point(int x, double y, String label) {
            this.text = label + x + "," + y;
        }
    }

    @Test
    void getInstanceWithAndWithoutArguments() {
        String className = Point.class.getName();
        assertEquals("origin", ((Point) CommonTools.getInstance(className)).text);
        // The arguments 3, 2.5 and "p" are matched to the (int, double, String) constructor, which
        // gives "p" + 3 + "," + 2.5.
        Point point = (Point) CommonTools.getInstance(className, new JSONArray().put(3).put(2.5).put("p"));
        assertEquals("p3,2.5", point.text);
        // An unknown class name surfaces as a RuntimeException, not as a checked one.
        assertThrows(RuntimeException.class, () -> CommonTools.getInstance("com.example.Missing"));
    }

    @Test
    void idsAndRandomNumbers() {
        // The plain UUID keeps its hyphens and is 36 characters long; the true flag drops them,
        // leaving 32 lower-case hex digits.
        assertEquals(36, CommonTools.getUUID().length());
        assertTrue(CommonTools.getUUID(true).matches("[0-9a-f]{32}"));
        Set<Integer> seen = new HashSet<>();
        // Both bounds are inclusive: 300 draws from 1 to 3 are expected to hit 1, 2 and 3.
        for (int i = 0; i < 300; i++) {
            seen.add(CommonTools.getRandomNumber(1, 3));
        }
        assertEquals(Set.of(1, 2, 3), seen);
    }

    @Test
    void md5WithAndWithoutSalt() {
        // "abc" hashes to the standard MD5 test value, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CommonTools.md5("abc"));
        // The salt goes in front of the text.
        assertEquals(CommonTools.md5("xyabc"), CommonTools.md5("abc", "xy"));
        assertNotEquals(CommonTools.md5("abc"), CommonTools.md5("abc", "xy"));
    }

    @Test
    void md5SignAndVerify() {
        // MD5Sign hashes the text followed by the key. A length of 0 keeps the full hash, 8 keeps
        // the first eight characters, and true turns them upper-case.
        String full = CommonTools.md5("abckey");
        assertEquals(full, CommonTools.MD5Sign("abc", "key", "UTF-8", 0, false));
        assertEquals(full.substring(0, 8).toUpperCase(), CommonTools.MD5Sign("abc", "key", "UTF-8", 8, true));
        assertTrue(CommonTools.MD5Verify("abc", "key", "UTF-8", 8, true, full.substring(0, 8).toUpperCase()));
        // Verification rebuilds the signature with the same flags and compares case-sensitively,
        // so a lower-case rebuild fails against the upper-case one.
        assertFalse(CommonTools.MD5Verify("abc", "key", "UTF-8", 8, false, full.substring(0, 8).toUpperCase()));
        assertThrows(RuntimeException.class, () -> CommonTools.MD5Sign("abc", "key", "no-such-charset", 0, false));
    }

    @Test
    void numbersAndArithmetic() {
        assertTrue(CommonTools.isNumeric("12"));
        assertTrue(CommonTools.isNumeric("-3.50"));
        // A number here is an optional minus, digits and an optional fraction, so exponents,
        // trailing letters and a bare trailing dot fail, as do null and "".
        for (String text : new String[]{null, "", "1e3", "12a", "1."}) {
            assertFalse(CommonTools.isNumeric(text), text);
        }
        // Results are BigDecimal, and equals checks scale, so "3.5" and "3.50" would not be equal.
        assertEquals(new BigDecimal("3.5"), CommonTools.add(1, "2.5"));
        // 1.005 at scale 2 rounds up to 1.01, which rules out half-even rounding (that would give
        // 1.00).
        assertEquals(new BigDecimal("1.01"), CommonTools.add("1.005", 0, 2));
        assertEquals(new BigDecimal("-0.5"), CommonTools.sub("1", 1.5));
        assertEquals(new BigDecimal("0.3"), CommonTools.sub("1.25", "0.95", 1));
        // Without a scale the product keeps the scale of its inputs: 1.5 × 2 = 3.0.
        assertEquals(new BigDecimal("3.0"), CommonTools.mul("1.5", 2));
        assertEquals(new BigDecimal("0.1"), CommonTools.mul("0.25", "0.25", 1));
        // Division without a scale uses ten decimal places. divUp rounds up, so 1/3 at scale 2 is
        // 0.34 rather than 0.33.
        assertEquals(new BigDecimal("0.3333333333"), CommonTools.div(1, 3));
        assertEquals(new BigDecimal("0.67"), CommonTools.div(2, 3, 2));
        assertEquals(new BigDecimal("0.34"), CommonTools.divUp(1, 3, 2));
        assertThrows(ArithmeticException.class, () -> CommonTools.div(1, 0));
    }

    @Test
    void splitUrlAndContains() {
        // Adjacent separators keep an empty string between them.
        assertEquals(List.of("a", "b", "", "c"), CommonTools.split("a,b,,c", ",").toList());
        // A key with "=" and nothing after it, and a key with no "=" at all, both map to "".
        JSONObject params = CommonTools.url2json("a=1&b=&c");
        assertEquals("1", params.get("a"));
        assertEquals("", params.get("b"));
        assertEquals("", params.get("c"));
        assertTrue(CommonTools.isContains("abc", "bc"));
        // A null source yields false instead of throwing.
        assertFalse(CommonTools.isContains(null, "bc"));
    }

    @Test
    void unionForms() {
        // Each element is wrapped in single quotes and joined with commas; empty input of any form
        // yields "".
        assertEquals("'a','b'", CommonTools.union(new JSONArray().put("a").put("b")));
        assertEquals("'a','b'", CommonTools.union(new String[]{"a", "b"}));
        assertEquals("'a','b'", CommonTools.union(new ArrayList<>(List.of("a", "b"))));
        assertEquals("", CommonTools.union(new ArrayList<>()));
        assertEquals("", CommonTools.union(new JSONArray()));
        assertEquals("", CommonTools.union(new String[0]));
        JSONArray rows = new JSONArray().put(new JSONObject().put("id", 1)).put(new JSONObject()).put(new JSONObject().put("id", 2));
        // Rows without the field are skipped. When no row has it, the result is null, not "".
        assertEquals("'1','2'", CommonTools.union(rows, "id"));
        assertNull(CommonTools.union(rows, "name"));
    }

    @Test
    void formatAndSubstring() {
        // Placeholders with no matching key stay as written; numbers are inserted as text.
        assertEquals("hi x, 3 {y}", CommonTools.formatStrByParams("hi {name}, {age} {y}", new JSONObject().put("name", "x").put("age", 3)));
        // When the separator is absent, the fourth flag chooses between returning the whole string
        // and "".
        assertEquals("a.b", CommonTools.substringAroundFirst("a.b", "-", true, true));
        assertEquals("", CommonTools.substringAroundFirst("a.b", "-", true, false));
        assertEquals("", CommonTools.substringAroundFirst("ab.", ".", false, false));
        // When the separator is present, the third flag chooses the text before or after its first
        // occurrence.
        assertEquals("a", CommonTools.substringAroundFirst("a.b.c", ".", false, true));
        assertEquals("b.c", CommonTools.substringAroundFirst("a.b.c", ".", true, true));
    }
}
