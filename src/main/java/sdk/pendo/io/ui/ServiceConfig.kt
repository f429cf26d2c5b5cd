package sdk.pendo.io.ui

/**
 * Holds where the showing guide is anchored: the anchor (a Compose SemanticsNode) and the left
 * and top it had when the guide was placed.
 */
class ServiceConfig private constructor() {

    /**
     * x and y are mutable so refreshGuide can move the same AnchorInfo in place instead of
     * replacing it.
     */
    class AnchorInfo(val reference: Any?, var x: Float, var y: Float)

    private var anchorInfo: AnchorInfo? = null

    fun getAnchorInfo(): AnchorInfo? = anchorInfo

    /**
     * The guide is placed again at the anchor's current bounds; an anchor that has no bounds any
     * more is dropped.
     */
    fun refreshGuide() {
        val anchor = anchorInfo ?: return
        val bounds = ComposeSemanticsScanner().getNodeBounds(anchor.reference)
        if (bounds == null) {
            // Once the anchor has no bounds, getAnchorInfo returns null and later refreshes return
            // at once.
            anchorInfo = null
            return
        }
        anchor.x = bounds.left
        anchor.y = bounds.top
    }

    companion object {
        @Volatile
        private var instance: ServiceConfig? = null

        /**
         * Returns the shared instance; it never builds a second one.
         */
        fun create(): ServiceConfig = getInstance()

        fun getInstance(): ServiceConfig {
            // The volatile read skips the lock once the instance exists; the check repeated inside
            // the lock stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: ServiceConfig().also { instance = it }
            }
        }
    }
}
