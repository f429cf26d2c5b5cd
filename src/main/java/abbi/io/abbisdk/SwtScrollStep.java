/*
 * Step source for a scroll step whose index is supplied by the host app. On the first call it
 * builds a CampaignEvent from user, promotion and session data and passes it, with the comma-split
 * value, to the login listener's onPermissionRequested, then marks itself as waiting. It asks the
 * runner for up to 1000 retries with a delay of 30. Each later call checks resultReady and, once
 * it is set, hands the stored result to handleResult, which sets an Integer result as the step
 * element's index. Missing data or a missing listener moves on with handleInput(null).
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import abbi.io.abbisdk.Logger.LogCategory;
import abbi.io.abbisdk.StepRunner.StepHandler;

import app.promo.PromoManager;

import event.CampaignEvent;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SwtScrollStep implements ElementSource {
    public String type;
    /**
     * Set once the callback has been sent and never reset inside this class, so every later
     * doAction call on this object only polls for the result.
     */
    public boolean waitingForResult = false;
    /**
     * The class only reads resultReady and result; both are public, and the atomic read lets a
     * value set on another thread be seen by the polling call.
     */
    public AtomicBoolean resultReady = new AtomicBoolean(false);
    public Object result = null;


    @Override
    public int getMaxRetries() {
        return 1000;
    }

    @Override
    public int getDelay() {
        return 30;
    }

    @Override
    public void doAction(Step step, StepHandler stepHandler) {
        try{
            Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - doAction is waiting for result : " + waitingForResult);
            if (waitingForResult){
                // While the result is not ready, the attempt is reported as not done and the
                // callback is not sent again.
                if (!resultReady.get())
                {
                    stepHandler.onAttemptDone(false);
                } else
                {
                    handleResult(stepHandler, result);
                }
                return;
            }

            JSONObject actionData = step.getActionData();
            if (actionData != null)
            {
                type = actionData.optString("type");
                String subType = actionData.optString("sub_type");
                String value = actionData.optString("value");

                // An empty value skips everything; a value such as "a,b" becomes params ["a",
                // "b"].
                if (!TextUtils.isEmpty(value)){
                    String[] params = value.split(",");
                    // Only the scroll type with the callback sub-type is handled, and other
                    // combinations move on to the next step.
                    if ("scroll".equals(type) && "callback".equals(subType))
                    {
                        Logger.debugWithSource(LogCategory.SWT, "SwtActionStep type is : scroll step with callback");
                        SdkFacade.CampaignListener listener = SdkCredentials.getLoginListener();
                        if (listener != null) {
                            JSONObject user = UserData.getInstance().toJson();
                            String gid = step.getPromotionId();
                            String promoValue = PromoManager.getInstance().getPromoValue(gid);
                            String promoTs = String.valueOf(PromoManager.getInstance().getPromoTimestamp(gid));
                            SdkFacade.SdkMarker marker = new SdkFacade.SdkMarker() {
                            };
                            // The session maps are copied into new HashMaps, so later session
                            // changes do not alter the maps held by the event.
                            CampaignEvent event = new CampaignEvent(user, promoValue, promoTs, step.getPromotionId(),
                                    step.getSegmentDisplayName(),
                                    new HashMap<>(UserData.getInstance().getSessionData().getProperties()),
                                    new HashMap<>(UserData.getInstance().getSessionData().getSessionProperties()), null);
                            listener.onPermissionRequested(event, type, params, marker);
                            // This is set only after onPermissionRequested returns, so if the
                            // listener throws, the step is not left waiting and the exception path
                            // moves on.
                            waitingForResult = true;
                            Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - user callback was called");
                            stepHandler.onAttemptDone(false);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            Logger.errorWithSource(LogCategory.SWT, "SwtActionStep doAction failed - " + e.getMessage());
        }
        // Reached when there is no action data, no value, no matching type or no listener, or when
        // an exception occurs.
        Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - move to next step, one of the params is missed");
        stepHandler.handleInput(null);
    }

    /**
     * Only a scroll step with a step, an element and element data takes part. For example, a
     * result of 3 calls setIndex(3) and then handleInput(null); every other case ends the attempt
     * as done.
     */
    public final void handleResult(StepHandler stepHandler, Object res){
        try
        {
            Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - start handling with the result");
            if ("scroll".equals(type)){
                Step step  = stepHandler.getStep();
                if (step != null){
                    Promotion promo  = step.getElement();
                    if (promo != null){
                        WMElementDescription promoData =  promo.getData();
                        if (promoData != null){
                            // A null result ends the attempt as done; an Integer sets the scroll
                            // index and moves on, and other types end the attempt as done.
                            if (res == null){
                                Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - res is null");
                                stepHandler.onAttemptDone(true);
                                return;
                            } else if (res instanceof Integer){
                                // Unboxes the Integer result.
                                int index = (int) res;
                                Logger.debugWithSource(LogCategory.SWT, "SwtActionStep - res is " + index + ", set index");
                                promoData.setIndex(index);
                                stepHandler.handleInput(null);
                                return;
                            }
                        }
                    }
                }
            }
            stepHandler.onAttemptDone(true);
        } catch (Exception e)
        {
            Logger.errorWithSource(LogCategory.SWT, "SwtActionStep handleWithResults failed " + e.getMessage());
            stepHandler.onAttemptDone(true);
        }
    }
}
