/*
 * Turns a UPI app's reply into JSON. fromIntent splits the reply into fields, and the factory
 * builds a reply that holds only a status.
 */
package model

import android.content.Intent
import org.json.JSONObject

/** A UPI app's answer: the "response" extra of its result, key=value pairs joined by '&'. */
class UpiResponse(private val fields: Map<String, String>) {
    fun toJsonString(): String = JSONObject(fields).toString()

    override fun toString() = toJsonString()

    companion object {
        fun fromIntent(intent: Intent?): UpiResponse? {
            val text = intent?.getStringExtra("response") ?: return null
            // Each pair splits at its first '=': "a=b=c" gives a -> "b=c", and "flag" gives flag
            // -> "". A repeated key keeps its last value.
            return UpiResponse(text.split("&").filter { it.isNotEmpty() }.associate { it.substringBefore("=") to it.substringAfter("=", "") })
        }
    }
}

class UpiResponseFactory {
    fun createResponse(status: String) = UpiResponse(mapOf("Status" to status))
}
