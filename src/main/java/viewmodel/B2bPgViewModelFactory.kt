/*
 * Builds the V2 view model from the request extra, whatever class is asked for. A missing extra
 * gives an empty request, and malformed JSON throws JSONException.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import core.ObjectFactory
import org.json.JSONObject

class B2bPgViewModelFactory(private val objectFactory: ObjectFactory, private val extras: Bundle?) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        B2bPgV2ViewModel(B2bPgRequest(JSONObject(extras?.getString("B2B_PG_Request") ?: "{}"))) as T
}
