package abbi.io.abbisdk;

import app.promo.SessionHolder;

/**
 * Restarts power mode after a reset: it is the entry state again, so registering checks the
 * (now cleared) stored session and waits for the held tap that leads to a new login.
 */
public class ResetTask extends PowerModeScreen {

    /**
     * Only hands the holder to PowerModeScreen, which supplies all the behaviour.
     */
    public ResetTask(SessionHolder sdk) {
        super(sdk);
    }
}
