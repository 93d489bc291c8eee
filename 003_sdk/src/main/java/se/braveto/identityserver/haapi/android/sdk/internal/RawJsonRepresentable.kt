package se.braveto.identityserver.haapi.android.sdk.internal

/**
 * Represents a class which can represent itself as a raw JSON string.
 */
interface RawJsonRepresentable {

    /** The json as a raw string. */
    val rawJsonString: String

}
