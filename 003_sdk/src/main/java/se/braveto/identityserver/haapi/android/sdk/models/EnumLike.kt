/*
 * Declares one string discriminator for types that behave like enum values.
 */
package se.braveto.identityserver.haapi.android.sdk.models

interface EnumLike {
    val discriminator: String
}
