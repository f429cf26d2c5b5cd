package abbi.io.abbisdk;

/**
 * Runs one kind of walkthrough step: StepRunner calls doAction up to getMaxRetries times,
 * getDelay milliseconds apart, until the source reports input or gives up.
 */
public interface ElementSource {
    int getMaxRetries();

    int getDelay();

    /**
     * Performs one attempt; its outcome goes back through handler.
     */
    void doAction(Step step, StepRunner.StepHandler handler);
}
