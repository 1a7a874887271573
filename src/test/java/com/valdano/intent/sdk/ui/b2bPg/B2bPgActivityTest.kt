/*
 * Drives B2bPgActivity under Robolectric the way a merchant would. Each test launches it with a
 * gateway reply and, optionally, a request, saved state or object factory, then lets the main
 * looper run. It then checks the result code, result extras, views, the intent sent to a UPI app
 * and the analytics lines logged. Helpers build the intent, register a UPI app in the shadow
 * package manager and read analytics back from ShadowLog.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import com.valdano.intent.sdk.R
import core.ObjectFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class B2bPgActivityTest {
    private val collect = """{"success":true,"type":"COLLECT"}"""
    private val upiIntent = """{"success":true,"type":"INTENT","uri":"upi://pay?pa=m@bank","packageName":"com.upi.app"}"""

    private fun launch(response: String?, request: String? = null, showLoader: Boolean? = null, factory: ObjectFactory? = null, saved: Bundle? = null): ActivityController<B2bPgActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java)
        // Extras are added only when given, so passing null tests the path where the extra is
        // absent.
        response?.let { intent.putExtra("B2B_PG_Response", it) }
        request?.let { intent.putExtra("B2B_PG_Request", it) }
        showLoader?.let { intent.putExtra("show_loader_on_launch", it) }
        factory?.let { intent.putExtra("data_factory", it) }
        val controller = Robolectric.buildActivity(B2bPgActivity::class.java, intent)
        // setup() runs create through resume. Idling the main looper then runs anything posted to
        // the main thread, so results and finishing land before the assertions.
        return (if (saved == null) controller.setup() else controller.setup(saved)).also { ShadowLooper.idleMainLooper() }
    }

    private fun installUpiApp() {
        val app = ComponentName("com.upi.app", "com.upi.app.PayActivity")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(app)
            // The default category and the upi scheme let the implicit view intent resolve to this
            // app. Without this call, INTENT replies end with the app-not-found error.
            addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        }
    }

    private fun assertFinished(activity: B2bPgActivity, code: Int, key: String, value: String) {
        assertTrue(activity.isFinishing)
        assertEquals(code, shadowOf(activity).resultCode)
        assertEquals(value, shadowOf(activity).resultIntent.getStringExtra(key))
    }

    /**
     * Messages accumulate across every launch within one test, which the counting tests rely on.
     */
    private fun events() = ShadowLog.getLogsForTag("Analytics").map { it.msg }

    @Test
    fun collectFinishesOkAndLogsEvents() {
        assertFinished(launch(collect).get(), RESULT_OK, "key_txn_result", "OK")
        // resultCode=-1 is RESULT_OK's value, and the two events must come in this order.
        assertEquals(listOf("B2B_PG_HANDLE_COLLECT {}", "B2B_PG_MERCHANT_RESULT_SENT {resultCode=-1, intentExtras=Bundle[{key_txn_result=OK}]}"), events())
    }

    @Test
    fun errorResponseFinishesWithApiError() {
        val activity = launch("""{"success":false,"error":"bank down"}""").get()
        assertFinished(activity, RESULT_CANCELED, "key_error_code", "ERROR_B2B_API_RETURNED_ERROR")
        // The gateway's error text is passed through unchanged as key_error_result.
        assertEquals("bank down", shadowOf(activity).resultIntent.getStringExtra("key_error_result"))
    }

    @Test
    fun unparseableResponsesFinishWithParseError() {
        // One case per ParseError branch: a JSONException message, the null-or-blank check and an
        // unknown type.
        for ((response, error) in listOf("not json" to "cannot be converted", null to "empty response", """{"success":true,"type":"X"}""" to "unknown response type: X")) {
            val activity = launch(response).get()
            assertFinished(activity, RESULT_CANCELED, "key_error_code", "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE")
            assertTrue(shadowOf(activity).resultIntent.getStringExtra("key_error_result")!!.contains(error))
        }
    }

    @Test
    fun progressBarFollowsShowLoader() {
        // The app is installed so the INTENT reply opens it instead of finishing with an error.
        installUpiApp()
        // An absent extra behaves as true.
        for ((showLoader, visibility) in listOf(null to View.VISIBLE, true to View.VISIBLE, false to View.GONE)) {
            assertEquals(visibility, launch(upiIntent, showLoader = showLoader).get().findViewById<View>(R.id.progressBar).visibility)
        }
    }

    @Test
    fun savedResponseTakesPrecedenceOverLaunchExtra() {
        installUpiApp()
        // The saved bundle comes from a first launch that did receive the reply.
        val saved = Bundle().also { launch(upiIntent).saveInstanceState(it) }
        // There is no reply extra here. Not finishing shows the reply came from saved state. A
        // single success event across both launches shows the app was not opened again.
        val activity = launch(null, saved = saved).get()
        assertFalse(activity.isFinishing)
        assertEquals("com.upi.app", activity.b2BPgBaseViewModel.targetPackageName)
        assertEquals(1, events().count { it.startsWith("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS") })
    }

    @Test
    fun upiAppAnswerReachesMerchant() {
        installUpiApp()
        val activity = launch(upiIntent).get()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("upi://pay?pa=m@bank", started.dataString)
        assertEquals("com.upi.app", started.`package`)
        // The started intent carries show_loader_on_launch set to true, though the launch supplied
        // none.
        assertTrue(started.getBooleanExtra("show_loader_on_launch", false))
        // The '&'-joined reply becomes JSON through UpiResponse, keeping field order.
        shadowOf(activity).receiveResult(started, RESULT_OK, Intent().putExtra("response", "txnId=T1&Status=SUCCESS"))
        assertFinished(activity, RESULT_OK, "key_txn_result", """{"txnId":"T1","Status":"SUCCESS"}""")
    }

    @Test
    fun cancelledUpiAppFinishesWithFailedResponse() {
        installUpiApp()
        val activity = launch(upiIntent).get()
        // A cancelled app with no data yields the factory's FAILED reply and RESULT_CANCELED.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertFinished(activity, RESULT_CANCELED, "key_txn_result", """{"Status":"FAILED"}""")
    }

    @Test
    fun missingAppOrPackageFinishesWithErrorAndLogsFailure() {
        // No app is installed, so the package cannot be resolved, and the second reply omits
        // packageName. Both failures log an event, hence the count of 2.
        assertFinished(launch(upiIntent).get(), RESULT_CANCELED, "key_error_code", "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME")
        assertFinished(launch("""{"success":true,"type":"INTENT","uri":"upi://pay"}""").get(), RESULT_CANCELED, "key_error_code", "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
        assertEquals(2, events().count { it.startsWith("B2B_PG_OPEN_APP_FOR_INTENT_FAILED") })
    }

    @Test
    fun recreatedActivityDoesNotReopenApp() {
        installUpiApp()
        val controller = launch(upiIntent)
        val started = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // Recreating must not start the app again, yet the result of the first start still reaches
        // the new instance.
        controller.recreate()
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(controller.get()).nextStartedActivityForResult)
        shadowOf(controller.get()).receiveResult(started, RESULT_OK, Intent().putExtra("response", "Status=SUCCESS"))
        assertFinished(controller.get(), RESULT_OK, "key_txn_result", """{"Status":"SUCCESS"}""")
    }

    @Test
    fun webViewResponseOpensPayPage() {
        val activity = launch("""{"success":true,"type":"WEB_VIEW","url":"https://pay.paygate.example/p/1","payPageContext":"ctx"}""").get()
        // The fragment's WebView is the container's first child.
        val webView = activity.findViewById<android.view.ViewGroup>(R.id.fragment_container_core_view).getChildAt(0) as WebView
        assertEquals("https://pay.paygate.example/p/1", shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
        // payPageContext is stored in the activity's object factory under that key.
        assertEquals("ctx", activity.objectFactory().getFromDataStore("payPageContext"))
    }

    @Test
    fun unsupportedWebViewUrlFinishesWithError() {
        // A plain-http url, an empty one and one with a malformed port are all refused, and each
        // is echoed as key_error_result.
        for (url in listOf("http://pay.paygate.example/p/1", "", "https://pay.paygate.example:99999x/p/1")) {
            val activity = launch("""{"success":true,"type":"WEB_VIEW","url":"$url"}""").get()
            assertFinished(activity, RESULT_CANCELED, "key_error_code", "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR")
            assertEquals(url, shadowOf(activity).resultIntent.getStringExtra("key_error_result"))
        }
    }

    @Test
    fun pgUrlRules() {
        assertTrue(B2bPgActivity.isValidPgUrl("https://pay.paygate.example/p/1"))
        assertFalse(B2bPgActivity.isValidPgUrl("http://pay.paygate.example/p/1"))
        // A host that merely begins with the accepted host is refused, as is a path containing
        // javascript:.
        assertFalse(B2bPgActivity.isValidPgUrl("https://pay.paygate.example.evil.test/p/1"))
        assertFalse(B2bPgActivity.isValidPgUrl("https://pay.paygate.example/javascript:alert(1)"))
        assertFalse(B2bPgActivity.isValidPgUrl(""))
        assertFalse(B2bPgActivity.isValidPgUrl(null))
    }

    @Test
    fun validCardProcessesResponse() {
        // A Luhn-valid number with an expiry far ahead passes the card check, so the COLLECT reply
        // is handled.
        val request = """{"flowType":"CARD","cardNumber":"4111111111111111","expiryMonth":12,"expiryYear":2099}"""
        assertFinished(launch(collect, request).get(), RESULT_OK, "key_txn_result", "OK")
    }

    @Test
    fun invalidCardFinishesWithError() {
        // The first number fails Luhn (sum 31), and the second expired in 2000.
        for ((number, year) in listOf("4111111111111112" to 2099, "4111111111111111" to 2000)) {
            val request = """{"flowType":"CARD","cardNumber":"$number","expiryMonth":12,"expiryYear":$year}"""
            assertFinished(launch(collect, request).get(), RESULT_CANCELED, "key_error_code", "ERROR_INVALID_CARD_DETAILS")
        }
    }

    @Test
    fun externalCardValidationSkipsCheck() {
        // The isExternalCardValidation flag set to "true" in the object factory skips the card
        // check, so a Luhn-failing number still succeeds.
        val factory = ObjectFactory().apply { setToDataStore("isExternalCardValidation", "true") }
        val request = """{"flowType":"CARD","cardNumber":"4111111111111112","expiryMonth":12,"expiryYear":2099}"""
        assertFinished(launch(collect, request, factory = factory).get(), RESULT_OK, "key_txn_result", "OK")
    }
}
