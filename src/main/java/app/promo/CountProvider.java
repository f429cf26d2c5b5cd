package app.promo;

/**
 * The outcome a step source hands to the player: a count that the player reads as the next step
 * (a list position or a step id). A provider without its own count gives -1.
 */
public interface CountProvider {
    /**
     * Overriders return a list position or step id; -1 stands for no count.
     */
    default int getCount() {
        return -1;
    }
}
