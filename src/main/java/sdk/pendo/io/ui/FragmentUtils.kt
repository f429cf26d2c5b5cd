/*
 * Reports whether a fragment is shown, added, neither detached nor being removed, and its view
 * passes ViewUtils.isViewVisible.
 */
package sdk.pendo.io.ui

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment

@SuppressLint("RestrictedApi")
fun Fragment.isFragmentVisible(): Boolean {
    return this.isVisible
            && !this.isDetached
            && !this.isRemoving
            && isAdded && ViewUtils.isViewVisible(this.view, 1)
}
