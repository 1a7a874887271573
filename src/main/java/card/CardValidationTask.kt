/*
 * Checks a card request before its gateway reply is handled. The task takes the activity's view
 * model and tests the request's card number and expiry. It then either forwards the reply to
 * processResponse or posts a failed FinishState. Both paths set LiveData values directly, so the
 * task must run on the main thread.
 */
package card

import android.os.Bundle
import com.valdano.intent.sdk.ui.b2bPg.B2bPgActivity
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import state.FinishState
import viewmodel.B2bPgRequest
import viewmodel.B2bPgV2ViewModel

/**
 * Validates the request's card details, then processes the response; invalid details finish the
 * flow cancelled with ERROR_INVALID_CARD_DETAILS, added to the given extras.
 */
class CardValidationTask(
    private val activity: B2bPgActivity,
    private val shouldShowLoader: Boolean,
    private val pgResponse: String?,
    private val extras: Bundle?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = activity.b2BPgBaseViewModel as B2bPgV2ViewModel
        if (isValid(viewModel.request)) {
            viewModel.processResponse(pgResponse, shouldShowLoader)
        } else {
            // Bundle's copy constructor copies the mappings, so the caller's extras stay
            // unchanged. Null extras start from an empty bundle.
            val errorExtras = Bundle(extras ?: Bundle()).apply { putString("key_error_code", "ERROR_INVALID_CARD_DETAILS") }
            viewModel.resultLiveData.value = FinishState(viewModel.responseFactory.createResponse("FAILED").toJsonString(), true, errorExtras)
        }
    }

    private fun isValid(request: B2bPgRequest): Boolean {
        val number = request.cardNumber ?: return false
        if (number.isEmpty() || !number.all { it.isDigit() }) return false
        // Luhn: from the right, every second digit is doubled, less 9 when over 9.
        val sum = number.reversed().mapIndexed { index, c ->
            val digit = c - '0'
            // Example: 4111111111111111 reversed gives eight plain ones (8), seven doubled ones
            // (14) and a doubled 4 (8), which sum to 30 and pass. A last digit of 2 instead gives
            // 31 and fails.
            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the +1. A card expiring this month still passes
        // because equality is allowed. A month of 0 from a missing field fails the 1..12 range.
        return sum % 10 == 0 && request.expiryMonth in 1..12 &&
            request.expiryYear * 12 + request.expiryMonth >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }
}
