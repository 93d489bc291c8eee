package se.braveto.identityserver.haapi.android.sdk.internal

import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import se.braveto.identityserver.haapi.android.driver.internal.AuthenticationMethod

/**
 * provider creates a new connection for each request. Each connection is used for exactly one
 * exchange.
 */
internal class HttpClient(
  val provider: (URL) -> HttpURLConnection,
  val authenticationMethod: AuthenticationMethod?,
  val httpSuccessInterceptor: HttpSuccessInterceptor?
)
{
  private suspend fun getOrDelete(
    requestMethod: String, uri: URI, headers: Map<String, String>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    val connection =
      try
      {
        // A malformed URI or a failing provider is returned as a failed Result instead of being
        // thrown.
        provider.invoke(uri.toURL())
      }
      catch (exception: Exception)
      {
        return Result.failure(exception)
      }

    // This check runs only when JVM assertions are enabled. Otherwise any method string is set as
    // given.
    assert(requestMethod == "GET" || requestMethod == "DELETE")

    connection.apply()
    {
      this.requestMethod = requestMethod
      doInput = true
      doOutput = false
    }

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
    uri: URI, headers: Map<String, String>, parameters: Map<String, *>,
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
    uri: URI, headers: Map<String, String>, parameters: Map<String, *>,
    onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess>
  {
    val patchHeaders = headers.toMutableMap().apply()
    {
      // The request is still sent as POST; the header carries the PATCH verb, and the body is
      // written because post sets doOutput.
      this["X-HTTP-Method-Override"] = "PATCH"
    }

    return post(uri, patchHeaders, parameters, onCoroutineContext)
  }

  suspend fun put(
    uri: URI, headers: Map<String, String>, parameters: Map<String, *>,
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
      doOutput = false
    }

    return request(connection, headers, parameters, onCoroutineContext)
  }

  private suspend fun request(
    httpURLConnection: HttpURLConnection, headers: Map<String, String>,
    parameters: Map<String, *>, onCoroutineContext: CoroutineContext
  ): Result<HttpSuccess> =
    withContext(onCoroutineContext)
    {
      for ((key, value) in headers)
      {
        httpURLConnection.setRequestProperty(key, value)
      }

      // Only connections marked doOutput get a JSON body, so callers choose whether parameters are
      // sent by how they set doOutput, not by passing an empty map.
      if (httpURLConnection.doOutput)
      {
        val jsonRequest = buildJsonObject()
        {
          for ((key, value) in parameters)
          {
            put(key, Json.encodeToJsonElement(value))
          }
        }

        val json = Json.encodeToString(jsonRequest)

        val output = httpURLConnection.outputStream
        output.write(json.toByteArray())
      }

      // Reading responseCode sends the request, so headers and the body must be written before
      // this point.
      val responseCode = httpURLConnection.responseCode

      // Only the first value of each header is kept, and entries with no values are dropped. For
      // example, two Set-Cookie values keep just the first.
      val responseHeaders =
        httpURLConnection.headerFields.mapNotNull()
        { entry ->
          val value = entry.value.firstOrNull()
          value?.let()
          {
            entry.key to value
          }
        }.toMap()

      // Status ranges: 2xx is success, 4xx is parsed into a typed error, 5xx becomes
      // NetworkException, and anything else, such as 3xx, becomes UnknownException.
      val httpSuccess =
        if (responseCode in 200 until 300)
        {
          Result.success(HttpSuccess(responseCode, httpURLConnection.body(), responseHeaders))
        }
        else if (responseCode in 400 until 500)
        {
          val body = httpURLConnection.errorBody()
          val responseBody = Json.parseToJsonElement(body!!).jsonObject

          // The order of these key checks matters. A body holding both "ok" and
          // "authenticatorSelection" is decoded only as a HaapiError.
          if (responseBody.containsKey("ok"))
          {
            val jsonBuiltInApiErrorContent =
              Json.decodeFromJsonElement<ApiError.JsonApiErrorContent>(responseBody)
            val apiError = ApiError.HaapiError(
              jsonBuiltInApiErrorContent.message!!, jsonBuiltInApiErrorContent.code!!,
              jsonBuiltInApiErrorContent.some
            )
            Result.failure(apiError)
          }
          else if (responseBody.containsKey("authenticatorSelection"))
          {
            val hypermediaAuthenticationApiErrorContent =
              Json.decodeFromJsonElement<ApiError.HypermediaAuthenticationApiErrorContent>(
                responseBody
              )
            val apiError =
              ApiError.HypermediaError(
                hypermediaAuthenticationApiErrorContent.authenticatorSelection,
                responseHeaders
              )
            Result.failure(apiError)
          }
          else if (responseBody.containsKey("authenticators"))
          {
            val initializeFlowApiErrorContent =
              Json.decodeFromJsonElement<ApiError.InitializeFlowApiErrorContent>(responseBody)
            val apiError =
              ApiError.InitializeFlowError(initializeFlowApiErrorContent.authenticators)
            Result.failure(apiError)
          }
          else
          {
            Result.failure(UnknownLinkException(""))
          }
        }
        else if (responseCode in 500 until 600)
        {
          Result.failure(NetworkException())
        }
        else
        {
          Result.failure(UnknownException())
        }

      // The interceptor sees only successful results, and it runs on onCoroutineContext before the
      // result returns.
      httpSuccess.onSuccess()
      {
        httpSuccessInterceptor?.interceptHttpSuccess(it)
      }
    }

  /**
   * A hook for observing every 2xx response, for example to read response headers.
   */
  internal fun interface HttpSuccessInterceptor
  {
    fun interceptHttpSuccess(httpSuccess: HttpSuccess)
  }
}

/**
 * The stream and reader are closed even if reading fails. The whole response text is held in
 * memory.
 */
private fun HttpURLConnection.body() =
  inputStream.use()
  {
    it.bufferedReader().use { it.readText() }
  }

/**
 * On 4xx, HttpURLConnection exposes the response through errorStream instead of inputStream.
 */
private fun HttpURLConnection.errorBody() =
  errorStream.use()
  {
    it.bufferedReader().use { it.readText() }
  }
