/*
 * Runs the parent's chunked parallel processing over a JSONArray whose elements must be
 * JSONObjects, taking the task type as the string "io" or "cpu". process resolves that string and,
 * if a preprocessor is given, passes it the array wrapped in an object. It then splits the result
 * with its own splitList overload into nested arrays and runs one asynchronous task per chunk. The
 * shared counters are collected into a JSON result. Unlike the parent, an interrupt is rethrown
 * instead of only ending the chunk.
 */
package com.af.v4.system.common.plugins.concurrent;

import com.af.v4.system.common.core.context.GlobalVisualThreadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 专用的逻辑批量任务处理器，继承BatchTaskProcessor<JSONObject>
 * 简化逻辑处理步骤中的多任务批量运行
 */
public class LogicBatchTaskProcessor extends BatchTaskProcessor<JSONObject> {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicBatchTaskProcessor.class);

    /**
     * 处理批量任务的核心方法
     *
     * @param items 任务项JSON数组
     * @param taskType 任务类型：io/cpu
     * @param taskHandler 单个任务的处理逻辑
     * @param preProcessor 预处理逻辑（可选）
     * @param successCallback 成功处理后的回调（可选）
     * @param failureCallback 处理失败后的回调（可选）
     * @return 处理结果的JSON对象
     */
    public JSONObject process(JSONArray items, String taskType, Function<JSONObject, Object> taskHandler,
                              Function<JSONObject, Object> preProcessor, BiConsumer<JSONObject, Object> successCallback,
                              BiConsumer<JSONObject, Exception> failureCallback) {
        // An unknown or null string gives a null type, which calculateChunkSize treats as I/O.
        TaskType taskTypeEnum = TaskType.toType(taskType);
        int chunkSize = calculateChunkSize(items.length(), taskTypeEnum);

        // 预处理任务项JSON数组
        JSONArray processedItems;
        if (preProcessor != null) {
            // The preprocessor receives an object holding the original array under "items" and
            // must return a JSONArray, or the cast throws before any task starts.
            JSONObject params = new JSONObject();
            params.put("items", items);
            processedItems = (JSONArray) preProcessor.apply(params);
        } else {
            processedItems = items;
        }

        // 拆分任务项JSON数组
        JSONArray chunks = splitList(processedItems, chunkSize);

        // 创建CompletableFuture列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        JSONObject result = new JSONObject();
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failureCount = new AtomicInteger(0);

        // 批量提交任务
        for (Object obj : chunks) {
            JSONArray chunk = (JSONArray) obj;
            CompletableFuture<Void> future = GlobalVisualThreadContext.runAsync(() -> {
                for (Object chunkObj : chunk) {
                    // The cast is outside the try, so a non-object element throws out of the chunk
                    // task instead of being counted as a failure.
                    JSONObject item = (JSONObject) chunkObj;
                    try {
                        // 处理单个任务
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("任务被手动中止");
                        }
                        Object resultValue = taskHandler.apply(item);
                        // The item is counted before its callback runs, so a throwing
                        // successCallback also adds a failure for the same item.
                        successCount.incrementAndGet();
                        if (successCallback != null) {
                            successCallback.accept(item, resultValue);
                        }
                    } catch (InterruptedException ie) {
                        // 响应中断信号
                        Thread.currentThread().interrupt();
                        LOGGER.warn("任务被中断，停止处理");
                        // Rethrowing ends this chunk task with an exception, and its remaining
                        // items are not processed.
                        throw new RuntimeException(ie);
                    } catch (Exception e) {
                        failureCount.incrementAndGet();
                        if (failureCallback != null) {
                            // An exception from failureCallback is not caught here and ends this
                            // chunk's loop.
                            failureCallback.accept(item, e);
                        }
                        LOGGER.error("Error processing task: {}", item, e);
                    }
                }
            });
            futures.add(future);
        }
        // 等待所有任务完成
        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

        // The totals use the preprocessed array, while chunkSize was computed from the original
        // length.
        result.put("totalItems", processedItems.length());
        result.put("chunkSize", chunkSize);
        result.put("totalChunks", chunks.length());
        result.put("successCount", successCount.get());
        result.put("failureCount", failureCount.get());
        LOGGER.info("Batch task processing completed: {}", result);
        return result;
    }

    /**
     * 简化版的批量任务处理方法
     *
     * @param items 任务项JSON数组
     * @param taskHandler 单个任务的处理逻辑
     * @return 处理结果的JSON对象
     */
    public JSONObject process(JSONArray items, Function<JSONObject, Object> taskHandler) {
        // Passes the string "io", so the I/O chunking formula applies with no preprocessing or
        // callbacks.
        return process(items, TaskType.IO_INTENSIVE.getValue(), taskHandler, null, null, null);
    }

    /**
     * 内部方法：拆分任务项JSON数组
     *
     * @param list 原始任务项JSON数组
     * @param chunkSize 分块大小
     * @return 分块后的任务项JSON数组
     */
    protected JSONArray splitList(JSONArray list, int chunkSize) {
        // This overload takes a JSONArray, so it does not override the parent's List version. Each
        // chunk is a new JSONArray holding the elements in [i, end), not a view of the source.
        // chunkSize must be positive for the loop to advance.
        JSONArray chunks = new JSONArray();
        int length = list.length();
        for (int i = 0; i < length; i += chunkSize) {
            int end = Math.min(i + chunkSize, length);
            chunks.put(new JSONArray(IntStream.range(i, end).mapToObj(list::get).toList()));
        }
        return chunks;
    }
}
