/*
 * Turns a connection factory into suspend GET, DELETE, POST, PUT and PATCH calls that return
 * Result<HttpSuccess>. Each call gets a fresh HttpURLConnection from provider, sets the method and
 * input/output flags, and passes it to request. request then runs httpClientRequest on the
 * coroutine context the caller supplies. PATCH is sent as a POST with a method-override header.
 */
package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod

internal class HttpClient(
  val provider: (URL) -> HttpURLConnection,
  val authenticationMethod: AuthenticationMethod?,
  val httpSuccessInterceptor: HttpSuccessInterceptor?
)
{
  /**
   * Shared by get and delete, which send no body.
   */
  private suspend fun getOrDelete(
    requestMethod: String, uri: URI, headers: Map<String, String>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    val connection =
      try
      {
        // A URI that cannot become a URL, or any exception from provider, is returned as a failure
        // instead of being thrown.
        provider.invoke(uri.toURL())
      }
      catch (exception: Exception)
      {
        return Result.failure(exception)
      }

    // This check runs after the connection is opened, and only when JVM assertions are enabled.
    assert(requestMethod == "GET" || requestMethod == "DELETE")

    connection.apply()
    {
      this.requestMethod = requestMethod
      doInput = true
      doOutput = false
    }

    // An empty parameter map goes along because doOutput is false and nothing is written.
    return request(connection, headers, mapOf(), onCoroutineContext)
  }

  suspend fun get(
    uri: URI, headers: Map<String, String>, onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    return getOrDelete("GET", uri, headers, onCoroutineContext)
  }

  suspend fun delete(
    uri: URI, headers: Map<String, String>, onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    return getOrDelete("DELETE", uri, headers, onCoroutineContext)
  }

  suspend fun post(
    uri: URI, headers: Map<String, String>, parameters: Map<String, Any>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    val connection =
      try
      {
        provider.invoke(uri.toURL())
      }
      catch (exception: Exception)
      {
        return Result.failure(exception)
      }

    connection.apply()
    {
      requestMethod = "POST"
      doInput = true
      doOutput = true
    }

    return request(connection, headers, parameters, onCoroutineContext)
  }

  suspend fun patch(
    uri: URI, headers: Map<String, String>, parameters: Map<String, Any>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    // Copies headers so the caller's map is left unchanged; any override value the caller already
    // set is replaced by PATCH.
    val patchHeaders = headers.toMutableMap().apply()
    {
      this["X-HTTP-Method-Override"] = "PATCH"
    }

    return post(uri, patchHeaders, parameters, onCoroutineContext)
  }

  suspend fun put(
    uri: URI, headers: Map<String, String>, parameters: Map<String, Any>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    val connection =
      try
      {
        provider.invoke(uri.toURL())
      }
      catch (exception: Exception)
      {
        return Result.failure(exception)
      }

    connection.apply()
    {
      requestMethod = "PUT"
      doInput = true
      // The parameters go in the body, as for POST.
      doOutput = true
    }

    return request(connection, headers, parameters, onCoroutineContext)
  }

  /**
   * The connection is opened outside this context, but httpClientRequest runs inside it, on
   * whatever dispatcher the caller chose; the client is handed over as well.
   */
  private suspend fun request(
    httpURLConnection: HttpURLConnection, headers: Map<String, String>,
    parameters: Map<String, Any>, onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess> =
    withContext(onCoroutineContext)
    {
      // Any status comes back as a success carrying the body; callers check the code.
      httpClientRequest(headers, parameters, this@HttpClient, httpURLConnection)
    }

  /**
   * A hook for observing every response, of any status, for example to read response headers.
   */
  internal fun interface HttpSuccessInterceptor
  {
    fun interceptHttpSuccess(httpSuccess: HttpSuccess)
  }
}
