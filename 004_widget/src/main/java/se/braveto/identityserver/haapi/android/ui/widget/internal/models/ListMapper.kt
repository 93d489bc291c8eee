package se.braveto.identityserver.haapi.android.ui.widget.internal.models

/**
 * Maps a list of [I] to a list of [O].
 */
interface ListMapper<in I, out O> : Mapper<List<I>, List<O>>
