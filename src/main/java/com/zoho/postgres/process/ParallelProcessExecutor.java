/*
 * Keeps the Future of every submitted task in submission order. waitForTaskCompletion blocks on
 * each Future in turn, remembers only the first failure, empties the list and then throws that
 * failure, so one pool can run several batches. waitForWorkerPoolShutdown lets queued work finish
 * for up to an hour. close interrupts running tasks instead.
 */
package com.zoho.postgres.process;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a fixed pool of workers.
 */
public class ParallelProcessExecutor implements AutoCloseable {

    private final ExecutorService workerPool;
    private final List<Future<Boolean>> tasks = new ArrayList<>();

    public ParallelProcessExecutor(int workers) {
        workerPool = Executors.newFixedThreadPool(workers);
    }

    public void submitTaskForWorker(Callable<Boolean> task) {
        tasks.add(workerPool.submit(task));
    }

    /**
     * Waits for every task submitted, then throws the first failure.
     */
    public void waitForTaskCompletion() throws Exception {
        Exception failure = null;
        for (Future<Boolean> task : tasks) {
            try {
                // The Boolean result is discarded, so a task that returns false counts as a
                // success; only a thrown exception is a failure.
                task.get();
            } catch (ExecutionException e) {
                if (failure == null) {
                    // The task's own exception is rethrown unwrapped; a cause that is an Error
                    // stays wrapped in the ExecutionException.
                    failure = e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        // Cleared even when a task failed, so the next batch waits only on its own tasks.
        tasks.clear();
        if (failure != null) {
            throw failure;
        }
    }

    public void waitForWorkerPoolShutdown() throws InterruptedException {
        workerPool.shutdown();
        // The result of awaitTermination is ignored, so after an hour this returns even if tasks
        // are still running.
        workerPool.awaitTermination(1, TimeUnit.HOURS);
    }

    @Override
    public void close() {
        workerPool.shutdownNow();
    }
}
