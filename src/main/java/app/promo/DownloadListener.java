package app.promo;

/**
 * Told when one list download has finished, with the list's name.
 */
public interface DownloadListener {
    /**
     * Called once per download task, also when the download failed or was skipped.
     */
    void onComplete(String listName);
}
