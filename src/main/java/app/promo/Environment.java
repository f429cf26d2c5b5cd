package app.promo;

/**
 * The fetcher of the "wd_vars" variable source, a sibling of SalesforceUserQuery. The source's
 * SDK is not part of this build and the tree names none of its classes, so the fetcher never
 * becomes ready: RetryTask polls for it (about two minutes) and then stops without a result.
 */
public class Environment extends RetryTask {

    Environment(String[] names, PromoCallback callback) {
        super(names, callback);
    }

    @Override
    public boolean isDone() {
        // Never ready, so RetryTask polls until it gives up.
        return false;
    }

    @Override
    public void onReady() {
        // Only signals the end. No variable values are produced.
        notifyFinished();
    }
}
