/*
 * Adds four singleton failure cases under ScreenState, so exhaustive when-checks can list them.
 */
package app.model.state

/**
 * Each object inherits ScreenState's toString and hashCode, both based on its simple class name.
 */
sealed class FailureState : ScreenState() {
    object Offline : FailureState()
    object Timeout : FailureState()
    object Denied : FailureState()
    object Unknown : FailureState()
}
