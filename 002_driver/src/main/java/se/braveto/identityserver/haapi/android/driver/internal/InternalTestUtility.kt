/*
 * Gates a factory for HaapiTokenManager behind a companion flag. The flag must be set to true
 * before createHaapiTokenManager is called, or that call throws GenericErrorException. Every
 * assignment to the flag, including one that repeats the current value, logs two warnings through
 * HaapiLogger before the value is stored.
 */
package se.braveto.identityserver.haapi.android.driver.internal

import java.net.URI
import se.braveto.identityserver.haapi.android.driver.HaapiLogger
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager

@Deprecated(
    message = "This class is deprecated and will not be supported.",
    level = DeprecationLevel.WARNING
)
class InternalTestUtility {
    companion object {
        var isEnabled = false
            get() = field
            set(value) {
                val enabledMessage = if (value) "enabled" else "disabled"
                // Inside the companion setter, this is the companion object, so its class is the
                // sender passed to the logger.
                HaapiLogger.warning(this.javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "InternalTestUtility is $enabledMessage")
                HaapiLogger.warning(this.javaClass, DriverFollowUpTag.HAAPI_DRIVER_FLOW, "When `isEnabled` is true, `InternalTestUtility` functionalities are enabled, and you explicitly assume any risks that might arise.")
                field = value
            }

        /**
         * Creates a new instance of [HaapiTokenManager].
         */
        fun createHaapiTokenManager(
            tokenEndpointUri: URI,
            clientId: String,
            responseInfoInterceptor: Interceptor<HttpClient.Response>?,
            requestInfoInterceptor: Interceptor<HttpClient.Request>?,
            keyPairStoreWrapper: KeyPairStoreWrapper = DefaultKeyPairStoreWrapper(),
            init: HaapiTokenManager.MutableConfig.() -> Unit = {}
        ): HaapiTokenManager {
            // The flag is checked on each call, so turning it off later blocks further token
            // managers from being created here.
            if (!isEnabled) {
                throw HaapiUnrecoverableException.GenericErrorException(
                    "InternalTestUtility is disabled.",
                    "Enable it by setting InternalTestUtility.isEnabled = true before calling this method."
                )
            } else {
                // Passes every argument through unchanged; when omitted, they default to a new
                // DefaultKeyPairStoreWrapper and an empty config block.
                return HaapiTokenManager(
                    tokenEndpointUri,
                    clientId,
                    responseInfoInterceptor,
                    requestInfoInterceptor,
                    keyPairStoreWrapper,
                    init
                )
            }
        }
    }
}
