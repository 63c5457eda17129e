package com.af.v4.system.common.plugins.json;

import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.plugins.io.IOTools;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.ser.ToXmlGenerator;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * json 相关工具类.
 *
 */
public class JsonTools {
    // 全局的 ObjectMapper 实例
    private static final ObjectMapper objectMapper = new ObjectMapper();
    // org.json 对象内部存放键值的 map
    private static final Field JSON_MAP_FIELD;

    static {
        // 配置 ObjectMapper
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // The mapper is configured once here and then shared by all callers. toParse and
        // toParseList ignore JSON keys that match no property. The entity-to-JSON methods leave
        // out null and empty values, so those keys are missing from their results.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            // Reaches into org.json's private key map so getOrderedJson can swap it. If the
            // library has no field named "map", class loading fails with
            // ExceptionInInitializerError and no method here can be used.
            JSON_MAP_FIELD = JSONObject.class.getDeclaredField("map");
            JSON_MAP_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }


    // region 追加 json 对象
    /**
     * 追加 json 对象. 可以追加整个 json 对象、可以指定追加某些字段.
     *
     * @param obj 源 json 对象
     * @param addObj 需要追加的 json 对象
     * @param modifyObj 是否修改 “源 json 对象”，true-修改，false-不修改
     * @param fields 指定追加字段的 json 数组
     * @return 增加 addObj 后的对象，modifyObj 为 true 时即源对象
     */
    public static JSONObject addJSON(JSONObject obj, JSONObject addObj, Boolean modifyObj, JSONArray fields)
    {
        if (addObj == null) {
            throw new NullPointerException("追加的JSONObject不存在！");
        }
        Set<String> fieldSet;
        // With no field list, every key of addObj is copied. Listed names are turned into text and
        // deduplicated. Names absent from addObj are skipped, which leaves any existing value in
        // result untouched.
        if (fields == null || fields.isEmpty()) {
            fieldSet = addObj.keySet();
        } else {
            // Collectors.toSet has no fixed order, so keys are put in arbitrary order even when
            // result is an ordered object.
            fieldSet = fields.toList().stream().map(Object::toString).collect(Collectors.toSet());
        }
        JSONObject result;
        // modifyObj is unboxed, so null throws NullPointerException. With false, obj must be
        // non-null and is copied through toMap.
        if (modifyObj) {
            // 直接修改源对象，不产生新的对象
            result = obj;
        } else {
            //默认是值传递，会新产生一个新的对象
            result = new JSONObject(obj.toMap());
        }
        for(String key : fieldSet) {
            Object item = addObj.opt(key);
            // Only an absent key gives null from opt. An explicit JSON null arrives as
            // JSONObject.NULL and is copied by the default branch.
            switch (item) {
                case null -> {
                }
                // Nested objects and arrays are rebuilt from their map or list form, so result
                // shares no container with addObj.
                case JSONObject json -> {
                    JSONObject cloneItem = new JSONObject(json.toMap());
                    result.put(key, cloneItem);
                }
                case JSONArray array -> {
                    JSONArray cloneItem = new JSONArray(array.toList());
                    result.put(key, cloneItem);
                }
                default -> result.put(key, item);
            }
        }
        return result;
    }

    /**
     * 追加 json 对象.
     *
     * @param obj 源 json 对象
     * @param addObj 需要追加的 json 对象
     * @param modifyObj 是否修改 “源 json 对象”，true-修改，false-不修改
     * @return 增加 addObj 后的对象，modifyObj 为 true 时即源对象
     */
    public static JSONObject addJSON(JSONObject obj, JSONObject addObj, Boolean modifyObj)
    {
        return addJSON(obj, addObj, modifyObj, null);
    }

    /**
     * 追加 json 对象. 直接修改源对象.
     *
     * @param obj 源 json 对象
     * @param addObj 需要追加的 json 对象
     * @param fields 指定追加字段的 json 数组
     * @return 增加 addObj 后的源对象
     */
    public static JSONObject addJSON(JSONObject obj, JSONObject addObj, JSONArray fields) {
        return addJSON(obj, addObj, true, fields);
    }

    /**
     * 追加 json 对象. 整个对象的字段及值都追加进来，直接修改源对象.
     *
     * @param obj 源 json 对象
     * @param addObj 需要追加的 json 对象
     * @return 增加 addObj 后的源对象
     */
    public static JSONObject addJSON(JSONObject obj, JSONObject addObj) {
        return addJSON(obj, addObj, true);
    }
    // endregion

    /**
     * convert String to JSONObject.
     *
     * @param jsonStr json 格式的字符串
     * @return 对应的 JSONObject，当 jsonStr 为空，返回空的 JSONObject 出来
     */
    public static JSONObject convertToJson(String jsonStr) {
        return convertToJson(jsonStr, false);
    }

    /**
     * convert String to JSONObject.
     *
     * @param jsonStr json 格式的字符串
     * @param isOrdered 是否保持键的顺序
     * @return 对应的 JSONObject，当 jsonStr 为空，返回空的 JSONObject 出来
     */
    public static JSONObject convertToJson(String jsonStr, Boolean isOrdered) {
        if (jsonStr == null || jsonStr.isEmpty()) {
            //如果为空，默认返回 new JSONObject
            return new JSONObject();
        }
        // isOrdered is unboxed only for non-empty text: null is accepted for null or empty input
        // but throws otherwise. Whitespace-only text reaches the parser and fails.
        if (isOrdered) {
            return parseOrdered(jsonStr);
        }
        return new JSONObject(jsonStr);
    }

    /**
     * convert Jsonobject to JSONObject.
     *
     * @return 对应的 JSONObject
     */
    public static JSONObject convertToJson(JSONObject json) {
        return json;
    }

    /**
     * Returns a JSONObject whose keys iterate and serialize in insertion order. Copies made later
     * with new JSONObject(...) are plain objects, so this order is not guaranteed to carry over to
     * them.
     */
    public static JSONObject getOrderedJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json 没有有序模式，将其内部的 map 换成保持插入顺序的 LinkedHashMap
            JSON_MAP_FIELD.set(json, new LinkedHashMap<String, Object>());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * 按 json 文本中键的顺序解析，嵌套对象同样保持顺序，值与 org.json 的解析结果相同.
     */
    private static JSONObject parseOrdered(String jsonStr) {
        try {
            // The text is parsed twice. org.json supplies the values, so numbers and nulls match
            // an unordered parse, and Jackson's tree supplies only the key order. The org.json
            // parse runs first, so its JSONException escapes unwrapped; only Jackson errors become
            // the RuntimeException below.
            return (JSONObject) keepOrder(new JSONObject(jsonStr), objectMapper.readTree(jsonStr));
        } catch (JsonProcessingException e) {
            throw new RuntimeException("JSON 解析过程中发生错误", e);
        }
    }

    /**
     * Walks value and node side by side; both come from the same text, so their shapes match.
     * Objects are rebuilt in order, arrays are updated in place, and scalars pass through
     * unchanged.
     */
    private static Object keepOrder(Object value, JsonNode node) {
        if (value instanceof JSONObject json) {
            JSONObject ordered = getOrderedJson();
            node.fieldNames().forEachRemaining(key -> ordered.put(key, keepOrder(json.get(key), node.get(key))));
            return ordered;
        }
        if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                array.put(i, keepOrder(array.get(i), node.get(i)));
            }
        }
        return value;
    }

    /**
     * JSON 转为 xml.
     *
     * @param json JSONObject 对象
     * @param rootName root 节点名
     * @param writeXmlDeclaration 是否写入 xml 声明
     * @param charset xml 编码方式
     * @return 转换后的 xml 字符串
     */
    public static String jsonConvertToXml(JSONObject json, String rootName, boolean writeXmlDeclaration, String charset) {
        try {
            ObjectMapper jsonMapper = new ObjectMapper();
            XmlMapper xmlMapper = new XmlMapper();

            // Jackson's own declaration is turned off because one carrying the caller's charset is
            // added below. The charset appears only in that text; the returned String is not
            // encoded with it.
            xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, false);
            // 启用 UNWRAP_ROOT_OBJECT_NODE 功能
            xmlMapper.configure(ToXmlGenerator.Feature.UNWRAP_ROOT_OBJECT_NODE, true);

            // Wrapping under rootName, together with UNWRAP_ROOT_OBJECT_NODE, makes rootName the
            // root element: {"a":1} with "req" gives <req><a>1</a></req>.
            JSONObject toXmlJson = new JSONObject();
            toXmlJson.put(rootName, json);
            JsonNode jsonNode = jsonMapper.readTree(toXmlJson.toString());
            String xmlBody = xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
            if (!writeXmlDeclaration) return xmlBody;
            return "<?xml version=\"1.0\" encoding=\"" + charset + "\"?>\n" + xmlBody;
        } catch (Exception e) {
            throw new RuntimeException("JSON 转换为 XML 过程中发生错误", e);
        }
    }

    public static String jsonConvertToXml(JSONObject json, String rootName, boolean writeXmlDeclaration) {
        return jsonConvertToXml(json, rootName, writeXmlDeclaration, "UTF-8");
    }

    public static String jsonConvertToXml(JSONObject json) {
        try {
            ObjectMapper jsonMapper = new ObjectMapper();
            XmlMapper xmlMapper = new XmlMapper();

            xmlMapper.configure(ToXmlGenerator.Feature.WRITE_XML_DECLARATION, true);
            // 启用 UNWRAP_ROOT_OBJECT_NODE 功能
            xmlMapper.configure(ToXmlGenerator.Feature.UNWRAP_ROOT_OBJECT_NODE, true);

            JSONObject toXmlJson = new JSONObject();
            // The root element is always named "xml", and here Jackson writes the declaration
            // itself.
            toXmlJson.put("xml", json);
            JsonNode jsonNode = jsonMapper.readTree(toXmlJson.toString());
            return xmlMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonNode);
        } catch (Exception e) {
            throw new RuntimeException("JSON 转换为 XML 过程中发生错误", e);
        }
    }

    /**
     * xml 转 json.
     * @param xmlStr xml 字符串
     * @param charset xml 字符串字符编码
     * @return 转换后的 JSONObject
     */
    public static JSONObject xmlConvertToJson(String xmlStr, String charset) {
        try {
            XmlMapper xmlMapper = new XmlMapper();
            ObjectMapper jsonMapper = new ObjectMapper();

            // The string is encoded with charset and parsed from the bytes. An unknown charset
            // name raises UnsupportedEncodingException, which is wrapped like a parse error.
            JsonNode xmlNode = xmlMapper.readTree(xmlStr.getBytes(charset));
            return new JSONObject(jsonMapper.writeValueAsString(xmlNode));
        } catch (IOException e) {
            throw new RuntimeException("XML 转换为 JSON 过程中发生错误", e);
        }
    }

    /**
     * xml 转 json. 默认按 {@code charset} 的默认字符编码转换字节数组
     * @param xmlStr xml 字符串
     * @return 转换后的 JSONObject
     */
    public static JSONObject xmlConvertToJson(String xmlStr) {
        String defaultCharset = Charset.defaultCharset().name();
        return xmlConvertToJson(xmlStr, defaultCharset);
    }

    /**
     * 解析 json 字符串，将其转换为 JSONArray.
     *
     * @param jsonStr Json 格式的 array 字符串
     * @return 对应的 JSONArray 对象
     */
    public static JSONArray parseArray(String jsonStr)
    {
        return new JSONArray(jsonStr);
    }
    /**
     * 直接返回传入的 JSONArray.
     *
     * @param json JSONArray 对象
     * @return 传入的 JSONArray 对象
     */

    public static JSONArray parseArray(JSONArray json)
    {
        return json;
    }

    /**
     * 获取空的 JSONArray
     */
    public static JSONArray getArray() {
        return new JSONArray();
    }

    public static JSONArray getArray(Object val) {
        // The length is read from val's text: "3" gives three JSONObject.NULL entries. Non-numeric
        // text throws NumberFormatException, and a negative length throws
        // NegativeArraySizeException.
        int len = Integer.parseInt(val.toString());
        return new JSONArray(new String[len]);
    }

    /**
     * 获取空的 JsonObject
     */
    public static JSONObject getJson() {
        return new JSONObject();
    }

    /**
     * 新 json 替换旧 json 中相同字段的数据并且返回.
     */
    public static JSONObject replaceJSON(JSONObject oldObj, JSONObject newObj){
        Set<String> keys = newObj.keySet();
        for(String key : keys) {
            // Writes into oldObj itself. Keys found only in oldObj stay, and nested values are
            // shared with newObj.
            oldObj.put(key, newObj.get(key));
        }
        return oldObj;
    }

    /**
     * 读取 json 文件并转换为 JSONObject.
     * @param path json 文件路径
     * @return JSONObject the json file content
     */
    public static JSONObject readJsonFile(String path) {
        return new JSONObject(IOTools.readText(path));
    }

    public static JSONObject readJsonFile(String path, Boolean isOrdered) {
        String text = IOTools.readText(path);
        if (isOrdered) {
            return parseOrdered(text);
        }
        return new JSONObject(text);
    }


    /**
     * read json file.
     * @param path json file path
     * @return json array content.
     */
    public static JSONArray readJsonArrayFile(String path) {
        return new JSONArray(IOTools.readText(path));
    }

    /**
     * 根据参数 params 格式化 JsonObject. .
     * @param object json 对象
     * @param params key 对应数据库字段
     * @return 格式化后的结果
     */
    public static JSONObject formatJsonByParams(JSONObject object, JSONObject params) {
        // The object is formatted as text and parsed again, so the formatted text must still be
        // valid JSON. An empty input comes back as the same instance, while a non-empty one gives
        // a new object.
        if (!object.isEmpty()) {
            return new JSONObject(CommonTools.formatStrByParams(object.toString(), params));
        }

        return object;
    }

    /**
     * 根据参数 params 格式化 JsonArray.
     * @param array json 数组
     * @param params 数据库字段
     * @return 格式化后的结果
     */
    public static JSONArray formatJsonArrayByParams(JSONArray array, JSONObject params) {
        if (!array.isEmpty()) {
            return new JSONArray(CommonTools.formatStrByParams(array.toString(), params));
        }

        return array;
    }

    /**
     * json 转对象.
     *
     * @param json JSONObject
     * @param obj 指定解析对象
     * @return 解析后的实例对象
     */
    public static <T> T toParse(JSONObject json, Class<T> obj) throws JsonProcessingException {
        return toParse(json.toString(), obj);
    }

    /**
     * json 转对象.
     *
     * @param json json 字符串
     * @param obj 指定解析对象
     * @return 解析后的实例对象
     */
    public static <T> T toParse(String json, Class<T> obj) throws JsonProcessingException {
        return objectMapper.readValue(json, obj);
    }

    /**
     * json 集合转对象.
     *
     * @param json 请求结果集的集合
     * @param obj 解析对象指定属性
     * @return 解析后的列表对象
     * @throws JsonProcessingException 异常
     */
    public static <T> List<T> toParseList(JSONArray json, Class<T> obj) throws JsonProcessingException {
        return objectMapper.readValue(json.toString(), getCollectionType(List.class, obj));
    }

    /**
     * 实体转 json.
     *
     * @param entity 待转换对象
     * @return 已经解析的对象实例
     * @throws JsonProcessingException 异常
     */
    public static JSONObject toJSON(Object entity) throws JsonProcessingException {
        return new JSONObject(objectMapper.writeValueAsString(entity));
    }

    /**
     * 实体转 json.
     *
     * @param entity 待转换对象
     * @return 已经解析的对象实例
     * @throws JsonProcessingException 异常
     */
    public static <T> JSONArray toJsonArray(List<T> entity) throws JsonProcessingException {
        return new JSONArray(objectMapper.writeValueAsString(entity));
    }

    /**
     * 获取 collectionClass c 泛型 elementClasses.
     */
    private static JavaType getCollectionType(Class<?> collectionClass, Class<?>... elementClasses) {
        return objectMapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
    }

    /**
     * 对象转 JSONObject.
     */
    public static <T> JSONObject objToJson(T obj)
            throws JsonProcessingException {
        return new JSONObject(objectMapper.writeValueAsString(obj));
    }

    /*
     获取 json 的键组成的数组.
     */
    public static JSONArray getKeys(JSONObject object) {
        return new JSONArray(object.keySet());
    }

    /**
     * 价格信息组装.
     */
    public static JSONArray packSettleJson(JSONObject json, String priceType) {
        JSONArray result = new JSONArray();
        if ("fixed".equals(priceType)) {
            JSONObject value = new JSONObject();
            // Going through String.valueOf keeps the decimal as printed, so a Double 3.5 becomes
            // exactly 3.5. A missing key throws JSONException.
            value.put("f_unitprice", new BigDecimal(String.valueOf(json.get("f_unitprice"))));
            result.put(value);
        } else if ("mixed".equals(priceType)) {
            JSONArray array = json.getJSONArray("detailprice");
            JSONObject obj = new JSONObject();
            // Needs at least two detailprice entries; only the first entry's f_ratio is read.
            obj.put("f_hybridprice1", new BigDecimal(String.valueOf(array.getJSONObject(0).get("f_price"))));
            obj.put("f_hybridprice2", new BigDecimal(String.valueOf(array.getJSONObject(1).get("f_price"))));
            obj.put("f_hybridprice1rate", new BigDecimal(String.valueOf(array.getJSONObject(0).get("f_ratio"))));
            result.put(obj);
        } else if ("staired".equals(priceType)) {
            JSONArray array = json.getJSONArray("detailprice");
            // Adds one price/amount object per tier, then a separate object holding sumamount
            // unconverted. Any other priceType gives an empty array.
            for (Object object : array) {
                JSONObject obj = new JSONObject();
                obj.put("price", new BigDecimal(String.valueOf(((JSONObject) object).get("f_price"))));
                obj.put("amount", new BigDecimal(String.valueOf(((JSONObject) object).get("f_amount"))));
                result.put(obj);
            }

            JSONObject obj = new JSONObject();
            obj.put("sumamount", json.get("sumamount"));
            result.put(obj);
        }

        return result;
    }

    /**
     * 判断 key 在 JsonObject 中是否存在.
     */
    public static boolean isContains(JSONObject obj, String key) {
        return obj.has(key);
    }

    /**
     * 获取 json 对象中的键组成的数组.
     *
     * @param obj jsonobject.
     * @return 键组成的 JSONArray.
     */
    public static JSONArray getJsonKeys(JSONObject obj) {
        return new JSONArray(obj.keySet());
    }

    /**
     * 判断 JsonObject 中 key 的值是否是 null.
     *
     * @param obj jsonobject
     * @param key 键key
     * @return true 是,false 否
     */
    public static boolean isNull(JSONObject obj, String key) {
        return obj.isNull(key);
    }

    /**
     * 判断 JsonObject 是否为空.
     *
     * @param obj jsonobject
     * @return true 是,false 否
     */
    public static boolean isNull(JSONObject obj) {
        return obj.isEmpty();
    }

    /**
     * 验证字段，根据传入的json和字段值进行验证，如果有字段值为空，则抛出异常.
     *
     * @param obj 待验证的内容
     * @param fields 待检查的字段值
     */
    public static void validateField(JSONObject obj, Object fields) throws Exception {
        // 检查json对象中键的值是否为空
        String errors = null;

        //判断fields是json还是字符串
        for (Object s : (fields instanceof JSONObject) ? new JSONObject(fields.toString()).keySet().toArray() : ((String) fields).split(",")) {
            // fields is either a JSONObject, whose keys are checked, or comma-separated text.
            // Names are not trimmed, so "a, b" checks " b". A name absent from obj makes get throw
            // JSONException before isNull is reached.
            if ("".equals(obj.get((String) s)) || obj.isNull((String) s)) {
                // Names are joined with trailing spaces: empty a and b give "a b 字段值不能为空！！！".
                errors = String.valueOf(errors == null ? s : errors + s);
                errors += " ";
            }
        }

        // 如果键值为空，则抛出异常
        if (errors != null) {
            throw new Exception(errors + "字段值不能为空！！！");
        }

    }

    /**
     * 删除 jo 中,colsToBeRemoved 里面指定的键值对.
     *
     * @param colsToBeRemoved 不展示的键值对
     * @param jo json 对象
     * @return json 对象
     */
    public static JSONObject remove(JSONObject colsToBeRemoved, JSONObject jo) {
        // Only the keys of colsToBeRemoved matter and its values are ignored; jo is changed in
        // place.
        for (String s : colsToBeRemoved.keySet()) {
            jo.remove(s);
        }

        return jo;
    }

    /**
     * <p>添加属性以及属性值</p>
     *
     * @param obj 对象
     * @param addLabel 添加的内容
     * @param addValue 添加的内容
     * @return json 对象
     */
    public static JSONObject add(JSONObject obj, String addLabel, Object addValue){
        obj.put(addLabel, addValue);
        return obj;
    }

    /**
     * 从 json 中删除 key 指定的属性.
     * @param obj Json
     * @param key 需要删除的字段
     * @return 删除 key 后的 json
     */
    public static JSONObject removeKey(JSONObject obj, String key){
        obj.remove(key);
        return obj;
    }

    /**
     * json 对象转 hashmap.
     */
    public static Map<String, Object> toHashMap(JSONObject object)
    {
        return object.toMap();
    }

    /**
     * 获取 old 和 new 的变化的字段.
     */
    public static JSONArray findDiff(JSONObject jo1, JSONObject jo2){
        JSONArray jsonArray = new JSONArray();
        // Only the keys of jo1, the new values, are walked, so a key present only in jo2 is never
        // reported.
        for (String s : jo1.keySet()) {
            // 判断是否有变化
            if(isValueEquals(jo1, jo2, s)) {
                JSONObject jo = new JSONObject();
                jo.put("field", s);
                jo.put("newVal", jo1.get(s) == null ? null : jo1.get(s).toString());
                jo.put("oldVal", jo2.get(s) == null ? null : jo2.get(s).toString());
                jsonArray.put(jo);
            }
        }

        return jsonArray;
    }

    /**
     * 判断 jo1,jo2 对应的 key 中 value 是否不同，不同时返回 true.
     */
    public static boolean isValueEquals(JSONObject jo1, JSONObject jo2, String s) {
        // 只有一方为空，视为无变化
        if (jo1.isNull(s) && !jo2.isNull(s) || (!jo1.isNull(s) && jo2.isNull(s))) {
            // Returns true when the values differ, and false when they match or cannot be
            // compared. isNull is also true for an absent key, so a key missing on one side counts
            // as unchanged.
            return false;
        }

        if (jo1.isNull(s) && (jo2.isNull(s) || "null".equals(jo2.get(s)))) {
            return false;
        }

        // Comparison uses compareTo, which ignores scale: Integer 5 against BigDecimal 5.00 or the
        // text "5" counts as unchanged. Text that is not an integer is also treated as unchanged.
        if (jo1.get(s) instanceof Integer) {
            if (jo2.get(s) instanceof BigDecimal) {
                return new BigDecimal((Integer) jo1.get(s)).compareTo((BigDecimal) jo2.get(s)) != 0;
            }

            try {
                return new BigDecimal((Integer) jo1.get(s)).compareTo(new BigDecimal(Integer.parseInt(jo2.get(s).toString()))) != 0;
            } catch (Exception e) {
                return false;
            }
        }

        // A String against a non-String is parsed as a double and compared only with a BigDecimal,
        // so "1.50" against 1.5 counts as unchanged. Any other pairing, or text that cannot be
        // parsed, counts as unchanged.
        if (jo1.get(s) instanceof String) {
            if (jo2.get(s) instanceof String) {
                return !jo1.get(s).equals(jo2.get(s));
            }

            try {
                return BigDecimal.valueOf(Double.parseDouble(jo1.get(s).toString())).compareTo((BigDecimal) jo2.get(s)) != 0;
            } catch (Exception e) {
                return false;
            }
        }

        // Double 2.0 against Integer 2 or the text "2.0" counts as unchanged.
        if (jo1.get(s) instanceof Double) {
            if (jo2.get(s) instanceof Integer) {
                return BigDecimal.valueOf((Double) jo1.get(s)).compareTo(new BigDecimal((Integer) jo2.get(s))) != 0;
            }

            try {
                return BigDecimal.valueOf((Double) jo1.get(s)).compareTo(BigDecimal.valueOf(Double.parseDouble(jo2.get(s).toString()))) != 0;
            } catch (Exception e) {
                return false;
            }
        }

        // All other type pairs use equals, so equal numbers in different boxed types, such as Long
        // 5 and Integer 5, count as changed.
        return !jo2.get(s).equals(jo1.get(s));
    }

    @Deprecated
    public static JSONArray packJson(JSONObject json, String priceType) {
        return packSettleJson(json, priceType);
    }

    /**
     * json数组转字符串.
     */
    public static String toString(JSONArray array, String field) {
        StringBuilder result = new StringBuilder();
        for (Object object : array) {
            // Every element must be a JSONObject, and a missing field becomes ''.
            // [{"id":1},{"id":2}] with "id" gives '1','2'.
            JSONObject obj = (JSONObject) object;
            String value = obj.optString(field);
            if (!result.isEmpty()) {
                result.append(",");
            }
            result.append("'").append(value).append("'");
        }
        return result.toString();
    }

    /**
     * 给json数组分页.
     * @param array 需要分页的json数组
     * @param pageSize 每页条数
     * @return 分页后的json数组
     */
    public static JSONArray page(JSONArray array, Integer pageSize) {
        JSONArray result = new JSONArray();
        int size = array.length();
        // 7 items with pageSize 3 give pages of 3, 3 and 1 items. An empty array gives no pages.
        int pageCount = (int) Math.ceil((double) size / pageSize);

        for (int i = 0; i < pageCount; i++) {
            JSONArray page = new JSONArray();
            int end = Math.min((i + 1) * pageSize, size);
            for (int j = i * pageSize; j < end; j++) {
                page.put(array.get(j));
            }
            result.put(page);
        }

        return result;
    }

    public static JSONObject sortJSONObjectByDescendingKey(JSONObject json) {
        // 1. 提取所有 key 并升序排序
        Map<String, Object> sortedMap = json.keySet().stream()
                .sorted(String::compareTo)
                .collect(Collectors.toMap(
                        key -> key,  // key 映射
                        json::get,         // value 映射
                        (oldValue, newValue) -> oldValue, // 合并函数
                        LinkedHashMap::new // 使用 LinkedHashMap 保持顺序
                ));

        // Keys end up in ascending String.compareTo order, which is lexicographic: "b2", "a",
        // "b10" become "a", "b10", "b2". The merge function never runs because keySet holds no
        // duplicates.
        JSONObject result = getOrderedJson();
        sortedMap.forEach(result::put);
        return result;
    }
}
