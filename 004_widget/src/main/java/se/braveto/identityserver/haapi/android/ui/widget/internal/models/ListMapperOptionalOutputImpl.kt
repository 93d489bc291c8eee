package se.braveto.identityserver.haapi.android.ui.widget.internal.models

/**
 * Maps each element with [mapper] and drops the elements it maps to null.
 */
class ListMapperOptionalOutputImpl<I, O : Any>(private val mapper: Mapper<I, O?>) : ListMapper<I, O> {
    /**
     * The output can be shorter than the input, so indexes may not line up.
     */
    override fun map(input: List<I>): List<O> = input.mapNotNull { mapper.map(it) }
}
