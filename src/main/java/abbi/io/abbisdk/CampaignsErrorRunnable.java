/*
 * Main-thread task that shows a failure dialog through the callback's view action. Mode 2 names
 * campaigns and goals; any other mode names campaigns only.
 */
package abbi.io.abbisdk;

public class CampaignsErrorRunnable implements Runnable {
    public final CampaignsCallback callback;

    public CampaignsErrorRunnable(CampaignsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        CampaignsCallback thisRef = callback;
        ViewAction.callShowMessage(thisRef.viewAction,
                thisRef.mode == 2 ?
                        "Failed to get campaigns and goals list" : "Failed to get campaigns");
    }
}
