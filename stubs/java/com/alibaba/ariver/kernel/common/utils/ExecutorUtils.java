// Stand-in for the app container's executor helper: runs tasks on a real background thread pool.
package com.alibaba.ariver.kernel.common.utils;

import com.alibaba.ariver.kernel.common.service.executor.ExecutorType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorUtils {
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "rv-io");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(ExecutorType type, Runnable runnable) {
        IO_EXECUTOR.execute(runnable);
    }
}
