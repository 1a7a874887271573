/*
 * The V2 view model, which holds the merchant request. Absent string fields read as null, and
 * absent or non-numeric ints read as 0.
 */
package viewmodel

import org.json.JSONObject

class B2bPgV2ViewModel(val request: B2bPgRequest) : B2bPgBaseViewModel()

/** The merchant's request, the launch extra "B2B_PG_Request" as JSON. */
class B2bPgRequest(json: JSONObject) {
    val flowType: String? = json.optString("flowType", null)
    val cardNumber: String? = json.optString("cardNumber", null)
    val expiryMonth = json.optInt("expiryMonth")
    val expiryYear = json.optInt("expiryYear")
}
