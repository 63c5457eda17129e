/*
 * Runs a handler over every item of a list in parallel chunks and reports the counts as JSON.
 * process can first preprocess the list, then cuts it with splitList into chunks sized by
 * calculateChunkSize. It submits one asynchronous task per chunk through
 * GlobalVisualThreadContext.runAsync and waits for all of them. It then reads the shared atomic
 * success and failure counters into the result. Items inside a chunk run one after another, and
 * the nested TaskType picks the chunking formula.
 */
package com.af.v4.system.common.plugins.concurrent;

import com.af.v4.system.common.core.context.GlobalVisualThreadContext;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量任务处理器
 * 根据任务类型动态选择分块策略，提供批量处理能力。
 */
public class BatchTaskProcessor<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BatchTaskProcessor.class);

    /**
     * 计算任务的分块大小
     *
     * @param listSize 列表大小
     * @param taskType 任务类型：io/cpu
     * @return 分块大小
     */
    protected int calculateChunkSize(int listSize, TaskType taskType) {
        // The core count is fixed at 4, so the divisor is 5 for CPU work and 9 for I/O work on any
        // machine. Example: 20 items give 20/5=4 per chunk (5 chunks) for CPU and 20/9=2 per chunk
        // (10 chunks) for I/O. Math.max keeps the size at least 1 for short lists, which splitList
        // needs in order to advance. A null type takes the I/O branch.
        int availableCores=4;
        if (taskType == TaskType.CPU_INTENSIVE) {
            // CPU密集型任务，分块数量约为核心数+1
            return Math.max(1, listSize / (availableCores + 1));
        } else {
            // I/O密集型任务，分块数量约为核心数的2倍+1
            return Math.max(1, listSize / (availableCores * 2 + 1));
        }
    }

    /**
     * 处理批量任务的核心方法
     *
     * @param items 任务项列表
     * @param taskType 任务类型：io/cpu
     * @param taskHandler 单个任务的处理逻辑
     * @param preProcessor 预处理逻辑（可选）
     * @param successCallback 成功处理后的回调（可选）
     * @param failureCallback 处理失败后的回调（可选）
     * @return 处理结果的JSON对象
     */
    public <V> JSONObject process(List<T> items, TaskType taskType, Function<T, V> taskHandler, Function<List<T>, List<T>> preProcessor, BiConsumer<T, V> successCallback, BiConsumer<T, Exception> failureCallback) {
        // The size comes from the list before preprocessing, so a preprocessor that adds or drops
        // items shifts the real chunk count away from the formula's target.
        int chunkSize = calculateChunkSize(items.size(), taskType);

        // 预处理任务项列表
        List<T> processedItems = preProcessor != null ? preProcessor.apply(items) : items;

        // 拆分任务项列表
        List<List<T>> chunks = splitList(processedItems, chunkSize);

        // 创建CompletableFuture列表
        List<CompletableFuture<Void>> futures = new ArrayList<>();

        JSONObject result = new JSONObject();
        // These are atomic because every chunk task updates them, possibly at the same time; they
        // are read only after join.
        AtomicInteger successCount = new AtomicInteger(0);
        AtomicInteger failureCount = new AtomicInteger(0);

        // 批量提交任务
        for (List<T> chunk : chunks) {
            CompletableFuture<Void> future = GlobalVisualThreadContext.runAsync(() -> {
                for (T item : chunk) {
                    try {
                        // 处理任务
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("任务被手动中止");
                        }
                        V resultValue = taskHandler.apply(item);
                        // The item is counted before its callback runs, so if successCallback
                        // throws, the catch below also counts the same item as a failure.
                        successCount.incrementAndGet();
                        if (successCallback != null) {
                            successCallback.accept(item, resultValue);
                        }
                    } catch (InterruptedException ie) {
                        // 响应中断信号
                        Thread.currentThread().interrupt();
                        LOGGER.warn("任务被中断，停止处理");
                        // Ends only this chunk's loop: the interrupted item and the rest of the
                        // chunk count as neither success nor failure, and other chunks keep going.
                        break;
                    } catch (Exception e) {
                        failureCount.incrementAndGet();
                        if (failureCallback != null) {
                            // An exception from failureCallback is not caught and ends this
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

        // An empty list yields no chunks, so the wait returns at once and both counts are 0.
        result.put("totalItems", processedItems.size());
        result.put("chunkSize", chunkSize);
        result.put("totalChunks", chunks.size());
        result.put("successCount", successCount.get());
        result.put("failureCount", failureCount.get());
        LOGGER.info("Batch task processing completed: {}", result);
        return result;
    }

    /**
     * 简化版的批量任务处理方法
     *
     * @param items 任务项列表
     * @param taskHandler 单个任务的处理逻辑
     * @return 处理结果的JSON对象
     */
    public <V> JSONObject process(List<T> items, Function<T, V> taskHandler) {
        return process(items, TaskType.IO_INTENSIVE, taskHandler, null, null, null);
    }

    /**
     * 内部方法：拆分任务项列表
     *
     * @param list 原始任务项列表
     * @param chunkSize 分块大小
     * @return 分块后的任务项列表
     */
    protected List<List<T>> splitList(List<T> list, int chunkSize) {
        List<List<T>> chunks = new ArrayList<>();
        int length = list.size();
        // Each chunk is a subList view of the source, so that list must not be structurally
        // changed while chunk tasks run. Example: 7 items with size 3 give [0,3), [3,6), [6,7).
        for (int i = 0; i < length; i += chunkSize) {
            int end = Math.min(i + chunkSize, length);
            chunks.add(list.subList(i, end));
        }
        return chunks;
    }

    /**
     * 任务类型
     */
    public enum TaskType {
        IO_INTENSIVE("io"),
        CPU_INTENSIVE("cpu");

        final String value;

        TaskType(String value) {
            this.value = value;
        }

        public static TaskType toType(String value) {
            // Returns null for an unknown or null string, since no constant's value equals it.
            return Stream.of(values()).filter(p -> p.value.equals(value)).findAny().orElse(null);
        }

        public static boolean is(String value) {
            return toType(value) != null;
        }

        public String getValue() {
            return value;
        }
    }
}
