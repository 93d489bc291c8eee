package se.braveto.identityserver.haapi.android.ui.widget.internal

/**
 * A finite state machine over a table of (state, event) -> state transitions, built with
 * [Builder]. An event with no entry for the current state leaves the state unchanged.
 */
internal class StateMachine<S, E> private constructor(
    initialState: S,
    private val transitions: Map<Pair<S, E>, S>
) {
    var state: S = initialState
        private set

    /**
     * Moves to the state the table gives for the current state and [event], if any.
     */
    fun transition(event: E): Transition<S, E> {
        val fromState = state
        // Without an entry, the state stays as it was and Invalid reports the rejected event.
        val toState = transitions[fromState to event] ?: return Transition.Invalid(fromState, event)
        state = toState
        return Transition.Valid(fromState, event, toState)
    }

    sealed class Transition<out S, out E>(val fromState: S, val event: E) {
        class Valid<out S, out E>(fromState: S, event: E, val toState: S) : Transition<S, E>(fromState, event)
        class Invalid<out S, out E>(fromState: S, event: E) : Transition<S, E>(fromState, event)
    }

    class Builder<S, E>(private val initialState: S) {
        private val transitions = mutableMapOf<Pair<S, E>, S>()

        fun transition(fromState: S, event: E, toState: S) = apply {
            // Adding the same state and event again replaces the earlier target state.
            transitions[fromState to event] = toState
        }

        /**
         * Copies the table, so later changes to the builder do not alter a built machine.
         */
        fun build() = StateMachine(initialState, transitions.toMap())
    }
}
