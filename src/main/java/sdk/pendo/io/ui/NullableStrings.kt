package sdk.pendo.io.ui

fun String?.isNullOrBlank(): Boolean {
    return this == null || this.isBlank()
}

/**
 * True when both are null or both are equal; a null receiver with a non-null other is false.
 */
fun String?.areEqualOrBothNull(other: String?): Boolean {
    if (this == null && other == null) return true

    return if (this != null) {
        this == other
    } else {
        false
    }
}


/**
 * The block gets the receiver only when it is non-null and has a non-whitespace character.
 */
fun String?.whenNotBlank(block: (String?) -> Unit) {
    if (!this.isNullOrBlank())
        block(this)
}
// Runs the block for a null string or a blank one.
fun String?.whenNullOrBlank(block: (String?) -> Unit) {
    if (this == null || this.isBlank())
        block(this)
}
