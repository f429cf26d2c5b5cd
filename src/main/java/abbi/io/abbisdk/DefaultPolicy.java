/*
 * Element source that always fails: each attempt reports not found at once, with a delay of 500
 * and zero retries.
 */
package abbi.io.abbisdk;

public class DefaultPolicy implements ElementSource {
    @Override
    public void doAction(Step step, final StepRunner.StepHandler handler) {
        if(handler != null) {
            handler.onAttemptDone(false);
        }
    }

    @Override
    public int getDelay() {
        return 500;
    }

    @Override
    public int getMaxRetries() {
        return 0;
    }
}
