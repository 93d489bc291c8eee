/*
 * Decides a retry only for a 401 whose Www-Authenticate header contains error="use_dpop_nonce";
 * any other status, or a missing header, gives false.
 */
@file:JvmName("OkHttpHaapiInterceptorKt")

package se.braveto.identityserver.haapi.android.driver.okhttp

import okhttp3.Response

internal fun Response.shouldRetry(): Boolean
{
    return if (code == 401)
    {
        val wwwAuthenticate = header("Www-Authenticate")

        wwwAuthenticate?.contains("error=\"use_dpop_nonce\"") ?: false
    }
    else
    {
        false
    }
}
