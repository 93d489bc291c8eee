/*
 * Signals an unexpected token endpoint response, prefixing the given message with a fixed
 * explanation.
 */
package se.braveto.identityserver.haapi.android.sdk

class UnexpectedTokenAccessException(msg: String) : HaapiException("Unexpected response received from server - $msg", null)
