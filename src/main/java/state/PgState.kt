/*
 * The states a view model publishes. ApiResponseState wraps a parsed gateway reply, and
 * FinishState carries the merchant's result. The classes are sealed, so a when over them can be
 * exhaustive.
 */
package state

import android.os.Bundle

sealed class PgState

class ApiResponseState(val response: ApiResponse) : PgState()

class FinishState(val txnResult: String?, val isCancelled: Boolean?, val extras: Bundle?) : PgState()

sealed class ApiResponse

data class ApiError(val error: String?) : ApiResponse()

data class ParseError(val error: String?) : ApiResponse()

data class OpenIntent(val uri: String, val packageName: String?) : ApiResponse()

object HandleCollect : ApiResponse()

data class OpenWebView(val url: String, val payPageContext: String?) : ApiResponse()
