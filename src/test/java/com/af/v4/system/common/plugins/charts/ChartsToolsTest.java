/*
 * Checks ChartsTools, which turns rows into chart points, one per x value and series, each holding
 * a sum, max, min, mean or count. The shared DATA goes through processChartData under several
 * configs, and the points helper flattens each result into "x|series" keys so a whole output is
 * compared with one assertEquals. The merge tests pass batches through mergeGroupData one after
 * another, feeding the returned array back in as the running total, and check it against a single
 * pass.
 */
package com.af.v4.system.common.plugins.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.af.v4.system.common.plugins.charts.ChartsTools.ChartType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChartsToolsTest {

    /**
     * One instance serves every test; each call gets its data and config as arguments.
     */
    private final ChartsTools charts = new ChartsTools();

    private static JSONArray rows(String json) {
        return new JSONArray(json);
    }

    /**
     * Every config uses x field "month" and precision 1. A non-null mold adds a single y field
     * "amount" labelled "金额", and that label becomes the series name. A non-null groupField turns
     * grouping on.
     */
    private static JSONObject config(String yFieldType, String mold, String groupField) {
        JSONObject config = new JSONObject().put("xField", "month").put("yFieldType", yFieldType).put("precision", 1);
        if (mold != null) {
            config.put("yField", new JSONArray().put(new JSONObject().put("field", "amount").put("label", "金额").put("mold", mold)));
        }
        return groupField == null ? config : config.put("groupField", groupField);
    }

    /**
     * 图表点转为 "x|系列" → 值，便于比较
     */
    private static Map<String, Double> points(JSONArray result) {
        // The map is compared with Map.of by entries, so order does not matter; a repeated
        // "x|series" key would let the later point replace the earlier one.
        Map<String, Double> points = new LinkedHashMap<>();
        result.forEach(o -> {
            JSONObject point = (JSONObject) o;
            // Each point carries its x value under the configured x field name, plus "series" and
            // "value".
            points.put(point.getString("month") + "|" + point.getString("series"), point.getDouble("value"));
        });
        return points;
    }

    /**
     * The last row has a blank month and no type, and no expectation below includes it, so a row
     * with a blank x value yields no point.
     */
    private static final JSONArray DATA = rows("""
            [{"month":"1","type":"A","amount":10},{"month":"1","type":"B","amount":5},
             {"month":"2","type":"A","amount":2.5},{"month":"1","type":"A","amount":21},{"month":" ","amount":99}]""");

    @Test
    void sumWithAndWithoutGroup() {
        // With the blank-month row dropped, month 1 sums 10 + 5 + 21 = 36 and month 2 is 2.5.
        assertEquals(Map.of("1|金额", 36.0, "2|金额", 2.5), points(charts.processChartData(DATA, config("sum", "sum", null), ChartType.LINE)));
        // Grouped series are named "group-label". Month 2 has no B row, yet "2|B-金额" appears as
        // 0.0, so within one call every x value gets a point for every group seen.
        assertEquals(Map.of("1|A-金额", 31.0, "1|B-金额", 5.0, "2|A-金额", 2.5, "2|B-金额", 0.0),
                points(charts.processChartData(DATA, config("sum", "sum", "type"), ChartType.BAR)));
    }

    @Test
    void maxMinAvg() {
        // Among month 1's values 10, 5 and 21, max picks 21 and min picks 5.
        assertEquals(Map.of("1|金额", 21.0, "2|金额", 2.5), points(charts.processChartData(DATA, config("sum", "max", null), ChartType.LINE)));
        assertEquals(Map.of("1|金额", 5.0, "2|金额", 2.5), points(charts.processChartData(DATA, config("sum", "min", null), ChartType.LINE)));
        // Month 1, group A averages (10 + 21) / 2 = 15.5.
        assertEquals(Map.of("1|A-金额", 15.5, "1|B-金额", 5.0, "2|A-金额", 2.5, "2|B-金额", 0.0),
                points(charts.processChartData(DATA, config("sum", "avg", "type"), ChartType.LINE)));
    }

    @Test
    void countWithAndWithoutGroup() {
        // Count needs no y field and labels its series "计数"; month 1 has three rows.
        assertEquals(Map.of("1|计数", 3.0, "2|计数", 1.0), points(charts.processChartData(DATA, config("count", null, null), ChartType.PIE)));
        // "COUNT" in capitals is accepted the same as "count".
        assertEquals(Map.of("1|A-计数", 2.0, "1|B-计数", 1.0, "2|A-计数", 1.0, "2|B-计数", 0.0),
                points(charts.processChartData(DATA, config("COUNT", null, "type"), ChartType.PIE)));
    }

    @Test
    void xValuesKeepUnderscores() {
        JSONArray data = rows("[{\"month\":\"2024_01\",\"amount\":1},{\"month\":\"2024_02\",\"amount\":2}]");
        assertEquals(Map.of("2024_01|金额", 1.0, "2024_02|金额", 2.0), points(charts.processChartData(data, config("sum", "sum", null), ChartType.LINE)));
        assertEquals(Map.of("2024_01|金额", 1.0, "2024_02|金额", 2.0), points(charts.processChartData(data, config("sum", "max", null), ChartType.LINE)));
    }

    @Test
    void configErrors() {
        // An empty config, a sum with no y field and an unknown yFieldType each raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> charts.processChartData(DATA, new JSONObject(), ChartType.LINE));
        assertThrows(IllegalArgumentException.class, () -> charts.processChartData(DATA, config("sum", null, null), ChartType.LINE));
        assertThrows(IllegalArgumentException.class, () -> charts.processChartData(DATA, config("median", "sum", null), ChartType.LINE));
    }

    @Test
    void mergeBatchesWithGroup() {
        JSONObject config = config("sum", "sum", "type");
        // A null running total starts a fresh merge.
        JSONArray total = charts.mergeGroupData(null, rows("[{\"month\":\"1\",\"type\":\"A\",\"amount\":0.1},{\"month\":\"2\",\"type\":\"B\",\"amount\":1}]"), config);
        total = charts.mergeGroupData(total, rows("[{\"month\":\"1\",\"type\":\"A\",\"amount\":0.2},{\"month\":\"3\",\"type\":\"A\",\"amount\":2}]"), config);
        // Month 1, A adds 0.1 + 0.2 and must equal exactly 0.3, which plain double addition
        // (0.30000000000000004) would miss. No "3|B" point exists because the second batch holds
        // only group A.
        assertEquals(Map.of("1|A-金额", 0.3, "1|B-金额", 0.0, "2|A-金额", 0.0, "2|B-金额", 1.0, "3|A-金额", 2.0), points(total));
        assertEquals(5, total.length());
    }

    @Test
    void mergedMaxMinAvgBatchesEqualOneRun() {
        String first = "{\"month\":\"1\",\"type\":\"A\",\"amount\":4},{\"month\":\"2\",\"type\":\"B\",\"amount\":1}";
        String second = "{\"month\":\"1\",\"type\":\"A\",\"amount\":2},{\"month\":\"1\",\"type\":\"A\",\"amount\":3},"
                + "{\"month\":\"2\",\"type\":\"A\",\"amount\":9}";
        for (String mold : new String[]{"max", "min", "avg"}) {
            JSONObject config = config("sum", mold, "type");
            JSONArray total = charts.mergeGroupData(null, rows("[" + first + "]"), config);
            total = charts.mergeGroupData(total, rows("[" + second + "]"), config);
            // For avg, month 1 A is (4 + 2 + 3) / 3 = 3 in one run, while averaging the batch
            // means would give (4 + 2.5) / 2 = 3.25. Month 2 A is 9 in one run, but the first
            // batch zero-fills it, so the merged min and avg must not treat that zero as a value.
            assertEquals(points(charts.processChartData(rows("[" + first + "," + second + "]"), config, ChartType.LINE)), points(total), mold);
        }
    }

    @Test
    void mergeCountBatchesWithoutGroup() {
        JSONObject config = config("count", null, null);
        // An empty array works as a starting total just as null does; counts from both batches
        // add, giving month 2 a count of 1 + 1.
        JSONArray total = charts.mergeGroupData(new JSONArray(), rows("[{\"month\":\"1\"},{\"month\":\"1\"},{\"month\":\"2\"}]"), config);
        total = charts.mergeGroupData(total, rows("[{\"month\":\"2\"},{\"month\":\"3\"}]"), config);
        assertEquals(Map.of("1|计数", 2.0, "2|计数", 2.0, "3|计数", 1.0), points(total));
    }
}
