/*
 * Declares a host that exposes a CTA id and CTA text, plus listener callbacks fired when a CTA is
 * bound, selected, shown or hidden.
 */
package abbi.io.abbisdk;

public interface ActionHost {

    interface CtaEventListener {
        void onCtaBound(ActionHost host);
        void onCtaSelected(long ctaId, String promotionId, String action);
        void onCtaShown(int type, Integer value, int topic);
        void onCtaHidden(int type, Integer value, int topic);
    }

    /**
     * The CTA listener of a campaign's player.
     */
    interface StepActionListener extends CtaEventListener {
    }

    long getCtaId();
    String getCta();
}
