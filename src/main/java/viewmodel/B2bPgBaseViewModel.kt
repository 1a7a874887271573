/*
 * Parses the gateway's JSON reply into an ApiResponse and publishes it, with a loader flag,
 * through LiveData. It also keeps the raw reply and any target app package. Failed app launches
 * are logged through the shared AnalyticsManager.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import core.AnalyticsManager
import core.ServiceLocator
import model.UpiResponseFactory
import org.json.JSONException
import org.json.JSONObject
import state.ApiError
import state.ApiResponse
import state.ApiResponseState
import state.HandleCollect
import state.OpenIntent
import state.OpenWebView
import state.ParseError
import state.PgState

open class B2bPgBaseViewModel : ViewModel() {
    val resultLiveData = MutableLiveData<PgState>()
    val loaderLiveData = MutableLiveData<Boolean>()
    val responseFactory = UpiResponseFactory()
    var lastResponse: String? = null
    var targetPackageName: String? = null

    fun processResponse(response: String?, showLoader: Boolean) {
        // Stored before publishing, so an observer reacting to the new state already sees this
        // reply.
        lastResponse = response
        // The loader is set before the state, so state observers find it already updated. setValue
        // must run on the main thread.
        loaderLiveData.value = showLoader
        resultLiveData.value = ApiResponseState(parse(response))
    }

    private fun parse(response: String?): ApiResponse {
        if (response.isNullOrBlank()) return ParseError("empty response")
        val json = try {
            JSONObject(response)
        } catch (e: JSONException) {
            return ParseError(e.message)
        }
        // A missing success flag counts as false. A missing error text yields ApiError(null).
        if (!json.optBoolean("success")) return ApiError(json.optString("error", null))
        return when (val type = json.optString("type")) {
            "INTENT" -> OpenIntent(json.optString("uri"), json.optString("packageName", null)).also { targetPackageName = it.packageName }
            "COLLECT" -> HandleCollect
            "WEB_VIEW" -> OpenWebView(json.optString("url"), json.optString("payPageContext", null))
            else -> ParseError("unknown response type: $type")
        }
    }

    fun logIntentFailure(uri: String?, packageName: String?, reason: String) {
        val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
        val event = analyticsManager.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
        event.put("intentUri", uri)
        event.put("targetPackageName", packageName)
        // The logged line reads e.g. "B2B_PG_OPEN_APP_FOR_INTENT_FAILED {intentUri=...,
        // targetPackageName=..., reason=...}", with parameters in put order.
        event.put("reason", reason)
        analyticsManager.sendEvent(event)
    }
}
