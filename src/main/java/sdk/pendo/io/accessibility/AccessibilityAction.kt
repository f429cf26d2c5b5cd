package sdk.pendo.io.accessibility

import android.os.Bundle
import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import sdk.pendo.io.actions.ActivationManager
import sdk.pendo.io.types.ActionType

/**
 * An accessibility action of the SDK that stands in for the native action with the same id; the
 * manager performs it and may run the replaced native action.
 */
class AccessibilityAction(
    val actionType: ActionType,
    private val manager: ActivationManager,
    private val replaced: AccessibilityActionCompat?,
    label: CharSequence?,
    actionId: Int
) : AccessibilityActionCompat(actionId, label) {

    /**
     * The accessibility framework calls this for the action's id, and the result reports whether
     * the action was handled. The manager decides whether the replaced native action runs.
     */
    override fun perform(view: View, arguments: Bundle?): Boolean {
        return manager.perform(actionType, view, replaced, arguments)
    }
}
