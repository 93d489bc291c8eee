package se.braveto.identityserver.haapi.android.ui.widget.internal.models

/**
 * Maps one [I] to one [O].
 */
interface Mapper<in I, out O> {
    /**
     * Because of in/out variance, a Mapper<Any, String> can be used where a Mapper<String, Any> is
     * expected.
     */
    fun map(input: I): O
}
