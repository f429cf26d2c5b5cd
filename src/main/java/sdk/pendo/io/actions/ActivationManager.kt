package sdk.pendo.io.actions

import android.os.Bundle
import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import sdk.pendo.io.types.ActionType

/**
 * Carries out the actions that replace a view's native accessibility actions.
 */
object ActivationManager {

    /**
     * An activation runs the native action it replaced; without one, or when that one does not
     * handle it, the view is clicked.
     */
    fun perform(
        actionType: ActionType,
        view: View,
        replaced: AccessibilityNodeInfoCompat.AccessibilityActionCompat?,
        arguments: Bundle?
    ): Boolean {
        return when (actionType) {
            // A null replaced action and a false result are treated alike. The click runs only
            // then, so the view is never both acted on and clicked. Because when is an expression
            // here, a new ActionType needs its own branch or the code won't compile.
            ActionType.Activation -> replaced?.perform(view, arguments) == true || view.performClick()
        }
    }
}
