/*
 * Accessibility action kinds the SDK performs; Activation is the only one.
 */
package sdk.pendo.io.types

enum class ActionType {
    Activation
}
