/*
 * Pairs an optional label with an optional Boolean-returning function as one accessibility action.
 */
package unnamed

data class AccessibilityAction(val label: String?, val action: Function<Boolean>?)
