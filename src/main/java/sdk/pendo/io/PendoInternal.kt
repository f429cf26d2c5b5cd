package sdk.pendo.io

import android.content.Context

/**
 * Process-wide values that the DI modules hand out; they must be set before the first lookup.
 */
object PendoInternal {

    /**
     * Reading either property before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    /**
     * Id of the current session.
     */
    lateinit var session: String
}
