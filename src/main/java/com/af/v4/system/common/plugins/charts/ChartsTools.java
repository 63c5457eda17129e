/*
 * Turns a JSON array of row objects into flat chart points, one per x value and series, each
 * holding the x value, a "value" and a "series" name, plus a "count" for max, min and avg points.
 * processChartData checks and parses the config, then processAxisChartData runs the rows through a
 * per-call DataAggregator. A first pass collects x and group values, then a count pass or a
 * per-field pass aggregates under keys made of x value, "_" and series name. Missing combinations
 * are then filled with zeros and buildResult flattens the maps. mergeGroupData processes a new
 * batch the same way and folds it into earlier output, so data can be charted in batches.
 */
package com.af.v4.system.common.plugins.charts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance fields; each processChartData call creates its own DataAggregator, so calls
 * share no aggregation state.
 */
public class ChartsTools {

    /**
     * 默认系列名称
     */
    private static final String DEFAULT_SERIES = "计数";
    /**
     * 系列名称分隔符
     */
    private static final String SERIES_DELIMITER = "-";
    /**
     * 键分隔符
     */
    private static final String KEY_DELIMITER = "_";
    /**
     * 默认精度
     */
    private static final int DEFAULT_PRECISION = 2;
    /**
     * 有效聚合方式
     */
    private static final Set<String> VALID_MOLDS = new HashSet<>(Arrays.asList("sum", "max", "min", "avg", "count"));


    /**
     * 图表类型
     */
    public enum ChartType {
        /**
         * 折线图
         */
        LINE,
        /**
         * 柱状图
         */
        BAR,
        /**
         * 饼图
         */
        PIE
    }


    /**
     * 校验配置
     */
    private void validateConfig(JSONObject chartConfig) {
        // xField is required in every mode because fromJSON and mergeGroupData read it with
        // getString and every point is keyed by it.
        if (!chartConfig.has("xField")) {
            throw new IllegalArgumentException("必须配置 xField");
        }
        // The yField check applies only when yFieldType is absent or exactly "sum"; count mode
        // needs no value fields because it adds 1 per row.
        if ("sum".equals(chartConfig.optString("yFieldType", "sum")) && !chartConfig.has("yField")) {
            throw new IllegalArgumentException("必须配置 yField");
        }
        // The type is lowercased before the check, so "MAX" passes, matching how fromJSON stores
        // it.
        String yFieldType = chartConfig.optString("yFieldType","sum").toLowerCase();
        if (!VALID_MOLDS.contains(yFieldType)) {
            throw new IllegalArgumentException("yFieldType 必须是 sum, max, min, avg 或 count");
        }
    }




    public JSONArray processChartData(JSONArray data, JSONObject chartConfig, ChartType chartType) {
        validateConfig(chartConfig);
        ChartConfig config = ChartConfig.fromJSON(chartConfig);
        return processAxisChartData(data, config);
    }


    /**
     * Rounds half up to the given number of decimals; new BigDecimal(double) takes the exact
     * binary value, so 1.005, stored slightly below, rounds to 1.0 at precision 2.
     */
    private double formatNumber(double value, int precision) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(precision, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Non-static so it can call the outer formatNumber; sum and count results go in valueMap,
     * while max, min and avg results go in aggregateData with a running count, and buildResult
     * reads both.
     */
    private class DataAggregator {
        /**
         * Insertion-ordered sets keep the x axis and the groups in the order first seen in the
         * rows, which fillMissingValues then walks.
         */
        private final Set<String> xValues = new LinkedHashSet<>();
        private final Set<String> groupValues = new LinkedHashSet<>();
        private final Map<String,Double> valueMap = new LinkedHashMap<>();
        /**
         * Series name for each valueMap key, needed by buildResult to cut the x value back out of
         * the key.
         */
        private final Map<String, String> seriesMap = new LinkedHashMap<>();
        private final Map<String, AggregateData> aggregateData = new LinkedHashMap<>();

        /**
         * value is the max or min so far, or the running total for avg; count is how many values
         * went into an avg and stays 1 for max and min.
         */
        private static class AggregateData {
            double value;

            long count;
            final String seriesName;

            AggregateData(double value, String seriesName) {
                this.value = value;
                this.count = 1;
                this.seriesName = seriesName;
            }

        }
        /**
         * Called in the first pass; null group values are skipped, so ungrouped data leaves
         * groupValues empty.
         */
        public void collectValue(String xValue, String groupValue) {
            xValues.add(xValue);
            if (groupValue != null) {
                groupValues.add(groupValue);
            }
        }

        /**
         * The first value for a key is stored as passed; each later one is added and the sum
         * rounded to precision, e.g. 0.1 then 0.2 gives 0.3 rather than 0.30000000000000004 at
         * precision 2.
         */
        public void addValue(String key, double value, String seriesName, int precision) {
            valueMap.merge(key, value, (a, b) -> formatNumber(a + b, precision));
            seriesMap.put(key, seriesName);
        }

        /**
         * compute creates the entry on the first value and afterwards keeps the larger one;
         * updateMin below mirrors it with the smaller.
         */
        public void updateMax(String key, double value, String seriesName) {
            aggregateData.compute(key, (k, v) -> {
                if (v == null)
                    return new AggregateData(value, seriesName);
                v.value = Math.max(v.value, value);
                return v;
            });
        }

        public void updateMin(String key, double value, String seriesName) {
            aggregateData.compute(key, (k, v) -> {
                if (v == null)
                    return new AggregateData(value, seriesName);
                v.value = Math.min(v.value, value);
                return v;
            });
        }

        /**
         * Keeps a running total and count rather than a mean, so buildResult divides once and
         * mergeGroupData can weight batches; e.g. 2, 4 and 9 store value 15 and count 3.
         */
        public void addToAverage(String key, double value, String seriesName) {
            aggregateData.compute(key, (k, v) -> {
                if (v == null) {
                    return new AggregateData(value, seriesName);
                }
                v.value += value;
                v.count++;
                return v;
            });
        }


        /**
         * Emits aggregate points first, then valueMap points whose key is not also in
         * aggregateData, so a zero added by fillMissingValues under an avg, max or min series key
         * is dropped.
         */
        public JSONArray buildResult(String xField) {
            JSONArray result = new JSONArray();

            // 处理聚合数据（键为 x 值 + 分隔符 + 系列名，x 值本身可能含分隔符；count 供合并批次时使用）
            aggregateData.forEach((key, data) -> {
                // The key is x value, "_" and series name, and the x value may itself contain "_",
                // so it is cut by length from the end: key "A_B_Total" with series "Total" gives 9
                // - 1 - 5 = 3, so "A_B".
                String xValue = key.substring(0, key.length() - KEY_DELIMITER.length() - data.seriesName.length());
                // For avg the value is total over count, e.g. 15 / 3 = 5; for max and min count is
                // 1, so the value passes through. The count field is what lets mergeGroupData tell
                // these points apart.
                JSONObject point = new JSONObject()
                        .put(xField, xValue)
                        .put("value", data.value / (data.count > 0 ? data.count : 1))
                        .put("count", data.count)
                        .put("series", data.seriesName);
                result.put(point);
            });

            // 处理普通数据
            valueMap.forEach((key, value) -> {
                if (!aggregateData.containsKey(key)) {
                    String xValue = key.substring(0, key.length() - KEY_DELIMITER.length() - seriesMap.get(key).length());
                    JSONObject point = new JSONObject()
                            .put(xField, xValue)
                            .put("value", value)
                            .put("series", seriesMap.get(key));
                    result.put(point);
                }
            });

            return result;
        }
    }


    /**
     * Order matters: groups must be collected before fillMissingValues, and filling must finish
     * before buildResult reads the maps.
     */
    private JSONArray processAxisChartData(JSONArray data, ChartConfig config) {
        DataAggregator aggregator = new DataAggregator();
        // fromJSON stores yFieldType lowercased, so "COUNT" also selects count mode.
        boolean isCount = "count".equals(config.getYFieldType());

        // 第一次遍历：收集所有x值和分组值
        data.forEach(obj -> {
            JSONObject item = (JSONObject) obj;
            // optString returns a non-null string, so the filter is what drops blank x values; the
            // trimmed value matches the keys built by the later passes.
            Optional.ofNullable(item.optString(config.getXField()))
                    .filter(x -> !x.trim().isEmpty())
                    .ifPresent(xValue -> {
                        String groupValue = config.getGroupField() != null ? item.optString(config.getGroupField()) : null;
                        aggregator.collectValue(xValue.trim(), groupValue);
                    });
        });

        // Count mode ignores yField and counts rows; any other type aggregates each configured
        // field by that field's own mold.
        if (isCount) {
            processCountType(data, config, aggregator);
        } else {
            processSumType(data, config, aggregator);
        }

        // 填充缺失值
        fillMissingValues(config, aggregator);

        return aggregator.buildResult(config.getXField());
    }

    /**
     * Each row with a non-blank x adds 1.0 under its key, so two rows with x "A" and group "east"
     * give key "A_east-" plus DEFAULT_SERIES with value 2.
     */
    private void processCountType(JSONArray data, ChartConfig config, DataAggregator aggregator) {

        for (int j = 0; j < data.length(); j++) {
            JSONObject item = data.getJSONObject(j);
            // An absent or JSON null x field skips the row, just like a blank one below.
            if (item.isNull(config.getXField()))
                continue;

            String xValue = item.optString(config.getXField(), "").trim();
            if (xValue.isEmpty())
                continue;

            if (config.getGroupField() != null) {
                // A null or empty group value falls back to the bare default series name instead
                // of a "-" prefixed one.
                String groupValue = item.isNull(config.getGroupField()) ? "" : item.optString(config.getGroupField());
                String seriesName = groupValue.isEmpty() ?
                        DEFAULT_SERIES :
                        groupValue + SERIES_DELIMITER + DEFAULT_SERIES;
                String key = xValue + KEY_DELIMITER + seriesName;
                aggregator.addValue(key, 1.0, seriesName, config.getPrecision());
            } else {
                String key = xValue + KEY_DELIMITER + DEFAULT_SERIES;
                aggregator.addValue(key, 1.0, DEFAULT_SERIES, config.getPrecision());
            }
        }
    }

    /**
     * Each row with a non-blank x is aggregated once per yFields entry; the series name is the
     * entry's label, defaulting to its field name, prefixed with the group value and "-" when that
     * value is non-empty.
     */
    private void processSumType(JSONArray data, ChartConfig config, DataAggregator aggregator) {

        for (int j = 0; j < data.length(); j++) {
            JSONObject item = data.getJSONObject(j);
            if (item.isNull(config.getXField()))
                continue;

            String xValue = item.optString(config.getXField(), "").trim();
            if (xValue.isEmpty())
                continue;

            for (int k = 0; k < config.getYFields().length(); k++) {
                JSONObject yField = config.getYFields().getJSONObject(k);
                String field = yField.getString("field");
                String label = yField.optString("label", field);
                // The mold is set per field and is independent of yFieldType; an entry whose mold
                // is outside VALID_MOLDS is skipped for every row.
                String mold = yField.optString("mold", "sum").toLowerCase();
                if (!VALID_MOLDS.contains(mold)) {
                    continue;
                }

                String key;
                String seriesName;

                if (config.getGroupField() != null) {
                    String groupValue = item.isNull(config.getGroupField()) ? "" : item.optString(config.getGroupField());
                    seriesName = groupValue.isEmpty() ?
                            label :
                            groupValue + SERIES_DELIMITER + label;
                    key = xValue + KEY_DELIMITER + seriesName;
                    // E.g. x "A", group "east" and label "Amount" give series "east-Amount" and
                    // key "A_east-Amount".
                    processValue(item, field, mold, config.getPrecision(), aggregator, key, seriesName);
                } else {
                    key = xValue + KEY_DELIMITER + label;
                    processValue(item, field, mold, config.getPrecision(), aggregator, key, label);
                }
            }
        }
    }

    /**
     * Adds zero-valued points for each x value and group pair that got no data, so every grouped
     * series spans the same x values; when no group field is set, nothing is added.
     */
    private void fillMissingValues(ChartConfig config, DataAggregator aggregator) {
        if (config.getGroupField() != null && "count".equals(config.getYFieldType())) {
            // 分组计数模式
            for (String xValue : aggregator.xValues) {
                // groupValues comes from the first pass, so a group seen only in rows with a blank
                // x gets no filled points.
                for (String groupValue : aggregator.groupValues) {
                    String seriesName = groupValue.isEmpty() ?
                            DEFAULT_SERIES :
                            groupValue + SERIES_DELIMITER + DEFAULT_SERIES;
                    String key = xValue + KEY_DELIMITER + seriesName;
                    // Only valueMap is checked, so a series already held in aggregateData still
                    // gets a zero here, which buildResult then drops.
                    if (!aggregator.valueMap.containsKey(key)) {
                        aggregator.addValue(key, 0, seriesName, config.getPrecision());
                    }
                }
            }
        } else if (config.getGroupField() != null) {
            // 分组数值模式
            for (String xValue : aggregator.xValues) {
                for (String groupValue : aggregator.groupValues) {
                    // One zero per configured field and group, using the same label rule as
                    // processSumType so the keys match.
                    for (int k = 0; k < config.getYFields().length(); k++) {
                        JSONObject yField = config.getYFields().getJSONObject(k);
                        String label = yField.optString("label", yField.getString("field"));
                        String seriesName = groupValue.isEmpty() ?
                                label :
                                groupValue + SERIES_DELIMITER + label;
                        String key = xValue + KEY_DELIMITER + seriesName;
                        if (!aggregator.valueMap.containsKey(key)) {
                            aggregator.addValue(key, 0, seriesName, config.getPrecision());
                        }
                    }
                }
            }
        }
    }

    /**
     * Null fields, non-numeric values and NaN or infinite numbers add nothing; getDouble throws on
     * text that is not a number and the catch swallows it, so a bad cell only loses that one
     * contribution.
     */
    private void processValue(JSONObject item, String field, String mold, int precision,
                              DataAggregator aggregator, String key, String seriesName) {
        try {
            if (!item.isNull(field)) {
                double value = item.getDouble(field);
                if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                    // Values are rounded to precision before aggregating, so sums, extremes and
                    // averages are built from rounded inputs.
                    value = formatNumber(value, precision);
                    switch (mold.toLowerCase()) {
                        case "sum" -> aggregator.addValue(key, value, seriesName, precision);
                        case "max" -> aggregator.updateMax(key, value, seriesName);
                        case "min" -> aggregator.updateMin(key, value, seriesName);
                        case "avg" -> aggregator.addToAverage(key, value, seriesName);
                        // Only "count" reaches this case, since the other four molds have their
                        // own cases and processSumType skips unknown ones; it adds 1.0 per row
                        // with a numeric value.
                        default -> aggregator.addValue(key, 1.0, seriesName, precision);
                    }
                }
            }
        } catch (Exception e) {
            // 忽略数值解析错误
        }
    }

    /**
     * Processes the new raw rows into points, then merges them into totalData by series and x
     * value; totalData is read as points of the shape this class produces, keyed by the same
     * xField.
     */
    public JSONArray mergeGroupData(JSONArray totalData, JSONArray newData, JSONObject chartConfig) {
        // 处理新数据
        JSONArray processedNewData = processChartData(newData, chartConfig, ChartType.LINE);

        // 如果是首次处理，直接返回新数据
        if (totalData == null || totalData.isEmpty()) {
            // With no earlier data, the processed batch is the result as is.
            return processedNewData;
        }

        // 合并数据
        String xField = chartConfig.getString("xField");

        // 使用 Map 来管理合并数据
        Map<String, JSONObject> mergedMap = new LinkedHashMap<>();

        // 将现有总数据放入 Map
        for (int i = 0; i < totalData.length(); i++) {
            JSONObject item = totalData.getJSONObject(i);
            if (item.isNull(xField))
                continue;

            String xValue = item.optString(xField, "");
            if (xValue.isEmpty())
                continue;

            String key = item.optString("series") + KEY_DELIMITER + xValue;

            // Points are copied through a string round trip, so the updates below do not touch the
            // objects held in totalData.
            mergedMap.put(key, new JSONObject(item.toString()));
        }

        // 合并新数据
        for (int i = 0; i < processedNewData.length(); i++) {
            JSONObject item = processedNewData.getJSONObject(i);
            if (item.isNull(xField))
                continue;

            String xValue = item.optString(xField, "");
            if (xValue.isEmpty())
                continue;

            String key = item.optString("series") + KEY_DELIMITER + xValue;

            if (mergedMap.containsKey(key)) {
                JSONObject existing = mergedMap.get(key);
                // In points built here only aggregate points carry count, so both having it means
                // a max, min or avg series; e.g. avg 2 over count 2 merged with 5 over count 1
                // gives (4 + 5) / 3 = 3 with count 3.
                if (existing.has("count") && item.has("count")) {
                    // 最大、最小、平均的点按该系列的聚合方式合并，平均按两边的数值个数加权
                    double a = existing.getDouble("value"), b = item.getDouble("value");
                    long countA = existing.getLong("count"), countB = item.getLong("count");
                    // moldOf maps the series back to its yField entry to choose how the two values
                    // combine.
                    switch (moldOf(chartConfig, item.getString("series"))) {
                        case "max" -> existing.put("value", Math.max(a, b));
                        case "min" -> existing.put("value", Math.min(a, b));
                        default -> existing.put("value", (a * countA + b * countB) / (countA + countB)).put("count", countA + countB);
                    }
                } else if (item.has("count")) {
                    // 已有的是补零的点（不带 count），取新批次的实际数据
                    mergedMap.put(key, new JSONObject(item.toString()));
                } else if (!existing.has("count")) {
                    // 同一 x 值、同一系列的点合并数值
                    double sum = existing.getDouble("value") + item.getDouble("value");
                    // Sum and count points add up, e.g. counts 3 and 4 become 7, rounded to the
                    // config's precision.
                    existing.put("value", formatNumber(sum, chartConfig.optInt("precision", DEFAULT_PRECISION)));
                }
                // 其余情况新批次的是补零的点，保留已有数据
            } else {
                // New pairs are appended after the existing ones, so the earlier x order is kept.
                mergedMap.put(key, new JSONObject(item.toString()));
            }
        }

        // 转换为 JSONArray
        JSONArray result = new JSONArray();
        for (JSONObject value : mergedMap.values()) {
            result.put(value);
        }

        return result;
    }

    /**
     * 按系列名（label 或 分组值-label）找出对应数值字段的聚合方式
     */
    private String moldOf(JSONObject chartConfig, String series) {
        // Matches the series either as the bare label or as a label after "-", the two forms
        // processSumType builds; the first matching entry wins, so labels with the same ending
        // resolve to the earlier entry.
        JSONArray yFields = chartConfig.getJSONArray("yField");
        for (int i = 0; i < yFields.length(); i++) {
            JSONObject yField = yFields.getJSONObject(i);
            String label = yField.optString("label", yField.getString("field"));
            if (series.equals(label) || series.endsWith(SERIES_DELIMITER + label)) {
                return yField.optString("mold", "sum").toLowerCase();
            }
        }
        // A series matching no entry is merged as a count-weighted average.
        return "avg";
    }

    /**
     * 图表配置
     */
    public static class ChartConfig {
        /**
         * Fields are final and set once from the Builder; fromJSON is the path processChartData
         * uses.
         */
        private final String xField;
        private final JSONArray yFields;
        private final String groupField;
        private final String yFieldType;
        private final int precision;

        private ChartConfig(Builder builder) {
            this.xField = builder.xField;
            this.yFields = builder.yFields;
            this.groupField = builder.groupField;
            this.yFieldType = builder.yFieldType;
            this.precision = builder.precision;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * yField is read with optJSONArray, so yFields is null when absent; yFieldType defaults to
         * "sum" and is lowercased, and precision defaults to DEFAULT_PRECISION, 2.
         */
        public static ChartConfig fromJSON(JSONObject config) {
            return builder()
                    .xField(config.getString("xField"))
                    .yFields(config.optJSONArray("yField"))
                    .groupField(config.optString("groupField"))
                    .yFieldType(config.optString("yFieldType","sum").toLowerCase())
                    .precision(config.optInt("precision", DEFAULT_PRECISION))
                    .build();
        }


        public String getXField() {
            return xField;
        }
        public JSONArray getYFields() {
            return yFields;
        }
        public String getGroupField() {
            return groupField;
        }
        public String getYFieldType() {
            return yFieldType;
        }
        public int getPrecision() {
            return precision;
        }
        /**
         * Plain chained setters; a field left unset keeps its Java default, so precision becomes 0
         * and the strings null.
         */
        public static class Builder {
            private String xField;
            private JSONArray yFields;
            private String groupField;
            private String yFieldType;
            private int precision;

            public Builder xField(String xField) {
                this.xField = xField;
                return this;
            }

            public Builder yFields(JSONArray yFields) {
                this.yFields = yFields;
                return this;
            }

            public Builder groupField(String groupField) {
                this.groupField = groupField;
                return this;
            }

            public Builder yFieldType(String yFieldType) {
                this.yFieldType = yFieldType;
                return this;
            }

            public Builder precision(int precision) {
                this.precision = precision;
                return this;
            }

            public ChartConfig build() {
                return new ChartConfig(this);
            }
        }
    }

}
