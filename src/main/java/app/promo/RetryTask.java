/*
 * Polls isDone about once a second, calling onReady when it turns true and giving up silently
 * after maxRetries scheduled attempts, about 120 seconds by default.
 */
package app.promo;

import org.json.JSONObject;

public abstract class RetryTask {

    public PromoCallback listener;
    public String[] keys;
    /**
     * Never reset, so calling retry again after giving up runs only one immediate isDone check.
     */
    public int retryCount = 0;
    public int maxRetries = 120;

    public RetryTask(String[] keys, PromoCallback listener) {
        this.keys = keys;
        this.listener = listener;
    }

    public abstract boolean isDone();
    public abstract void onReady();

    public void retry() {

        if (isDone()) {
            onReady();
            return;
        }

        if (retryCount < maxRetries) {
            retryCount++;
            TaskExecutors.executeDelayed(new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            }, 1000L);
        }
    }

    public void notifyFinished() {
        if (listener != null)
            listener.onComplete();
    }

    /**
     * A null result is dropped rather than passed to the listener.
     */
    public void notifyResult(JSONObject result) {
        if (listener != null && result != null)
            listener.onResult(result);
    }
}
