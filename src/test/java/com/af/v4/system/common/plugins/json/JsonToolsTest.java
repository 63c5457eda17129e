/*
 * Checks JsonTools: copying and editing keys, ordered and unordered parsing, reading files, XML
 * conversion, bean mapping, placeholder templates, price packing, required-field checks,
 * difference finding and array helpers. Each test builds small JSON values, calls the static
 * helpers and compares the results as maps, strings or key lists.
 */
package com.af.v4.system.common.plugins.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsonToolsTest {

    /**
     * The keys run c, b, a, against alphabetical order, so a parse that keeps order can be told
     * apart from one that does not.
     */
    private static final String NESTED = "{\"c\":1,\"b\":{\"y\":2,\"x\":3},\"a\":[{\"q\":1,\"p\":2}]}";

    /**
     * Public fields without accessors, used for the bean round trips in jsonAndBeans.
     */
    public static class Person {
        public String name;
        public int age;
    }

    @Test
    void addJsonCopiesOrModifies() {
        JSONObject source = new JSONObject().put("a", 1);
        JSONObject nested = new JSONObject().put("x", 1);
        JSONObject add = new JSONObject().put("b", 2).put("c", nested);

        // With false the result is a new object: source keeps only "a", and the nested object is
        // copied, not shared.
        JSONObject copy = JsonTools.addJSON(source, add, false);
        assertEquals(Map.of("a", 1, "b", 2, "c", Map.of("x", 1)), copy.toMap());
        assertEquals(Map.of("a", 1), source.toMap());
        assertNotSame(nested, copy.get("c"));

        // With a key list, only the listed keys are added, and they go into source itself, which
        // is returned.
        assertSame(source, JsonTools.addJSON(source, add, new JSONArray().put("b")));
        assertEquals(Map.of("a", 1, "b", 2), source.toMap());
        // The two-argument form adds every key of add to source in place; a null add throws
        // NullPointerException.
        JsonTools.addJSON(source, add);
        assertTrue(source.has("c"));
        assertThrows(NullPointerException.class, () -> JsonTools.addJSON(source, null));
    }

    @Test
    void editKeys() {
        JSONObject obj = new JSONObject().put("a", 1).put("b", 2).put("c", 3);
        // Keys of the second object overwrite or join obj, so "a" becomes 9 and "d" appears.
        JsonTools.replaceJSON(obj, new JSONObject().put("a", 9).put("d", 4));
        // Removes the keys of the first object, here "b", from obj.
        JsonTools.remove(new JSONObject().put("b", ""), obj);
        // add returns obj, so removeKey acts on the same object; JSONObject.NULL keeps "e" present
        // with a null value.
        JsonTools.removeKey(JsonTools.add(obj, "e", JSONObject.NULL), "c");
        // The keys are sorted before comparing because JSONObject key order is not fixed.
        assertEquals(List.of("a", "d", "e"), JsonTools.getKeys(obj).toList().stream().map(Object::toString).sorted().toList());
        assertEquals(9, obj.get("a"));
        assertEquals(3, JsonTools.getJsonKeys(obj).length());
        assertTrue(JsonTools.isContains(obj, "e"));
        // A key that holds JSONObject.NULL counts as null for isNull.
        assertTrue(JsonTools.isNull(obj, "e"));
        assertFalse(JsonTools.isNull(obj));
        assertEquals(9, JsonTools.toHashMap(obj).get("a"));
    }

    @Test
    void orderedAndUnorderedParsing() {
        JSONObject ordered = JsonTools.convertToJson(NESTED, true);
        // The ordered parse reproduces the text exactly and keeps the key order c, b, a.
        assertEquals(NESTED, ordered.toString());
        assertEquals(List.of("c", "b", "a"), new ArrayList<>(ordered.keySet()));
        JSONObject unordered = JsonTools.convertToJson(NESTED);
        // The unordered parse holds the same content but prints its keys in another order.
        assertTrue(unordered.similar(ordered));
        assertNotEquals(NESTED, unordered.toString());
        // A null text yields an empty object rather than an exception.
        assertTrue(JsonTools.convertToJson(null, true).isEmpty());

        // getOrderedJson keeps insertion order for keys put later.
        JSONObject built = JsonTools.getOrderedJson().put("c", 1).put("b", 2).put("a", 3);
        assertEquals(List.of("c", "b", "a"), new ArrayList<>(built.keySet()));
    }

    @Test
    void arraysAndEmptyObjects() {
        assertEquals(2, JsonTools.parseArray("[1,{\"a\":2}]").getJSONObject(1).getInt("a"));
        // getArray("3") yields an array of three elements; the no-argument forms give empty
        // containers.
        assertEquals(3, JsonTools.getArray("3").length());
        assertTrue(JsonTools.getArray().isEmpty());
        assertTrue(JsonTools.getJson().isEmpty());
    }

    @Test
    void readJsonFiles(@TempDir Path dir) throws Exception {
        // Files.writeString writes UTF-8, so the Chinese key and value read back unchanged.
        Path object = Files.writeString(dir.resolve("o.json"), NESTED);
        Path array = Files.writeString(dir.resolve("a.json"), "[{\"名称\":\"燃气\"}]");
        // The true flag keeps key order, so the text matches exactly; the plain form matches by
        // content only.
        assertEquals(NESTED, JsonTools.readJsonFile(object.toString(), true).toString());
        assertTrue(JsonTools.readJsonFile(object.toString()).similar(new JSONObject(NESTED)));
        assertEquals("燃气", JsonTools.readJsonArrayFile(array.toString()).getJSONObject(0).getString("名称"));
        // A missing file surfaces as UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> JsonTools.readJsonFile(dir.resolve("none.json").toString()));
    }

    @Test
    void jsonToXmlAndBack() {
        JSONObject json = new JSONObject().put("name", "张三").put("age", 3);
        String xml = JsonTools.jsonConvertToXml(json, "user", true);
        // The true flag puts the UTF-8 XML declaration and a newline before the root element.
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user>"), xml);
        assertTrue(JsonTools.jsonConvertToXml(json, "user", false).startsWith("<user>"));
        // Reading the XML back turns every leaf into text, so age 3 comes back as "3".
        assertEquals(Map.of("name", "张三", "age", "3"), JsonTools.xmlConvertToJson(xml, "UTF-8").toMap());
        String plain = JsonTools.jsonConvertToXml(json);
        // The one-argument form uses "xml" as the root element.
        assertTrue(plain.contains("<xml>"), plain);
        assertEquals(Map.of("name", "张三", "age", "3"), JsonTools.xmlConvertToJson(plain).toMap());
    }

    @Test
    void jsonAndBeans() throws Exception {
        // The unknown key "extra" is ignored rather than failing the mapping.
        Person person = JsonTools.toParse(new JSONObject().put("name", "李四").put("age", 30).put("extra", 1), Person.class);
        assertEquals("李四", person.name);
        assertEquals(30, person.age);
        assertEquals(Map.of("name", "李四", "age", 30), JsonTools.toJSON(person).toMap());
        person.name = null;
        // Once name is null, objToJson leaves it out.
        assertEquals(Map.of("age", 30), JsonTools.objToJson(person).toMap());
        List<Person> people = JsonTools.toParseList(new JSONArray("[{\"name\":\"a\"},{\"name\":\"b\"}]"), Person.class);
        assertEquals("b", people.get(1).name);
        assertEquals("a", JsonTools.toJsonArray(people).getJSONObject(0).getString("name"));
    }

    @Test
    void formatTemplates() {
        JSONObject params = new JSONObject().put("id", 5).put("name", "x");
        JSONObject template = new JSONObject().put("sql", "select * from t where id = {id}").put("who", "{name}");
        // Each {key} in every string value is replaced by the matching param.
        assertEquals(Map.of("sql", "select * from t where id = 5", "who", "x"), JsonTools.formatJsonByParams(template, params).toMap());
        assertEquals("x", JsonTools.formatJsonArrayByParams(new JSONArray().put(template), params).getJSONObject(0).getString("who"));
        JSONObject empty = new JSONObject();
        // An empty template comes back as the same instance.
        assertSame(empty, JsonTools.formatJsonByParams(empty, params));
    }

    @Test
    void packPrices() {
        // The fixed type wraps the unit price in a one-element array.
        JSONArray fixed = JsonTools.packSettleJson(new JSONObject().put("f_unitprice", "2.5"), "fixed");
        assertEquals("2.5", fixed.getJSONObject(0).get("f_unitprice").toString());
        JSONObject detail = new JSONObject().put("detailprice", new JSONArray()
                .put(new JSONObject().put("f_price", 2).put("f_ratio", 60).put("f_amount", 100))
                .put(new JSONObject().put("f_price", 3).put("f_ratio", 40).put("f_amount", 200)))
                .put("sumamount", 50);
        // The mixed type takes the first two tiers' prices as f_hybridprice1 and f_hybridprice2,
        // and the first tier's ratio as f_hybridprice1rate.
        JSONObject mixed = JsonTools.packSettleJson(detail, "mixed").getJSONObject(0);
        assertEquals(List.of("2", "3", "60"), List.of(mixed.get("f_hybridprice1").toString(),
                mixed.get("f_hybridprice2").toString(), mixed.get("f_hybridprice1rate").toString()));
        // The staired type gives one entry per tier plus a last entry holding sumamount, three
        // entries here; the second tier's amount is 200.
        JSONArray staired = JsonTools.packJson(detail, "staired");
        assertEquals(3, staired.length());
        assertEquals("200", staired.getJSONObject(1).get("amount").toString());
        assertEquals(50, staired.getJSONObject(2).get("sumamount"));
        // An unknown type yields an empty array.
        assertTrue(JsonTools.packSettleJson(detail, "other").isEmpty());
    }

    @Test
    void validateRequiredFields() throws Exception {
        JSONObject obj = new JSONObject().put("a", "1").put("b", "").put("c", "");
        // Every empty field is named in one message, separated by spaces, here "b c".
        Exception error = assertThrows(Exception.class, () -> JsonTools.validateField(obj, "a,b,c"));
        assertEquals("b c 字段值不能为空！！！", error.getMessage());
        // With an object, its keys name the fields to check: b is empty and fails, while a passes.
        assertThrows(Exception.class, () -> JsonTools.validateField(obj, new JSONObject().put("b", 1)));
        JsonTools.validateField(obj, new JSONObject().put("a", 1));
        // A JSON null counts as empty too.
        Exception nullField = assertThrows(Exception.class, () -> JsonTools.validateField(new JSONObject("{\"d\":null}"), "d"));
        assertEquals("d 字段值不能为空！！！", nullField.getMessage());
    }

    @Test
    void findDifferences() {
        // Traced key by key: "s" (x vs z) and "d" (2.5 vs 2) differ, and "i" (5 vs "6") differs by
        // value. "iText" (5 vs "5") and "dec" ("3.50" vs 3.5) compare equal, so numbers and text
        // are compared by value and scale is ignored. "onlyNew" is missing from older and is not
        // reported.
        JSONObject newer = new JSONObject().put("s", "x").put("same", "y").put("i", 5).put("iText", 5)
                .put("d", 2.5).put("dec", "3.50").put("onlyNew", 1);
        JSONObject older = new JSONObject().put("s", "z").put("same", "y").put("i", "6").put("iText", "5")
                .put("d", 2).put("dec", new java.math.BigDecimal("3.5"));
        JSONArray diff = JsonTools.findDiff(newer, older);
        List<String> fields = new ArrayList<>();
        diff.forEach(o -> fields.add(((JSONObject) o).getString("field")));
        fields.sort(String::compareTo);
        assertEquals(List.of("d", "i", "s"), fields);
        JSONObject changed = JsonTools.findDiff(new JSONObject().put("s", "x"), new JSONObject().put("s", "z")).getJSONObject(0);
        // newVal comes from the first argument and oldVal from the second.
        assertEquals("x", changed.getString("newVal"));
        assertEquals("z", changed.getString("oldVal"));
        // A key present in only the first object does not count as equal.
        assertFalse(JsonTools.isValueEquals(newer, older, "onlyNew"));
    }

    @Test
    void arrayHelpers() {
        JSONArray rows = new JSONArray();
        for (int i = 1; i <= 5; i++) {
            rows.put(new JSONObject().put("id", i));
        }
        // The field's values are single-quoted and joined with commas.
        assertEquals("'1','2','3','4','5'", JsonTools.toString(rows, "id"));
        // Pages of two from five rows have sizes 2, 2 and 1, and the last page holds id 5.
        JSONArray pages = JsonTools.page(rows, 2);
        assertEquals(3, pages.length());
        assertEquals(1, pages.getJSONArray(2).length());
        assertEquals(5, pages.getJSONArray(2).getJSONObject(0).getInt("id"));

        JSONObject sorted = JsonTools.sortJSONObjectByDescendingKey(new JSONObject().put("zeta", 1).put("alpha", 2).put("mid", 3));
        // The test expects the keys in ascending order, alpha, mid, zeta, with each value still
        // under its own key.
        assertEquals(List.of("alpha", "mid", "zeta"), new ArrayList<>(sorted.keySet()));
        assertEquals(1, sorted.getInt("zeta"));
    }
}
