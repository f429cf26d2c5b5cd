/*
 * Step source for a split step, which decides a branch. It looks up the step's campaign (from
 * CampaignCache in overlay state, otherwise from PromoManager) and reads the payload entry under
 * the step's filter id. StepElementResolver turns that entry into an expression, and the step
 * reports an OptionCounter saying whether SegmentationEvaluator finds the expression satisfied. A
 * missing campaign, payload entry or expression, or an exception, reports false. It asks for no
 * retries and no delay.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import abbi.io.abbisdk.Logger.LogCategory;
import abbi.io.abbisdk.StepRunner.StepHandler;

import app.promo.ActionHost;
import app.promo.CampaignCache;
import app.promo.FlowStateHolder;
import app.promo.OptionCounter;
import app.promo.PromoManager;

import promotion.Campaign;

public class SplitStep implements  ElementSource {
    /**
     * Holds the resolver for the most recent split; each doAction call replaces it.
     */
    public StepElementResolver splitter;

    @Override
    public int getMaxRetries() {
        return 0;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public void doAction(Step step, StepHandler stepHandler) {
        try
        {
            Campaign promo = FlowStateHolder.getInstance().isOverlayState() ? CampaignCache.getInstance().findCampaignByName(step.getPromotionId()) : PromoManager.getInstance().getCampaign(step.getPromotionId());
            // A null campaign, or one that is not an ActionHost, has no payload to read, so the
            // branch is reported as false.
            if (!(promo instanceof ActionHost))
            {
                stepHandler.handleInput(new OptionCounter(step, false));
                return;
            }

            // With a null fallback, a missing key comes back as null rather than an empty string
            // and is caught by the check below.
            String actionData = ((ActionHost) promo).getPayload().optString(step.getFilterId(),  null);
            if (TextUtils.isEmpty(actionData))
            {
                stepHandler.handleInput(new OptionCounter(step, false));
                return;
            }
            String gid = step.getFilterId();
            Logger.debugWithSource(LogCategory.SWT, "start to parse split step: " + actionData);

            if (gid != null)
            {
                splitter = new StepElementResolver(actionData, gid, new StepElementResolver.ResultCallback()
                {
                    @Override
                    public void onResult(String exp, String error)
                    {
                        // A null or empty expression from the resolver reports false instead of
                        // being evaluated.
                        if (exp != null && !TextUtils.isEmpty(exp))
                        {
                            Logger.debugWithSource(LogCategory.SWT, "start to eval split step: " + exp);
                            OptionCounter option = new OptionCounter(step, SegmentationEvaluator.evaluate(exp).isSatisfied());
                            stepHandler.handleInput(option);
                        } else
                        {
                            OptionCounter option = new OptionCounter(step, false);
                            stepHandler.handleInput(option);
                        }
                    }
                });

                // The OptionCounter is handed to stepHandler from inside the callback, so the
                // result reaches the runner whenever the resolver reports.
                splitter.resolve(step.getPromotionId());
            }
        } catch (Exception e)
        {
            stepHandler.handleInput(new OptionCounter(step, false));
        }
    }
}
