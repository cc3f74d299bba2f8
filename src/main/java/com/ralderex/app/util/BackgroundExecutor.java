/*
 * Runs submitted tasks on one shared cached thread pool, which grows as needed and reuses idle
 * threads; callers get no handle to the work or its result.
 */
package com.ralderex.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for work that must stay off the UI thread.
 */
public class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
