package abbi.io.abbisdk;

/** Element source that always hands null to the step handler */
public class FallbackPromotionConfig implements ElementSource {

    public FallbackPromotionConfig() {

    }

    @Override
    public void doAction(Step nextStep, StepRunner.StepHandler handler) {
        handler.handleInput(null);
    }

    @Override
    public int getMaxRetries() {
        return 40;
    }

    @Override
    public int getDelay() {
        return 500;
    }
}
