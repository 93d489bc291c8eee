package se.braveto.identityserver.haapi.android.driver

/**
 * An exception thrown by the HAAPI driver.
 */
public sealed class HaapiException(msg: String) : RuntimeException(msg)
