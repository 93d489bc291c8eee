package se.braveto.identityserver.haapi.android.sdk

/**
 * [Exception] thrown when it is not possible to use the httpMethod that is discovered on an
 * [Action] model.
 *
 * @param method method from the Action Model
 */
class HaapiManagerUnsupportedHttpMethodException(method: String) :
    Exception("HaapiManager is not supporting this httpMethod: $method")
