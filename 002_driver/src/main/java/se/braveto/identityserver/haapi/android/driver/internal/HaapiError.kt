/*
 * Models internal driver failures as a closed set of exceptions, each holding an error code and a
 * description joined as "error: description" for the message. Some cases wrap the underlying
 * system exception, and one carries a DPoP nonce.
 */
package se.braveto.identityserver.haapi.android.driver.internal

internal sealed class HaapiError(val error: String, val errorDescription: String) :
    RuntimeException("$error: $errorDescription") {

    class UseDpopNonceException(error: String, errorDescription: String, val dpopNonce: String) :
        HaapiError(error, errorDescription)
    class UnsupportedHaapiException(
        val systemException: Exception,
        error: String = "",
        errorDescription: String = ""
    ) : HaapiError(error, errorDescription)

    /**
     * The description parameter comes before the error code here, unlike the other cases, so
     * positional calls pass the description second.
     */
    class UnexpectedException(
        val systemException: Exception,
        errorDescription: String,
        error: String = "Unsupported exception",
    ) : HaapiError(error, errorDescription)

    /**
     * The default description embeds the wrapped exception's text, so the message shows which
     * KeyStore failure occurred.
     */
    class KeyStoreException(
        val systemException: Exception,
        error: String = "KeyStore exception",
        errorDescription: String = "Using the KeyStore produces this exception: $systemException. Attestation cannot be supported.",
    ) : HaapiError(error, errorDescription)

    class UnsupportedDeviceException(error: String, errorDescription: String): HaapiError(error, errorDescription)
    class GenericErrorException(error: String, errorDescription: String): HaapiError(error, errorDescription)
}
