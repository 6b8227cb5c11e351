/*
 * Turns Retrofit responses into either a body or an ApiException. requireSuccessfulBody first
 * checks the status through requireSuccessfulResponse. On failure that function reads the error
 * body as JSON and passes its error and message fields to apiFailure, and stringOrNull is the
 * shared field reader.
 */
package com.lorvilia.network

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.Response

/**
 * The body of a 2xx response. A non-2xx status, or a 2xx without a body, becomes an ApiException
 * carrying the server's error code and message from its `{ok:false, error, message}` body.
 */
fun <T> Response<T>.requireSuccessfulBody(): T {
    requireSuccessfulResponse()
    // A 2xx reply with no body, such as a 204, gives an exception with the status code but no
    // server error code or server message.
    return body() ?: throw ApiException(code(), null, "云端未返回内容")
}

fun Response<*>.requireSuccessfulResponse() {
    if (isSuccessful) return
    // An error body that is not JSON still gives an ApiException, just without code and message.
    val errorJson = runCatching {
        errorBody()?.string()?.let { JsonParser.parseString(it) }?.takeIf { it.isJsonObject }?.asJsonObject
    }.getOrNull()
    throw apiFailure(code(), errorJson?.stringOrNull("error"), errorJson?.stringOrNull("message"), "请求失败，请稍后重试")
}

/** The server's message goes to serverMessage, which is what users see; defaultMessage is the fallback. */
fun apiFailure(code: Int?, error: String?, message: String?, defaultMessage: String): ApiException =
    ApiException(
        statusCode = code,
        errorCode = error,
        message = defaultMessage,
        serverMessage = message,
    )

/**
 * Objects, arrays and JSON null give null; numbers and booleans come back in their string form.
 */
internal fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString
