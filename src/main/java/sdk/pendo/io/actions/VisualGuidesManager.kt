/*
 * One shared instance keeps only a weak reference to the guide view, so it never keeps a removed
 * view alive.
 */
package sdk.pendo.io.actions

import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

class VisualGuidesManager private constructor() {

    private var showingGuide: WeakReference<View>? = null

    /**
     * Takes the showing guide's view off the screen and forgets it.
     */
    fun removeShowingGuide() {
        val guide = showingGuide?.get()
        // Cleared before removal, so a second call does nothing.
        showingGuide = null
        (guide?.parent as? ViewGroup)?.removeView(guide)
    }

    companion object {
        private val instance = VisualGuidesManager()

        fun getInstance(): VisualGuidesManager = instance
    }
}
