package abbi.io.abbisdk;

/**
 * An element source that finds nothing: every locate call reports a null result.
 */
public class NullElementSource implements ElementSource {

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void locate(Step step, ElementLocator.StepHandler handler) {
        // The result is delivered synchronously, before locate returns.
        handler.onResult(null);
    }

    @Override
    public int getOptions() {
        return 0;
    }
}
