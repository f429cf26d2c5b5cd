/*
 * Runs one step action at a time through the element source made for the step's type. It retries
 * after a delay until the action succeeds or runs out of tries, then reports to a StepCallback.
 * scheduleStep builds the pending task, and the StepHandler it hands to the source routes input to
 * the callback method that matches the step type.
 */
package abbi.io.abbisdk;

import app.promo.ContentFactory;
import app.promo.CountProvider;
import app.promo.TaskExecutors;

public class StepRunner {
    /**
     * Non-null while a step is scheduled or retrying. scheduleStep ignores calls until it is
     * cleared.
     */
    public Runnable pendingTask;
    public int retries;
    public StepCallback listener;
    public int delay;
    public String resultText = null;

    public StepRunner(final StepCallback listener) {
        this.listener = listener;
    }

    public void clearTask() {
        this.pendingTask = null;
    }

    public synchronized void scheduleStep(final Step step) {
        if (pendingTask != null) return;

        final ElementSource source = ContentFactory.create(step.getStepType());

        // A type-6 step gets a retry count of 0, which allows a single attempt.
        retries = step.isStepType6() ? 0 : source.getMaxRetries();
        delay = source.getDelay();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                try {
                    source.doAction(step, new StepHandler() {
                        @Override
                        public Step getStep() {
                            return listener.getStep();
                        }

                        @Override
                        public void handleInput(CountProvider countProvider) {
                            // Get current view
                            resultText = AnalyticsTracker.getInstance().getCurrentView();
                            // Clearing the task lets the next step be scheduled and stops any
                            // further retry in onAttemptDone.
                            clearTask();

                            // Step types not listed here, such as 6, forward nothing.
                            switch (step.getStepType()) {
                                case 0:
                                case 1:
                                    listener.sendInput(countProvider);
                                    break;
                                case 2:
                                    listener.onDismiss();
                                    break;
                                case 3:
                                case 4:
                                case 8:
                                    listener.onWaitDone();
                                    break;
                                case 5:
                                    listener.handleInput(countProvider);
                                    break;
                                case 7:
                                    listener.onVerify();
                                    break;
                            }
                        }

                        @Override
                        public void onAttemptDone(boolean success) {
                            // With a count of 3, three failed attempts bring it to 2, 1 and then
                            // 0, and the third ends in onTimeout. A success sets the count to 0,
                            // so it also reaches the else branch and calls onTimeout.
                            retries--;

                            if (success) retries = 0;

                            if (retries > 0 && pendingTask != null) {
                                TaskExecutors.executeDelayed(pendingTask, delay);
                            } else {
                                clearTask();

                                if (step.getStepType() == 8) {
                                    Logger.debugWithSource(Logger.LogCategory.SWT, "SwtActionStep - time out - stop WT");
                                }

                                listener.onTimeout();
                            }
                        }

                        @Override
                        public String getResultText() {
                            return resultText;
                        }
                    });
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
            }
        };
        TaskExecutors.executeDelayed(pendingTask, delay);
    }

    /**
     * Handed to the element source. It reads the current step from the listener and reports input
     * and the result of each attempt.
     */
    public interface StepHandler {
        Step getStep();
        void handleInput(CountProvider countProvider);
        void onAttemptDone(boolean success);
        String getResultText();
    }

    /**
     * Implemented by the owner to receive the outcome of a step by its type.
     */
    public interface StepCallback {
        Step getStep();
        void handleInput(CountProvider countProvider);
        void onTimeout();
        void sendInput(CountProvider countProvider);
        void onVerify();
        void onDismiss();
        void onWaitDone();
    }
}
