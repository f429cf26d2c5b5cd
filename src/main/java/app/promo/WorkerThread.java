/*
 * Runs tasks on a named HandlerThread through its Handler, recreating the thread if it has died by
 * the time of a post. In dedupe mode a marker message follows each task, and new posts are dropped
 * while that marker is still queued. cancelAll empties the queue, and quit stops the looper after
 * messages already due.
 */
package app.promo;

import android.os.Handler;
import android.os.HandlerThread;

import abbi.io.abbisdk.SdkLog;

public class WorkerThread {
    public HandlerThread thread;
    public Handler handler;
    public final String threadName;
    // When set, a marker message 999 is queued after each post and further posts are skipped while it is pending
    public boolean dedupe = false;

    /**
     * Starts the thread at once, so handler is ready after construction unless startup failed.
     */
    public WorkerThread(String threadName) {
        this.threadName = threadName;
        startThread();
    }

    public WorkerThread(String aThreadName, boolean dedupe) {
        this(aThreadName);
        this.dedupe = dedupe;
    }

    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        try {
            // If startThread failed, thread or handler is null and the task is silently dropped.
            if (this.thread != null && this.handler != null) {
                if (!this.thread.isAlive()) {
                    SdkLog.warn("HandlerThread of '%s' was dead. recreating.", this.threadName);
                    startThread();
                }
                // The marker is queued after the task, so it is handled, and the check passes
                // again, only after that task has run.
                if (!this.dedupe || !this.handler.hasMessages(999)) {
                    if (this.thread.isAlive()) {
                        this.handler.post(runnable);
                        if (this.dedupe) {
                            this.handler.sendEmptyMessage(999);
                        }
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to runOnWorkerThread " + e.getMessage());
        }
    }

    public void addTask(Runnable runnable) {
        post(runnable);
    }

    public void postDelayed(Runnable aRunnable, int aDelay) {
        if (this.thread != null && this.handler != null) {
            if (!this.thread.isAlive()) {
                SdkLog.warn("HandlerThread of '%s' was dead. recreating.", this.threadName);
                startThread();
            }
            // The marker has no delay, so it clears once the queue reaches messages due now,
            // usually long before the delayed task runs.
            if (!this.dedupe || !this.handler.hasMessages(999)) {
                this.handler.postDelayed(aRunnable, (long) aDelay);
                if (this.dedupe) {
                    this.handler.sendEmptyMessage(999);
                }
            }
        }
    }

    /**
     * HandlerThread.getLooper blocks until the new thread has prepared its looper, so the Handler
     * is bound to that thread.
     */
    public final void startThread() {
        try {
            this.thread = new HandlerThread(this.threadName);
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
        } catch (Exception e) {
            SdkLog.error("failed to init " + e.getMessage());
        }
    }

    /**
     * Drops every runnable and message still queued; one already running finishes.
     */
    public void cancelAll() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * quitSafely finishes messages already due and drops delayed ones. Once the thread has ended,
     * the next post sees it dead and starts a new one.
     */
    public void quit() {
        try {
            if (this.thread != null) {
                this.thread.quitSafely();
            }
        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
    }
}
