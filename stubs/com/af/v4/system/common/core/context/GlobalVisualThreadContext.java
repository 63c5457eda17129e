/*
 * 替身（stand-in）：作者的 com.af.v4.system.common.core 模块在此无法获取，
 * 本文件只提供本库调用到的成员：runAsync(Runnable)，任务在虚拟线程上运行。
 */
package com.af.v4.system.common.core.context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 全局虚拟线程上下文
 */
public class GlobalVisualThreadContext {

    private static final ExecutorService EXECUTOR = Executors.newVirtualThreadPerTaskExecutor();

    /**
     * 在虚拟线程上异步运行任务
     *
     * @param task 任务
     * @return 任务完成的 Future
     */
    public static CompletableFuture<Void> runAsync(Runnable task) {
        return CompletableFuture.runAsync(task, EXECUTOR);
    }
}
