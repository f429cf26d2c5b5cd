/*
 * Plays a campaign's steps one at a time and tells registered listeners about each stage. It runs
 * in index mode, where steps are addressed by list position, or in step-id mode when the campaign
 * uses step ids, and currentIndex holds a position or an id to match. startWalkThrough clears
 * state and picks a start step, either the first relevant step or one chosen after criteria
 * resolve. startWalkThroughAt then sets the position and plays it. playStep hands each step to
 * StepRunner, whose callbacks come back here and either notify listeners or move on through
 * advance and playStepAtIndex2. clearState resets the per-run state and runs before each start, on
 * timeout and when the last step finishes.
 */
package abbi.io.abbisdk;

import app.promo.ActionHost;
import app.promo.CountProvider;
import app.promo.OptionCounter;
import app.promo.TaskExecutors;
import app.promo.ViewTarget;
import app.promo.ViewUtils2;
import promotion.CampaignEnums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class WalkthroughPlayer implements StepRunner.StepCallback {

    /**
     * Listeners are called in registration order; addListener keeps out nulls and duplicates.
     */
    public ArrayList<PlaybackListener> listeners = new ArrayList<>();
    public ActionHost walkthrough;

    public Step prevStep;
    public Step currentStep;
    /**
     * Ids of steps that were left, oldest first, used by stepBack to return to earlier steps.
     */
    public ArrayList<Integer> stepHistory = new ArrayList<>();

    /**
     * A list position in index mode, a step id in step-id mode.
     */
    public int currentIndex;
    public int startIndex;
    /**
     * Set once listeners have been told the start step began; until then advance replays the
     * current step instead of moving on.
     */
    public boolean impressionSent = false;
    public boolean walkStarted = false;
    /**
     * Survives clearState; only startWalkThroughAt sets it back to false.
     */
    public boolean finished = false;
    /**
     * True when the campaign addresses steps by id; set from the campaign in startWalkThroughAt.
     */
    public boolean walkThroughMode = false;
    
    public StepRunner stepRenderer;
    public ArrayList<StepElementResolver> pendingRequests = new ArrayList<>();

    public interface PlaybackListener {
        void onStepStarted(ActionHost wt);
        void onStepEnded(ActionHost wt);
        void onStepDisplayed(ActionHost wt, String general_error);
        void onWalkThroughStarted(ActionHost wt);
        void onStepExited(ActionHost wt, Step currentStep);
        void onStepPlayed(ActionHost wt);
        void onStepTransition(ActionHost wt, Step prevStep, Step currentStep, ViewTarget viewTarget);
    }

    public WalkthroughPlayer(PlaybackListener listener) {
        this.listeners.add(listener);
        this.prevStep = null;
        stepHistory.clear();
        this.currentStep = null;
        stepRenderer = new StepRunner(this);
    }

    /**
     * In step-id mode returns the start step id unchanged. Otherwise it scans from the first step
     * and returns the first position that qualifies, or null when none does or an exception
     * occurs. A step qualifies through a visible action target (only when fromTarget is true), an
     * active view key, or being relevant by default. Example: step 0 has an inactive view key and
     * step 1 is relevant by default with no topmost requirement, so 1 is returned.
     */
    public static Integer findRelevantStep(ActionHost promotion, boolean fromTarget) {
        try {
            if (promotion.usesStepIds())
                return promotion.getStartStepId();
            for (int i = 0; i < promotion.getStepCount(); i++) {
                Step step = promotion.getStepAt(i);
                // If promotion has targeted step
                boolean targetExistsAndVisible = step!= null
                        && step.getAction() != null
                        && step.getAction().getTarget() != null
                        && step.getAction().getTarget().isVisible();

                if (step != null && (
                        (fromTarget && targetExistsAndVisible) ||
                                (step.getViewKey() != null &&
                                        AnalyticsTracker.getInstance().isViewActive((step.getViewKey()))) || step.isRelevantByDefault())) {
                    // A step that needs the topmost view also needs an anchor whose topmost flag
                    // equals whether a topmost view currently exists; otherwise the scan moves on.
                    if (!step.requiresTopmostView() || (step.getAction() != null && step.getAction().getAnchor() != null
                            && ViewUtils2.hasTopmostView() == step.getAction().getAnchor().isTopmost())) {
                        return i;
                    }
                }
            }

        } catch (Exception e) {
            SdkLog.error(e.getMessage());
        }
        return null;
    }



    /**
     * Tells StepRunner which step follows. In index mode it is the step after the campaign's
     * current position, or null after the last one. In step-id mode it is the step named by the
     * current step's next id, and a missing, zero or negative id yields null.
     */
    @Override
    public Step getStep(){
        if(walkthrough ==null) return null;
        if(!walkThroughMode) {
            int nextIdx = walkthrough.getCurrentStepIndex() + 1;
            return nextIdx >= walkthrough.getStepCount() ? null : walkthrough.getStepAt(nextIdx);
        }

        Step step = walkthrough.getCurrentStep();

        if(step == null) return null;

        int nextStepId = -1;

        if(step.getNextStepId() != null) nextStepId = step.getNextStepId();

        if(nextStepId > 0)
            return walkthrough.getStepById(nextStepId);

        return null;
    }
    @Override
    public void handleInput(CountProvider input){
        if(walkthrough==null) return;

        // currentIndex equals startIndex only while still on the starting step, so listeners hear
        // onStepStarted on the first interaction there.
        if (currentIndex == startIndex) {
            for (PlaybackListener listener : listeners) {
                listener.onStepStarted(walkthrough);
                impressionSent = true;
            }
        }
        AnalyticsEvents.sendStepClick(walkthrough, currentStep, prevStep, 0);

        if(input != null)playStepAtIndex2(((OptionCounter)input).getCount());

    }

    @Override
    public void onTimeout(){
        if (walkthrough == null) return;
        for (PlaybackListener listener : listeners) {
            if (currentStep != null)
                listener.onStepExited(walkthrough, currentStep);
            listener.onStepEnded(walkthrough);
        }
        clearState();
    }
    @Override
    public void onVerify(){
        if(walkthrough ==null) return;

        // The current step's general error, or null, is passed so listeners can tell a failed
        // display from a normal one.
        String err = currentStep != null ? currentStep.getGeneralError() : null;

        for(PlaybackListener listener: listeners)
            listener.onStepDisplayed(walkthrough,err);

    }
    @Override
    public void onDismiss(){
        // A dismissal is handled as input with no view target, so any onStepTransition call
        // receives null.
        sendInput(null);
    }

    @Override
    public void onWaitDone() {
       completeCurrentStep();

    }

    /**
     * Moves to the step at index, read as a step id in step-id mode and as a list position
     * otherwise. A missing step leaves all state unchanged.
     */
    public final void playStepAtIndex2(int index) {
            if(walkthrough ==null){
                SdkLog.error("playStepAtIndex() called with empty step object at index: " + index);
                return;
            }
            Step step = walkThroughMode ? walkthrough.getStepById(index) : walkthrough.getStepAt(index);
            if(step == null || walkthrough == null || walkthrough.getCurrentStep() == null) return;
            // The play reason is written on the step being left, which is still the campaign's
            // current step at this point, before the campaign moves on.
            CampaignEnums.StepEvent playReason = walkthrough.getCurrentStep().getPlayInfo().isSkippable() ? CampaignEnums.StepEvent.SKIPPABLE : CampaignEnums.StepEvent.DEFAULT;
            walkthrough.getCurrentStep().getPlayInfo().setPlayReason(playReason);

            currentIndex = index;
            walkthrough.setCurrentStep(currentIndex);
            playStep(step);

    }

    /**
     * Makes step the current one, sends its impression when its content type needs it, schedules
     * it on StepRunner and notifies listeners.
     */
    public void playStep(Step step) {
        try {
            if (step == null || walkthrough == null) {

                SdkLog.error("PlayStep() called with empty step object or mWtPromotionObject is null");
                return;
            }
            // The outgoing step is pushed onto history and becomes prevStep only when switching to
            // a different step or when nothing came before. Replaying the same step keeps history
            // and prevStep as they were.
            if( (currentStep != null && currentStep != step) || prevStep == null){
                stepHistory.add(currentStep.getStepId());
                prevStep = currentStep;
            }
            currentStep = step;

            // Only content types 3, 4, 5 and 7 get their step impression sent here, before
            // rendering is scheduled.
            if(currentStep.getContentType() == 3 || currentStep.getContentType() == 4 || currentStep.getContentType() == 5 || currentStep.getContentType() == 7)
                AnalyticsEvents.sendStepImpression(walkthrough,currentStep, prevStep);

            stepRenderer.scheduleStep(step);


            for (PlaybackListener listener : listeners)
                listener.onStepPlayed(walkthrough);
        } catch (Exception ex) {
            SdkLog.error("failed to play step " + ex.getMessage());
        }
    }

    public void addListener(final PlaybackListener listener) {
        if (listener == null)
            return;

        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Chooses where a new run begins. In step-id mode the start is resolved after a 100 ms delay
     * through resolveStartStep. In index mode the first relevant step, searched with targets
     * allowed, is played at once. If no step is relevant, nothing is played.
     */
    public final void beginWalkthrough(final ActionHost wt) {
        try {

            if (wt.usesStepIds()) {
                TaskExecutors.executeDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resolveStartStep(wt);
                    }
                }, 100L);
            } else {
                Integer stepIndex = findRelevantStep(wt, true);
                if (stepIndex != null) {
                    // The log shows the position counted from one, so index 2 appears as 3.
                    SdkLog.info("Walkthrough will start from relevant step index (%s)", stepIndex + 1);
                    Step step = wt.getStepAt(stepIndex);
                    // Starting past the first step marks it RELEVANT; starting at position 0 keeps
                    // DEFAULT.
                    CampaignEnums.StepEvent playReason = stepIndex > 0 ? CampaignEnums.StepEvent.RELEVANT :
                            CampaignEnums.StepEvent.DEFAULT;
                    step.getPlayInfo().setPlayReason(playReason);
                    startWalkThroughAt(wt, stepIndex);
                }
            }
        } catch (Exception ex) {
            SdkLog.error("failed to getStartStep " + ex.getMessage());
        }
    }

    /**
     * Starts playback at startStepFrom, which must be non-null because it is unboxed into the int
     * fields. Setting currentIndex and startIndex to the same value is what lets the first input
     * or completion fire onStepStarted.
     */
    public void startWalkThroughAt(final ActionHost wt, final Integer startStepFrom) {
        clearState();
        if (wt != null) {
            walkThroughMode = wt.usesStepIds();
            finished = false;
            walkthrough = wt;
            currentIndex = startStepFrom;
            startIndex = startStepFrom;
            currentStep = walkThroughMode ? walkthrough.getStepById(startStepFrom) : walkthrough.getStepAt(startStepFrom);
            walkthrough.setCurrentStep(currentIndex);
            playStep(currentStep);
        } else {
            SdkLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Picks the start step for a step-id campaign from per-step criteria. Each step id produced by
     * FlowLayout for the campaign flow is resolved and evaluated. Once every result is in, the run
     * starts at the last id in that list whose criteria matched, falling back to the campaign's
     * start step id. Example: ids [1, 4, 7] with 4 and 7 matching start at 7. With no criteria
     * map, or on an exception, the start step id is used directly.
     */
    public final void resolveStartStep(final ActionHost wt) {

        try {
            final HashMap<String, Boolean> results = new HashMap<>();
            JSONObject criteriaMap = wt.getStartCriteria();
            if (criteriaMap != null) {
                final List<Integer> ids = new FlowLayout(
                        wt.getFlow(),
                        wt.getStartStepId(),
                        0,
                        wt.getPlayContext().isTriggered()).getNodeIds();
                for (final Integer stepId : ids) {
                    // Ids without criteria get a null criteria string, and they still issue a
                    // resolver request so the result count can reach the id count.
                    final String criteria = criteriaMap.optString(String.valueOf(stepId), null);
                    StepElementResolver request = new StepElementResolver(criteria, String.valueOf(stepId), new StepElementResolver.ResultCallback() {
                        @Override
                        public void onResult(String id, String name) {
                            Boolean matched = SegmentationEvaluator.evaluate(id).matches();
                            results.put(name, matched);
                            // The lookup by String.valueOf(id) depends on the name reported back
                            // being the same step-id string passed to the resolver.
                            if (results.size() == ids.size()) {
                                for(int i = ids.size() - 1; i >= 0; i--) {
                                    Boolean isMatch = results.get(String.valueOf(ids.get(i)));
                                    if (isMatch != null && isMatch) {
                                        startWalkThroughAt(wt, ids.get(i));
                                        return;
                                    }
                                }
                                startWalkThroughAt(wt, wt.getStartStepId());
                            }
                        }
                    });
                    pendingRequests.add(request);
                    request.resolve(wt.getPromotionId());
                }
            } else {
                startWalkThroughAt(wt, wt.getStartStepId());
            }
        } catch (Exception ex) {
            SdkLog.error("failed to getStartFromStepId " + ex.getMessage());
            startWalkThroughAt(wt, wt.getStartStepId());
        }
    }


    /**
     * Public entry point: clears any previous run, then lets beginWalkthrough choose the start
     * step.
     */
    public void startWalkThrough(final ActionHost wt) {
        clearState();
        if (wt != null) {
            try {
                beginWalkthrough(wt);
            } catch (Exception ex) {
                SdkLog.error("failed to start walkthrough " + ex.getMessage());
            }
        } else {
            SdkLog.error("playWalkThrough() failed with wt promotion object == null!!");
        }
    }

    /**
     * Called when a wait step finishes. It reports the click on the current step and then advances
     * as if the step had been answered.
     */
    public final void completeCurrentStep() {
        if(walkthrough == null ) return;
        if (currentIndex == startIndex) {
            for (PlaybackListener listener : listeners) {
                listener.onStepStarted(walkthrough);
                impressionSent = true;
            }
        }
        AnalyticsEvents.sendStepClick(walkthrough, currentStep, prevStep, 0);

        advance();

    }

    public Step getCurrentStep() {
        return currentStep;
    }

    public String getPromotionId() {
        if (walkthrough == null)
            return "";
        return walkthrough.getPromotionId();
    }

    public Step getPrevStep() {
        return prevStep;
    }

    /**
     * Moves to the next step or ends the run. If the start step's impression has not been marked
     * yet, the current step is played again instead.
     */
    public void advance() {
        if ( walkthrough == null || finished) return;
        if (!impressionSent && currentStep != null) {
            playStep(currentStep);
            return;
        }
        int nextIndex = -1;
        // In index mode the run continues while there is a later position; for example, with 3
        // steps, position 2 ends the run.
        if(!walkThroughMode && currentIndex < (walkthrough.getStepCount() -1))
            nextIndex = currentIndex + 1;
        else if(walkThroughMode && walkthrough.getCurrentStep() != null && (walkthrough.getCurrentStep().getNextStepRule() != null || (walkthrough.getCurrentStep().getNextStepId() != null && walkthrough.getCurrentStep().getNextStepId() > 0))) nextIndex = getStepOffset(true);
        else {
            // Reaching the end tells listeners the display completed with no error, marks the run
            // finished and clears per-run state.
            for (PlaybackListener listener : listeners) {
                listener.onStepDisplayed(walkthrough, null);
            }
            finished = true;
            clearState();
            return;
        }
        currentIndex = nextIndex;
        playStepAtIndex2(currentIndex);
    }

    /**
     * History holds step ids; in index mode the id is mapped back to its list position.
     */
    public void stepBack() {
        // With empty history there is nothing to go back to and the call does nothing.
        if(stepHistory.isEmpty()) return;
        prevStep = currentStep;
        currentIndex = stepHistory.remove(stepHistory.size() - 1);
        if (walkthrough != null) {
            currentStep = walkthrough.getStepById(currentIndex);
            if (!walkThroughMode && currentStep != null) {
                currentIndex = walkthrough.getSteps().indexOf(currentStep);
            }
            walkthrough.setCurrentStep(currentIndex);
            // currentStep already equals the target here, so playStep pushes no new history entry
            // and keeps the prevStep set above.
            playStep(currentStep);
        }

    }

    /**
     * Plays the current step again without touching history or prevStep.
     */
    public void replayStep() {
        if(currentStep != null) {
            playStep(currentStep);
        }
    }

    /**
     * Cancels the StepRunner task and resets per-run position, history and flags. The walkthrough,
     * finished, walkThroughMode and listeners are kept.
     */
    public final void clearState() {
        stepRenderer.clearTask();
        currentStep = null;
        prevStep = null;
        stepHistory.clear();
        currentIndex = 0;
        startIndex = 0;
        impressionSent = false;
        walkStarted  = false;
    }

    /**
     * In step-id mode returns the next step id when next is true, otherwise the current step's own
     * id, with -1 when either is missing. In index mode it returns the neighbouring position, for
     * example 4 or 2 from position 3.
     */
    public final int getStepOffset(boolean next) {
        if(walkThroughMode) {
            int nextStepId = -1;
            if(next && walkthrough != null && walkthrough.getCurrentStep() != null)
                return walkthrough.getCurrentStep().getNextStepId() != null ? walkthrough.getCurrentStep().getNextStepId() : nextStepId;
            return currentStep != null ? currentStep.getStepId() : nextStepId;
        } else return next ? currentIndex + 1 : currentIndex - 1;
    }

    /**
     * Same effect as clearState.
     */
    public void resetState() {

        clearState();
    }
    @Override
    public void sendInput(CountProvider countProvider){

        if(walkthrough == null) return;
        if (currentIndex == startIndex) {
            for (PlaybackListener listener : listeners) {
                listener.onStepStarted(walkthrough);
                impressionSent = true;
            }
        }

        // walkStarted limits onWalkThroughStarted to the first input after clearState.
        if(!walkStarted)
           for(PlaybackListener listener: listeners){
               listener.onWalkThroughStarted(walkthrough);
               walkStarted = true;
        }

        for(PlaybackListener listener : listeners){
            if(prevStep != null && currentStep != null)
                listener.onStepTransition(walkthrough, prevStep, currentStep, (ViewTarget) countProvider);
        }
    }

}
