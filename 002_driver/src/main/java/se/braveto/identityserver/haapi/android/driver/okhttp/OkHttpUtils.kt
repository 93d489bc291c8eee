/*
 * Registers a new HAAPI interceptor on an OkHttp builder. The token manager's isAllowedUri decides
 * which requests get HAAPI headers. Each call creates separate session and nonce state.
 */
package se.braveto.identityserver.haapi.android.driver.okhttp

import okhttp3.OkHttpClient
import se.braveto.identityserver.haapi.android.driver.HaapiTokenManager

object OkHttpUtils
{
    /**
     * Adds the interceptor to the OkHttpClient builder
     */
    @JvmStatic
    fun OkHttpClient.Builder.addHaapiInterceptor(tokenManager: HaapiTokenManager): OkHttpClient.Builder
    {
        return addInterceptor(
            OkHttpHaapiInterceptor(tokenManager, tokenManager.config.isAllowedUri)
        )
    }
}
