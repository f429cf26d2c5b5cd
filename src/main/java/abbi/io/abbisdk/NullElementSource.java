/*
 * An element source that finds nothing: it allows no retries and no delay, and doAction at once
 * passes null to the handler.
 */
package abbi.io.abbisdk;

public class NullElementSource implements ElementSource {

    @Override
    public int getMaxRetries() {
        return 0;
    }

    @Override
    public void doAction(Step step, StepRunner.StepHandler handler) {
        handler.handleInput(null);
    }

    @Override
    public int getDelay() {
        return 0;
    }
}
