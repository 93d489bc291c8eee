package se.braveto.identityserver.haapi.android.sdk.internal

/**
 * Interface which can be used to define an object which takes a parameter of java object [String]
 * and returns any type defined by its generic
 */
internal fun interface StringToGeneric<T> {

    /**
     * Receives the string and returns an object of the type [T]
     *
     * @param string [String] containing the information necessary to create an object of type [T]
     * @return object of type [T]
     */
    fun fromString(string: String): T
}
