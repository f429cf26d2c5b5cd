package abbi.io.abbisdk;

/**
 * The CTA host under the name its views implement; its listener is ActionHost.CtaEventListener.
 */
public interface CtaProvider extends ActionHost {
}
