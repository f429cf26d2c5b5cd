package abbi.io.abbisdk;

/** Element source that always hands null to the step handler */
public class FallbackPromotionConfig implements ElementSource {

    public FallbackPromotionConfig() {

    }

    @Override
    public void request(Step nextStep, StepFlow.StepHandler handler) {
        handler.handleInput(null);
    }

    @Override
    public int getLimit() {
        return 40;
    }

    @Override
    public int getDuration() {
        return 500;
    }
}
