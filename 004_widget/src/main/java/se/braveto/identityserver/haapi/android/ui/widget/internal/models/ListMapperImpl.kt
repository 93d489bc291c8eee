package se.braveto.identityserver.haapi.android.ui.widget.internal.models

/**
 * Maps each element with [mapper], keeping the order and the size of the list.
 */
class ListMapperImpl<I, O>(private val mapper: Mapper<I, O>) : ListMapper<I, O> {
    /**
     * An empty input gives an empty list, and the mapper's exceptions propagate.
     */
    override fun map(input: List<I>): List<O> = input.map { mapper.map(it) }
}
