/*
 * Runs Callable tasks on one shared thread pool reached through getInstance. The pool keeps
 * cpuCount threads and feeds them from an unbounded queue. Each thread gets a numbered name, top
 * priority and a handler that logs uncaught errors.
 */
package com.veltazo.wheellauncher.threading;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundExecutor {

    /**
     * With an unbounded queue, tasks wait in the queue once cpuCount threads are busy; idle
     * threads above the core count end after one second.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Created eagerly when the class loads, so every caller shares one pool.
     */
    private static BackgroundExecutor instance = new BackgroundExecutor();

    public static BackgroundExecutor getInstance() {
        return instance;
    }

    private final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    private final ExecutorService executor = new ThreadPoolExecutor(cpuCount, cpuCount * 2,
                                                                    1L, keepAliveUnit, workQueue,
                                                                    new NamedThreadFactory());

    private BackgroundExecutor() {
        super();
        new ArrayList<>();
    }

    /**
     * Only a failure to submit is caught here. An exception thrown inside the task reaches the
     * thread's handler, which logs it.
     */
    public void submit(final Callable task) {
        try {
            // Checked exceptions from call are wrapped in RuntimeException so they can leave the
            // Runnable and reach the thread's handler.
            executor.execute(() -> {
                try {
                    task.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            // execute can throw, for example RejectedExecutionException once the pool is shut
            // down; such an error is only printed.
            e.printStackTrace();
        }
    }

    private static class NamedThreadFactory implements ThreadFactory {
        /**
         * Shared by all factories; numbering starts at 1 and grows with each new thread.
         */
        private static int threadCount = 1;

        @Override
        public Thread newThread(Runnable r) {
            Thread th = new Thread(r);
            th.setName("CustomThread" + threadCount++);
            th.setPriority(Thread.MAX_PRIORITY);
            th.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("BackgroundThread", t.getName() + " encountered an error: " + e.getMessage());
                }
            });
            return th;
        }

    }
}
