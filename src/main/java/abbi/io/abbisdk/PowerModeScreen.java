/*
 * A power-mode action that, when registered, chooses between simulation and a live session. If
 * either simulation system value is set, it runs SimulationController. Otherwise it checks the
 * stored session token with a who-am-i call, and this object receives the result: success applies
 * the linked promotions from the session info, and failure closes the session and clears the
 * buffer. A long press on the screen starts a LoginTask.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import app.promo.SdkDataManager;
import app.promo.SessionHolder;

import org.json.JSONObject;

public class PowerModeScreen extends BaseAction implements LongPressDetector.HoldCallback, PromotionService.WhoAmICallback {

    public LongPressDetector touchHandler;

    public PowerModeScreen(SessionHolder sdk) {
        super(sdk);
        touchHandler = new LongPressDetector(this);
    }

    /**
     * With no session info, the initializer is failed directly without contacting
     * PromotionService; a null sdk does nothing at all.
     */
    public final void checkSessionToken(PromotionService.WhoAmICallback initializer) {
        if (sdk != null) {
            JSONObject sessionInfo = sdk.getBuffer().getSessionInfo();
            if (sessionInfo != null) {
                String sessionToken = sessionInfo.optString("token");
                PromotionService service = new PromotionService();
                service.checkWhoAmI(initializer, sessionToken);
            } else if (initializer != null) {
                initializer.onFailure();
            }
        }
    }

    @Override
    public void onTouchEvent(MotionEvent touchEvent) {
        // Every touch goes to the long-press detector, which calls onHold when it sees a long
        // press.
        touchHandler.handleTouch(touchEvent);
    }

    @Override
    public void onFailure() {
        if (sdk != null) {
            sdk.closeSession();
            sdk.getBuffer().clear();
        }
    }

    @Override
    public void onHold() {
        runTask(new LoginTask(sdk));
    }

    @Override
    public void onSuccess() {
        if (sdk != null) {
            JSONObject sessionInfo = sdk.getBuffer().getSessionInfo();
            handleLinkedPromotions(sessionInfo);
        }
    }

    @Override
    public void register() {
        super.register();
        try {
            if (sdk != null) {
                String simulatePromos = SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_PROMOTIONS");
                String simulateGoals = SdkDataManager.getInstance().readSystemValue("POWER_MODE_SIMULATE_GOALS_IDS");
                // Either value being non-null selects simulation instead of the session check.
                if (simulatePromos != null || simulateGoals != null) {
                    runTask(new SimulationController(sdk));
                }
                else {
                    checkSessionToken(this);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
