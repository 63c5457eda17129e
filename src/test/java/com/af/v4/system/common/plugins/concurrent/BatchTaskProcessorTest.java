/*
 * Checks that BatchTaskProcessor and LogicBatchTaskProcessor run a task on every item in chunks
 * and report totals in a JSONObject. An optional pre-processor reshapes the input first, and
 * callbacks are told of each success and each failure. The logic variant works on JSONArray items
 * and hands the task the same JSONObject instances it was given.
 */
package com.af.v4.system.common.plugins.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.af.v4.system.common.plugins.concurrent.BatchTaskProcessor.TaskType;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BatchTaskProcessorTest {

    @Test
    void processRunsEveryItemAndCountsResults() {
        List<Integer> items = IntStream.rangeClosed(1, 20).boxed().toList();
        JSONObject result = new BatchTaskProcessor<Integer>().process(items, i -> i * 2);
        assertEquals(20, result.getInt("totalItems"));
        // For 20 items the default chunk size is expected to be 2, which makes 10 chunks.
        assertEquals(2, result.getInt("chunkSize"));
        assertEquals(10, result.getInt("totalChunks"));
        assertEquals(20, result.getInt("successCount"));
        assertEquals(0, result.getInt("failureCount"));
    }

    @Test
    void processWithPreProcessorAndCallbacks() {
        Map<Integer, Integer> succeeded = new ConcurrentHashMap<>();
        Map<Integer, String> failed = new ConcurrentHashMap<>();
        List<Integer> items = IntStream.rangeClosed(1, 10).boxed().toList();
        // The pre-processor keeps 3 to 10, so totalItems counts the eight items left after it, not
        // the ten passed in. For 5 and 10, i % 5 is 0 and the division throws ArithmeticException.
        // That exception goes to the failure callback and does not propagate out of process.
        JSONObject result = new BatchTaskProcessor<Integer>().process(items, TaskType.CPU_INTENSIVE,
                i -> 10 / (i % 5),
                list -> list.stream().filter(i -> i > 2).toList(),
                succeeded::put,
                (i, e) -> failed.put(i, e.getClass().getSimpleName()));
        assertEquals(8, result.getInt("totalItems"));
        assertEquals(6, result.getInt("successCount"));
        assertEquals(2, result.getInt("failureCount"));
        // Each success maps an item to its result by integer division, for example 6 → 10 / 1 = 10
        // and 8 → 10 / 3 = 3.
        assertEquals(Map.of(3, 3, 4, 2, 6, 10, 7, 5, 8, 3, 9, 2), succeeded);
        assertEquals(Map.of(5, "ArithmeticException", 10, "ArithmeticException"), failed);
    }

    @Test
    void taskTypeByValue() {
        // toType matches the lower-case value "cpu"; an unknown value yields null rather than an
        // exception.
        assertEquals(TaskType.CPU_INTENSIVE, TaskType.toType("cpu"));
        assertNull(TaskType.toType("gpu"));
    }

    @Test
    void logicProcessWorksOnTheSourceItems() {
        JSONArray items = new JSONArray();
        IntStream.range(0, 5).forEach(i -> items.put(new JSONObject().put("id", i)));
        JSONObject result = new LogicBatchTaskProcessor().process(items, item -> item.put("done", true));
        assertEquals(5, result.getInt("successCount"));
        // The flag is read from the original array, which shows the task received the very objects
        // stored in it.
        items.forEach(item -> assertEquals(true, ((JSONObject) item).get("done")));
    }

    @Test
    void logicProcessWithPreProcessorAndCallbacks() {
        JSONArray items = new JSONArray();
        IntStream.range(0, 6).forEach(i -> items.put(new JSONObject().put("id", i)));
        Map<Integer, Object> succeeded = new ConcurrentHashMap<>();
        Map<Integer, Exception> failed = new ConcurrentHashMap<>();
        // This overload takes the task type as a string. Its pre-processor receives a JSONObject
        // with the input under "items" and returns the array to run.
        JSONObject result = new LogicBatchTaskProcessor().process(items, "cpu",
                item -> item.getInt("id") * 10 + item.getInt("bonus"),
                params -> {
                    JSONArray kept = new JSONArray();
                    params.getJSONArray("items").forEach(o -> kept.put(((JSONObject) o).put("bonus", 1)));
                    // Item 5 loses its bonus, so getInt throws inside the task. That counts as one
                    // failure, and the other five succeed.
                    kept.getJSONObject(5).remove("bonus");
                    return kept;
                },
                (item, value) -> succeeded.put(item.getInt("id"), value),
                (item, e) -> failed.put(item.getInt("id"), e));
        assertEquals(6, result.getInt("totalItems"));
        assertEquals(5, result.getInt("successCount"));
        assertEquals(1, result.getInt("failureCount"));
        // Item 4 yields 4 * 10 + 1 = 41.
        assertEquals(41, succeeded.get(4));
        assertEquals(Set.of(5), failed.keySet());
    }

    @Test
    void splitListKeepsTheSameItems() {
        JSONArray items = new JSONArray();
        IntStream.range(0, 7).forEach(i -> items.put(new JSONObject().put("id", i)));
        // Seven items split into chunks of three have sizes 3, 3 and 1.
        JSONArray chunks = new LogicBatchTaskProcessor().splitList(items, 3);
        assertEquals(3, chunks.length());
        assertEquals(1, chunks.getJSONArray(2).length());
        // Item 4 sits in chunk 1 at position 1 (4 = 1 * 3 + 1), and it is the same object, not a
        // copy.
        assertSame(items.get(4), chunks.getJSONArray(1).get(1));
    }
}
