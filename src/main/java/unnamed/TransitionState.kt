/*
 * Holds a transition and a state created from PackedValue.initial.
 */
package unnamed

class TransitionState(var transition: TransitionAnimation) : TransitionHost {
    val state = StateFactory.newState(PackedValue.initial)
}
