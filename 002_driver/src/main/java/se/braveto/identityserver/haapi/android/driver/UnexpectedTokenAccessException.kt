package se.braveto.identityserver.haapi.android.driver

/**
 * This exception is thrown by the HAAPI driver when an unexpected response is received from the server.
 */
public class UnexpectedTokenAccessException(msg: String) :
    HaapiException("Unexpected response received from server - $msg")
