package sdk.pendo.io

import androidx.compose.ui.semantics.SemanticsPropertyKey

/**
 * Semantics key that tags a Compose node for the SDK; its value is the tag the host gave the node.
 */
val pendoTagKey = SemanticsPropertyKey<String>("pendoTagKey")
