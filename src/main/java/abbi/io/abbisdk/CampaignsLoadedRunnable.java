/*
 * Main-thread task run after campaigns load. Mode 2 starts simulate, which fetches goals; any
 * other mode opens the promotions screen with state 1.
 */
package abbi.io.abbisdk;

public class CampaignsLoadedRunnable implements Runnable {
    public final CampaignsCallback callback;

    public CampaignsLoadedRunnable(CampaignsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        int mode = callback.mode;
        ViewAction viewAction = callback.viewAction;
        if (mode == 2)
            ViewAction.callStartSimulate(viewAction);
        else
            ViewAction.callOpenPromotions(viewAction, 1);
    }
}
