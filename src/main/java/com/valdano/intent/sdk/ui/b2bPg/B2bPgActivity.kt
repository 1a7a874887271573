/*
 * Runs one payment step for the calling app and returns its outcome as the activity result.
 * onCreate gets the view model and a saved or passed response string. It then either starts card
 * validation or hands the response to the view model. The view model publishes loader visibility
 * and PgState values through LiveData, and handleResult acts on each one. A FinishState finishes
 * the activity with a result intent, while ApiResponse variants lead to an error finish, an
 * external app launch, a collect finish or a web view fragment. The launched app's result comes
 * back through activityLauncher and is posted into the same LiveData as a FinishState.
 */
package com.valdano.intent.sdk.ui.b2bPg

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import base.BaseActivity

import card.CardValidationTask

import com.valdano.intent.sdk.R

import constants.FlowType

import core.AnalyticsManager
import core.ObjectFactory
import core.ServiceLocator

import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import logging.Logger

import model.UpiResponse

import state.ApiError
import state.ApiResponse
import state.ApiResponseState
import state.FinishState
import state.HandleCollect
import state.OpenIntent
import state.OpenWebView
import state.ParseError
import state.PgState

import viewmodel.B2bPgBaseViewModel
import viewmodel.B2bPgV2ViewModel
import viewmodel.B2bPgViewModelFactory

import webview.PgWebViewFragment

class B2bPgActivity : BaseActivity() {
    /**
     * Assigned in onCreate only when not already initialized, so a value set before onCreate is
     * kept; the cast to B2bPgV2ViewModel below assumes the factory produced that type.
     */
    lateinit var b2BPgBaseViewModel: B2bPgBaseViewModel
    // Registered result launcher
    val activityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onActivityResultReceived(this, result)
    }
    /**
     * Becomes true once an external app intent is launched, is written to the saved state and read
     * back in onCreate. A recreated activity that receives the same OpenIntent again therefore
     * returns early instead of starting the app a second time.
     */
    var deeplinkLaunched = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!this::b2BPgBaseViewModel.isInitialized) {
            // ViewModelProvider hands back the existing instance after a configuration change, so
            // state and the last LiveData values survive recreation; the factory receives the
            // intent extras.
            b2BPgBaseViewModel = ViewModelProvider(this, B2bPgViewModelFactory(objectFactory(), intent.extras))[B2bPgV2ViewModel::class.java]
        }
        var pgResponse: String? = null

        // The intent extra is the first source of the response string.
        intent.getStringExtra("B2B_PG_Response")?.let {
            pgResponse = it
        }
        savedInstanceState?.let {
            if(it.containsKey(deeplinkLaunchKey)){
                deeplinkLaunched = it.getBoolean(deeplinkLaunchKey,false)
            }
            // A saved response replaces the intent one; getString with a default keeps the intent
            // value when the key is absent, for example when the last response was blank at save
            // time.
            pgResponse = it.getString("B2B_PG_Response", pgResponse)
        }

        //check if loader needs to be shown
        val shouldShowLoader = intent.getBooleanExtra("show_loader_on_launch", true)


        // The card flow is validated internally only when the data store has no
        // "isExternalCardValidation" entry; in every other case the response goes straight to the
        // view model.
        if ((b2BPgBaseViewModel as B2bPgV2ViewModel).request.flowType == FlowType.CARD.name
            && objectFactory().getFromDataStore("isExternalCardValidation") == null) {
            Logger.i("PgActivity", "New card details validation required", null)
            // Analytics failures are caught and only logged, so a missing or broken
            // AnalyticsManager never stops validation from starting.
            try {
                val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
                analyticsManager.sendEvent(analyticsManager.createEvent("VALIDATE_CARD_DETAILS_INTERNAL_CALL"))
            }catch (exception: Exception){
                Logger.e("EventDebug", "error in send event")
            }
            // CardValidationTask is passed as the coroutine body and runs on the main dispatcher
            // with the same loader flag and response string.
            lifecycleScope.launch(Dispatchers.Main, block = CardValidationTask(this, shouldShowLoader, pgResponse, null))
        } else {
            // The observers are attached after this call. Any value the view model posts here is
            // still delivered once they attach, because LiveData hands its latest value to a new
            // observer.
            b2BPgBaseViewModel.processResponse(pgResponse, shouldShowLoader)
        }

        // Handle progress visibility
        // Registered first, so a result handled at start (the web view hides the loader) comes after.
        b2BPgBaseViewModel.loaderLiveData.observe(this) { isVisible -> setProgressVisible(this, isVisible) }

        // Subscribing to observable
        b2BPgBaseViewModel.resultLiveData.observe(this) { result -> handleResult(this, result, shouldShowLoader) }
    }



    /**
     * Only the last response string and the launch flag are saved; the view model instance itself
     * survives through ViewModelProvider.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(deeplinkLaunchKey, deeplinkLaunched)
        // A null or blank response is not written, which leaves onCreate to fall back to the
        // intent extra.
        b2BPgBaseViewModel.lastResponse?.takeIf { it.isNotBlank() }?.let { outState.putString("B2B_PG_Response", it) }

    }

    /**
     * Every exit that reaches this method sends one analytics event with the result code and the
     * extras' string form, then sets the result and finishes. An analytics error is swallowed so
     * the activity still finishes.
     */
    fun finishWithResult(resultCode: Int, intent: Intent) {
        val eventParams = mutableMapOf<String, Any?>(
            "resultCode" to resultCode.toString(),
            "intentExtras" to (intent.extras?.toString() ?: "")
        )
        try {
            val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
            val event = analyticsManager.createEvent("B2B_PG_MERCHANT_RESULT_SENT")
            for ((key, value) in eventParams) {
                event.put(key, value)
            }
            analyticsManager.sendEvent(event)
        }catch (exception: Exception){
            Logger.e("EventDebug", "error in send event")
        }
        setResult(resultCode, intent)
        finish()
    }

    companion object {
        private const val deeplinkLaunchKey = "deeplink_launched"
        /**
         * A null visibility value leaves the progress bar unchanged.
         */
        private fun setProgressVisible(activity: B2bPgActivity, isVisible: Boolean?) {
            isVisible?.let {
                activity.findViewById<View>(R.id.progressBar).visibility = if (it) View.VISIBLE else View.GONE
            }
        }

        /**
         * Maps view model states to actions. For FinishState, isCancelled true gives
         * RESULT_CANCELED, while false or null gives RESULT_OK. For example, FinishState("OK",
         * false, null) finishes with RESULT_OK and key_txn_result "OK".
         */
        private fun handleResult(activity: B2bPgActivity, result: PgState, shouldShowLoader: Boolean) {
            when (result) {
                is ApiResponseState -> handleApiResponse(activity, result.response, shouldShowLoader)
                is FinishState -> {
                    val i = Intent()
                    i.putExtra("key_txn_result", result.txnResult)
                    // Extras are added after the transaction result, so an extra named
                    // key_txn_result replaces the value set just above.
                    result.extras?.let { i.putExtras(it) }
                    Logger.i("PgActivity", "exiting, was cancelled = ${result.isCancelled}, key_txn_result = ${result.txnResult}", null)
                    if (result.isCancelled == true) {
                        activity.finishWithResult(RESULT_CANCELED, i)
                    } else {
                        activity.finishWithResult(RESULT_OK, i)
                    }
                }
            }
        }

        /**
         * Each ApiResponse variant either finishes with an error code, starts an external app,
         * finishes as collect, or shows the web view.
         */
        private fun handleApiResponse(activity: B2bPgActivity, res: ApiResponse, shouldShowLoader: Boolean) {
            Logger.i("PgActivity", "handling api response: $res", null)
            when (res) {
                is ApiError -> {
                    val i = Intent()
                    i.putExtra("key_error_code", "ERROR_B2B_API_RETURNED_ERROR")
                    res.error?.let { i.putExtra("key_error_result", it) }
                    activity.finishWithResult(RESULT_CANCELED, i)
                }
                is ParseError -> {
                    val i = Intent()
                    i.putExtra("key_error_code", "ERROR_SDK_NOT_ABLE_TO_PARSE_B2B_RESPONSE")
                    res.error?.let { i.putExtra("key_error_result", it) }
                    activity.finishWithResult(RESULT_CANCELED, i)
                }
                is OpenIntent -> {
                    val uri= Uri.parse(res.uri)
                    // With a package name, a launch that already happened in this activity (or
                    // before recreation) ends handling here.
                    if (res.packageName.isNullOrBlank().not()) {
                        if (activity.deeplinkLaunched) {
                            Logger.i("PgActivity", "app intent was already launched", null)
                            return
                        }
                    } else {
                        activity.b2BPgBaseViewModel.logIntentFailure(uri?.toString(), res.packageName, "TARGET_APP_PACKAGE_NAME_NULL")
                        Logger.i("PgActivity", "Target app package name is null", null)
                        val i = Intent()
                        i.putExtra("key_error_code", "ERROR_TARGET_APP_PACKAGE_NAME_IS_NULL")
                        activity.finishWithResult(RESULT_CANCELED, i)
                    }

                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Restricting the intent to the package means only that app may handle the
                    // URI.
                    intent.setPackage(res.packageName)
                    // The loader flag travels on to the target app's intent.
                    intent.putExtra("show_loader_on_launch",shouldShowLoader);
                    if (!activity.isFinishing) {
                        // resolveActivity returns null when no activity in that package matches
                        // the VIEW intent, which ends the flow with
                        // ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME.
                        if (intent.resolveActivity(activity.packageManager) != null) {
                            val eventParams = mutableMapOf<String, Any?>(
                                "intentUri" to uri?.toString(),
                                "targetPackageName" to res.packageName,
                                "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                            )
                            try {
                                val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
                                val event = analyticsManager.createEvent("B2B_PG_OPEN_APP_FOR_INTENT_SUCCESS")
                                for ((key, value) in eventParams) {
                                    event.put(key, value)
                                }
                                analyticsManager.sendEvent(event)
                            } catch (exception: Exception) {
                                Logger.e("EventDebug", "error in send event")
                            }
                            Logger.i("PgActivity", "starting app ${res.packageName}", null)
                            activity.activityLauncher.launch(intent)
                            // Set after launch so a replay of this OpenIntent after recreation is
                            // skipped by the check above.
                            activity.deeplinkLaunched = true
                        }
                        else {
                            Logger.i("PgActivity", "${res.packageName} cannot resolve intent", null)
                            activity.b2BPgBaseViewModel.logIntentFailure(uri?.toString(), res.packageName, "INTENT_RESOLVE_ACTIVITY_NULL")
                            val i = Intent()
                            i.putExtra(
                                "key_error_code",
                                "ERROR_APP_NOT_FOUND_WITH_GIVEN_PACKAGE_NAME"
                            )
                            activity.finishWithResult(RESULT_CANCELED, i)
                        }
                    }
                    else {
                        Logger.i("PgActivity", "activity is finishing, cannot launch intent", null)
                    }
                }
                HandleCollect -> {
                    try {
                        val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
                        analyticsManager.sendEvent(analyticsManager.createEvent("B2B_PG_HANDLE_COLLECT"))
                    } catch (exception: Exception) {
                        Logger.e("EventDebug", "error in send event")
                    }
                    // Posting from inside the observer re-enters handleResult, which finishes with
                    // RESULT_OK and key_txn_result "OK".
                    activity.b2BPgBaseViewModel.resultLiveData.setValue(FinishState("OK",false,null))
                }
                is OpenWebView -> {
                    val url = res.url
                    val payContext = res.payPageContext
                    val eventParams = mutableMapOf<String, Any?>(
                        "url" to url,
                        "merchantAppId" to (ObjectFactory.context?.packageName ?: "")
                    )

                    try {
                        val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
                        val event = analyticsManager.createEvent("B2B_PG_WEBVIEW_OPENING_STARTED")
                        for ((key, value) in eventParams) {
                            event.put(key, value)
                        }
                        analyticsManager.sendEvent(event)
                    } catch (exception: Exception){
                        Logger.e("EventDebug", "error in send event")
                    }

                    // A blank or rejected URL finishes cancelled, with the URL itself returned as
                    // key_error_result.
                    if (url.isBlank() || isValidPgUrl(url).not()) {
                        val i = Intent()
                        i.putExtra("key_error_code", "ERROR_UNSUPPORTED_WEB_VIEW_URL_ERROR")
                        i.putExtra("key_error_result", url)
                        activity.finishWithResult(RESULT_CANCELED, i)
                    } else {
                        Logger.i("PgActivity", "opening in wv", null)
                        // The loader is hidden directly here, separate from loaderLiveData.
                        activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        // The pay page context is stored before the fragment is created, so it is
                        // in the data store by the time the fragment starts.
                        activity.objectFactory().setToDataStore("payPageContext", payContext)
                        // The fragment replaces whatever is in the core container and receives the
                        // URL plus the object factory as a parcelable argument.
                        activity.supportFragmentManager.beginTransaction()
                            .replace(activity.findViewById<FragmentContainerView>(R.id.fragment_container_core_view).id, PgWebViewFragment().apply {
                                arguments = Bundle().apply {
                                    putString("URL", url)
                                    putParcelable("data_factory", activity.objectFactory())
                                }
                            })
                            .commit()
                    }
                }
            }
        }

        fun isValidPgUrl(url: String?): Boolean {
            var res = false
            url.takeIf { !it.isNullOrEmpty() }?.also {
                res = it.lowercase().startsWith("https://") && runCatching { URL(it).host }.getOrDefault("").endsWith(".paygate.example") && !it.lowercase().contains("javascript")
            }
            Logger.d("PgActivity","$url url validity result : $res")
            return res
        }

        /**
         * Converts the external app's result into a FinishState and posts it, so handleResult ends
         * the activity with a matching result code.
         */
        private fun onActivityResultReceived(activity: B2bPgActivity, result: ActivityResult) {
            val viewModel = activity.b2BPgBaseViewModel
            // Only RESULT_CANCELED counts as a cancel; RESULT_OK and any other code are treated as
            // not cancelled.
            val isUserCancelled = result.resultCode == RESULT_CANCELED
            val upiResponse = UpiResponse.fromIntent(result.data)
            // A cancelled result without a response falls back to a failed response
            val response: String? = if (isUserCancelled) {
                // For example, a cancel with no parseable response yields the JSON of a "FAILED"
                // response from the factory, while a non-cancelled result with none yields null.
                upiResponse?.toString() ?: viewModel.responseFactory.createResponse("FAILED").toJsonString()
            } else {
                upiResponse?.toString()
            }
            val eventParams = mutableMapOf<String, Any?>(
                "response" to response,
                "isUserCancelled" to isUserCancelled,
                "targetPackageName" to viewModel.targetPackageName
            )
            try {
                val analyticsManager = ServiceLocator.getInstance().get(AnalyticsManager::class.java) as AnalyticsManager
                val event = analyticsManager.createEvent("B2B_PG_UPI_APP_RETURNED_RESULT")
                for ((key, value) in eventParams) {
                    event.put(key, value)
                }
                analyticsManager.sendEvent(event)
            } catch (exception: Exception) {
                Logger.e("EventDebug", "error in send event")
            }
            // The launch flag is not reset here; the activity is expected to finish through
            // handleResult.
            viewModel.resultLiveData.setValue(FinishState(response, isUserCancelled, null))
        }
    }
}
