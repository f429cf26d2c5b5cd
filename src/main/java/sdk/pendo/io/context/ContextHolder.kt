/*
 * Wraps a Context in a plain value object.
 */
package sdk.pendo.io.context

import android.content.Context

class ContextHolder(val context: Context)
