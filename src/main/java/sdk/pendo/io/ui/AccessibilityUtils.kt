/*
 * Helpers that connect accessibility input to the SDK's activation handling. They turn hover
 * events into touch actions and put an activation accessibility action on a view in place of its
 * click action. They also report whether touch exploration is on.
 */
package sdk.pendo.io.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo.ACTION_CLICK
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.R
import sdk.pendo.io.accessibility.AccessibilityAction
import sdk.pendo.io.actions.ActivationManager
import sdk.pendo.io.types.ActionType

/**
 * Changes the event in place and returns the same instance. For example, HOVER_ENTER becomes
 * ACTION_DOWN, and any non-hover action is left as it is.
 */
fun MotionEvent.normalizeHoverAction(): MotionEvent {
    this.action = when (this.action) {
        MotionEvent.ACTION_HOVER_ENTER -> MotionEvent.ACTION_DOWN
        MotionEvent.ACTION_HOVER_MOVE -> MotionEvent.ACTION_MOVE
        MotionEvent.ACTION_HOVER_EXIT -> MotionEvent.ACTION_UP
        else -> this.action
    }
    return this
}

fun addActivationAction(view: View) {
    // Reads the action list that androidx keeps under this tag; it is null when no actions are
    // registered.
    val actions = view.getTag(R.id.tag_accessibility_actions) as? ArrayList<AccessibilityNodeInfoCompat.AccessibilityActionCompat>
    val activate = actions?.find { it.id == ACTION_CLICK }
    // A click entry that is already an AccessibilityAction was installed by an earlier call, so
    // returning here keeps repeated calls from adding duplicates.
    if (activate is AccessibilityAction) {
        return
    }
    // create if not exists
    val listActions = actions ?: run {
        ArrayList<AccessibilityNodeInfoCompat.AccessibilityActionCompat>().also { list ->
            view.setTag(R.id.tag_accessibility_actions, list)
            // Tagged actions take effect through an AccessibilityDelegateCompat, so a default one
            // is set only when the view has none.
            if (ViewCompat.getAccessibilityDelegate(view) == null) {
                ViewCompat.setAccessibilityDelegate(view, AccessibilityDelegateCompat())
            }
        }
    }
    // Remove the existing click action so ours replaces it
    activate?.also {
        listActions.remove(it)  // We replace override Native Action with Our Action
    }

    // The new action wraps the native click action it replaces and reuses that action's label
    // under the same ACTION_CLICK id; both are null when there was no native action.
    listActions.add(
        AccessibilityAction(
            ActionType.Activation,
            ActivationManager,
            activate,
            activate?.label,
            ACTION_CLICK
        )
    )
}


/**
 * Returns true only when the manager is enabled and touch exploration is on; a null context or a
 * missing service gives false.
 */
fun isAccessibilityActive(context: Context?): Boolean {
    if (context != null) {
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager?)?.also {
            return it.isEnabled && it.isTouchExplorationEnabled
        }
    }
    return false
}
