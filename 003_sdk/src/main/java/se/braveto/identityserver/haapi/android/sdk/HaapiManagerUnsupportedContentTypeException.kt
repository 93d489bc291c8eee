package se.braveto.identityserver.haapi.android.sdk

/**
 * [Exception] thrown when it is not possible to parse the content-type returned from
 * Identity Server.
 *
 * @param contentType contentType
 */
class HaapiManagerUnsupportedContentTypeException(contentType: String) :
    Exception("HaapiManager does not support this content-type: $contentType")
