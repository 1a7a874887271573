/*
 * The order of steps matters. The app is registered before the activity starts, so its implicit
 * intent can resolve. The started intent is captured before any recreation. The result goes to
 * whichever instance exists afterwards, and the looper is idled after setup and after delivery so
 * posted work finishes before printing. An absent property leaves its extra out entirely.
 */
package example

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.valdano.intent.sdk.R
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import core.ObjectFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: launches B2bPgActivity as a merchant app does, from -D properties,
 * plays the host's part and prints what the merchant gets back. A stand-in UPI app (-DupiApp) is
 * installed for "upi" view intents; it answers with -DupiAnswer, or cancels when that is absent.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        val upiApp = System.getProperty("upiApp")
        if (upiApp != null) {
            val app = ComponentName(upiApp, "$upiApp.PayActivity")
            val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packageManager.addActivityIfNotPresent(app)
            packageManager.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("upi")
            })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), B2bPgActivity::class.java)
        System.getProperty("response")?.let { intent.putExtra("B2B_PG_Response", it) }
        System.getProperty("request")?.let { intent.putExtra("B2B_PG_Request", it) }
        // toBoolean is true only for "true" in any letter case; any other text sends false.
        System.getProperty("showLoader")?.let { intent.putExtra("show_loader_on_launch", it.toBoolean()) }
        System.getProperty("factory")?.let {
            // Split at the first '=': "isExternalCardValidation=true" stores key
            // isExternalCardValidation with value "true". Text without '=' becomes both key and
            // value.
            intent.putExtra("data_factory", ObjectFactory().apply { setToDataStore(it.substringBefore("="), it.substringAfter("=")) })
        }
        val controller = Robolectric.buildActivity(B2bPgActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        // Captured before any recreate, since the recreated instance does not start the app again.
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        // An absent property reads as false.
        if (System.getProperty("recreate").toBoolean()) controller.recreate()
        val activity = controller.get()
        // A result is delivered only when the activity actually started an app and an app was
        // registered.
        if (started != null && upiApp != null) {
            val answer = System.getProperty("upiAnswer")
            val data = answer?.let { Intent().putExtra("response", it) }
            shadowOf(activity).receiveResult(started.intent, if (answer != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            ShadowLooper.idleMainLooper()
        }
        // The result code counts only once the activity is finishing.
        println("resultCode: " + if (activity.isFinishing) shadowOf(activity).resultCode else "none, not finished")
        shadowOf(activity).resultIntent?.extras?.let { extras -> extras.keySet().forEach { println("$it: ${extras.get(it)}") } }
        (activity.findViewById<ViewGroup>(R.id.fragment_container_core_view).getChildAt(0) as? WebView)?.let {
            println("webViewUrl: ${shadowOf(it).lastLoadedUrl}")
        }
        println("progressBarShows: ${activity.findViewById<View>(R.id.progressBar).visibility == View.VISIBLE}")
        ShadowLog.getLogsForTag("Analytics").forEach { println("event: ${it.msg}") }
    }
}
