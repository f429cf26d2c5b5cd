/*
 * Runs background work on three pools and on the platform's AsyncTask serial executor.
 * executeParallel uses a bounded pool whose overflow falls back to serial execution, and
 * executeAsyncTask uses a separate network pool whose overflow is dropped after a debug log.
 * executeDelayed uses a five-thread scheduled pool. queueSerial collects runnables in a list,
 * which runPendingSerial later hands to the serial executor in order. The network pool can be shut
 * down and recreated, so its field is not final.
 */
package app.promo;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import abbi.io.abbisdk.SdkLog;

public class TaskExecutors {
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();

    /**
     * Each pool queues at most 128 tasks; a ThreadPoolExecutor only starts threads beyond its core
     * count once its queue is full, and it rejects tasks when both the queue and the maximum
     * thread count are full.
     */
    public static final BlockingQueue<Runnable> parallelQueue = new LinkedBlockingQueue<>(128);
    public static final BlockingQueue<Runnable> networkQueue = new LinkedBlockingQueue<>(128);

    public static final List<Runnable> pendingSerial = new ArrayList<>(128);

    /**
     * Numbers threads from 1 in creation order, so each worker name is unique within its pool.
     */
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Tourly AsyncTask #" + this.counter.getAndIncrement());
        }
    };
    public static final ThreadFactory networkThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "Tourly Network AsyncTask #" + this.counter.getAndIncrement());
        }
    };

    // falls back to serial execution when the parallel pool is saturated
    public static final RejectedExecutionHandler serialFallbackHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            SdkLog.error("Task " + runnable.toString() + " rejected from " + threadPoolExecutor.toString() + " - running serial instead");
            executeSerial(runnable);
        }
    };

    /**
     * Only logs, so a task the network pool rejects is dropped without running.
     */
    public static final RejectedExecutionHandler networkRejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
            SdkLog.debug("Task " + runnable.toString() + " rejected from " + threadPoolExecutor.toString());
        }
    };

    /**
     * Core size is 5 with more than four processors, else 2, and the maximum is 2 × processors +
     * 1. With 8 processors that is 5 core and 17 max, so rejection starts once 17 threads are busy
     * and 128 tasks are waiting; idle threads end after 30 seconds.
     */
    public static final ThreadPoolExecutor parallelExecutor = new ThreadPoolExecutor((cpuCount > 4 ? 5 : 2), cpuCount * 2 + 1, 30, TimeUnit.SECONDS, parallelQueue, threadFactory, serialFallbackHandler);

    public static ThreadPoolExecutor networkExecutor = new ThreadPoolExecutor((cpuCount > 4 ? 5 : 2), cpuCount * 2 + 1, 30, TimeUnit.SECONDS, networkQueue, networkThreadFactory, networkRejectedHandler);

    public static final ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);

    public static ThreadPoolExecutor getNetworkExecutor() {
        return networkExecutor;
    }

    public static void executeAsyncTask(AsyncTask<Void, Void, Void> task) {
        try {
            // Lets core threads also end after 30 idle seconds, so an idle pool holds no threads.
            networkExecutor.allowCoreThreadTimeOut(true);
            // AsyncTask throws IllegalStateException if this task was already executed; here that
            // is caught and logged.
            task.executeOnExecutor(networkExecutor);
        } catch (Exception e) {
            SdkLog.error("failed to executeParallelAsyncTask " + e.getMessage());
        }
    }

    public static void executeParallel(Runnable runnable) {
        try {
            parallelExecutor.allowCoreThreadTimeOut(true);
            parallelExecutor.execute(runnable);
        } catch (RejectedExecutionException e) {
            SdkLog.warn("failed to executeParallel, try to execute Serial " + e.getMessage());
            executeSerial(runnable);
        } catch (Exception e) {
            SdkLog.error("failed to executeParallel " + e.getMessage());
        }
    }

    public static void executeDelayed(Runnable runnable, long delayTime) {
        try {
            // delayTime is in milliseconds.
            scheduledExecutor.schedule(runnable, delayTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            SdkLog.error("failed to executeParallelDelay " + e.getMessage());
        }
    }

    /**
     * Hands the queued runnables to the serial executor in the order queueSerial added them, then
     * empties the list.
     */
    public static void runPendingSerial() {
        for (int i = 0; i < pendingSerial.size(); i++) {
            executeSerial(pendingSerial.get(i));
        }
        pendingSerial.clear();
    }

    public static void executeSerial(Runnable runnable) {
        try {
            // AsyncTask.execute(Runnable) uses the default serial executor, so these runnables run
            // one at a time in submission order.
            AsyncTask.execute(runnable);
        } catch (Exception e) {
            SdkLog.error("failed to executeSerial " + e.getMessage());
        }
    }

    /**
     * Only a shut-down pool is replaced; the new one reuses networkQueue, which shutdownNow has
     * already drained. Callers that kept the old instance from getNetworkExecutor still hold the
     * shut-down one.
     */
    public static void restartNetworkExecutor() {
        if (networkExecutor.isShutdown()) {
            networkExecutor = new ThreadPoolExecutor((cpuCount > 4 ? 5 : 2), cpuCount * 2 + 1, 30, TimeUnit.SECONDS, networkQueue, networkThreadFactory,
                networkRejectedHandler);
        }
    }

    public static void queueSerial(Runnable runnable) {
        pendingSerial.add(runnable);
    }

    public static void shutdownNetworkExecutor() {
        // shutdownNow interrupts running workers and removes queued tasks; the list of removed
        // tasks it returns is discarded, so those tasks never run.
        networkExecutor.shutdownNow();
    }
}
