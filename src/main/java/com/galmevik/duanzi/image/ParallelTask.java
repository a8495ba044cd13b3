/*
 * AsyncTask base class whose executeParallel runs tasks on one fixed-size pool shared by all
 * subclasses through a static field.
 */
package com.galmevik.duanzi.image;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步（异步执行无阻塞）应用线程池方式执行AsyncTask，是asynctask的增加
 */
public abstract class ParallelTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * Example: 4 processors give a pool of 5 threads.
     */
    private final int poolSize = cpuCount + 1;

    private static ExecutorService executor;

    /**
     * 执行AsyncTask
     * SDK版本11（3.0）及以上的调用AsyncTask的executeOnExecutor()方法在线程池中执行
     * 低于它的使用#execute()方法执行
     */
    public void executeParallel(Params... params) {
        // Only the instance that creates the pool decides its size; later calls reuse it.
        if (executor == null)
            executor = Executors.newFixedThreadPool(poolSize);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            super.execute(params);
        else
            super.executeOnExecutor(executor, params);
    }
}
