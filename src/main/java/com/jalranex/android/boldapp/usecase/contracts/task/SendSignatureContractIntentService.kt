/*
 * Sends a contract signature, with its contract id and SMS code, to the server in the background
 * and reports the outcome as a SendSignatureContractEvent on the default EventBus. Callers use
 * launchService, which packs the three values into intent extras and enqueues the work.
 * onHandleWork reads the extras back, loads the saved user and the API client, and calls
 * sendSignatureContract. If that first attempt throws anything other than NoInternetException, the
 * service logs in again with the stored credentials, saves the refreshed user and retries once.
 * Code 0 is posted for an accepted signature, and other codes are posted for each failure path.
 */
package com.jalranex.android.boldapp.usecase.contracts.task

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.fasterxml.jackson.core.JsonProcessingException
import com.jalranex.android.boldapp.usecase.contracts.event.SendSignatureContractEvent
import com.jalranex.android.boldapp.utils.Flavors
import com.jalranex.android.boldapp.utils.Logger
import com.jalranex.android.boldapp.utils.PrefsManager
import com.jalranex.boldapp.api.APIClient
import com.jalranex.boldapp.api.bean.User
import com.jalranex.boldapp.api.exception.DisabledUserException
import com.jalranex.boldapp.api.exception.NoInternetException
import com.jalranex.boldapp.api.exception.ServerDownException
import com.jalranex.boldapp.api.exception.SessionExpiredException
import com.jalranex.boldapp.api.exception.UnknownErrorException
import com.jalranex.boldapp.api.exception.WrongCredentialsException
import com.jalranex.boldapp.api.util.HttpUtil
import org.greenrobot.eventbus.EventBus

class SendSignatureContractIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val context: Context = this
        val myUser = PrefsManager.loadUser(context)
        val client = Flavors.getAPIClient(context)

        // A missing id or code extra is read as 0 and still sent. Only a missing signature ends
        // the work, and it does so silently, with no event posted.
        val contractId = intent.getIntExtra(CONTRACT_ID, 0)
        val smsCode = intent.getIntExtra(SMS_CODE, 0)
        val signatureBase64 = intent.getStringExtra(SIGNATURE_BASE_64) ?: return

        try {
            sendSignatureContract(client, myUser, contractId, this, smsCode, signatureBase64)
        } catch (e: Exception) {
            if (e is NoInternetException) {
                postEvent(e, 3)
            } else {
                // Log in again and retry sending the signature
                try {
                    // The password is kept before login and set back on the returned user, so the
                    // saved user still holds it for a later relogin.
                    val lastPassword = myUser.password
                    Logger.logTokenSendedToServer(client.currentToken)
                    val newMyUser = client.login(myUser.user, myUser.password)
                    newMyUser.password = lastPassword
                    PrefsManager.saveUser(context, newMyUser)
                    // The client's own myUser is passed too, so any session change the login made
                    // on the client is also persisted.
                    PrefsManager.saveUserIfChangedSession(context, client.myUser)

                    if (signatureBase64 != null) {
                        // A failure on this retry is not retried again. It falls to the catches
                        // below, which map it to an event code.
                        sendSignatureContract(client, newMyUser, contractId, this, smsCode, signatureBase64)
                    }
                } catch (e1: WrongCredentialsException) {
                    postEvent(e1, 1)
                } catch (e1: DisabledUserException) {
                    postEvent(e1, 7)
                } catch (e1: UnknownErrorException) {
                    postUnknownErrorEvent()
                } catch (e1: Exception) {
                    postEvent(e1, 4)
                }
            }
        }
    }

    @Throws(
        JsonProcessingException::class,
        NoInternetException::class,
        ServerDownException::class,
        SessionExpiredException::class,
        UnknownErrorException::class,
        WrongCredentialsException::class
    )
    private fun sendSignatureContract(
        client: APIClient,
        myUser: User,
        contractId: Int,
        context: SendSignatureContractIntentService,
        smsCode: Int,
        signatureBase64: String?
    ) {
        // Exceptions from this call propagate to onHandleWork. A returned but not-OK response is
        // handled here instead: it posts code 4 with the server's error text, with no relogin or
        // retry.
        val response = client.sendContractSignature(myUser, contractId, smsCode, signatureBase64)
        if (HttpUtil.apiResponseIsOk(response)) {
            // The client's user is persisted if its session changed during the call, before
            // subscribers hear of success.
            PrefsManager.saveUserIfChangedSession(context, client.myUser)
            postOkEvent()
        } else {
            val errorString = HttpUtil.getApiResponseError(response)
            postErrorEvent(errorString)
        }
    }

    private fun postErrorEvent(errorString: String) {
        val event = SendSignatureContractEvent(
            4
        )
        event.errorMessage = errorString
        EventBus.getDefault().post(event)
    }

    private fun postOkEvent() {
        EventBus.getDefault().post(SendSignatureContractEvent(0))
    }

    private fun postUnknownErrorEvent() {
        EventBus.getDefault().post(
            SendSignatureContractEvent(
                4
            )
        )
    }

    /**
     * The exception is attached so that subscribers get the cause as well as the code.
     */
    private fun postEvent(e: Exception, eventCode: Int) {
        val event = SendSignatureContractEvent(eventCode)
        event.exception = e
        EventBus.getDefault().post(event)
    }

    companion object {
        private const val CONTRACT_ID = "contract_id"
        private const val SMS_CODE = "sms_code"
        private const val SIGNATURE_BASE_64 = "signature_base_64"
        /**
         * JobIntentService groups enqueued work by this id. It has to differ from the ids used by
         * other services, such as 27 in the report downloader.
         */
        private const val JOB_ID = 3

        fun launchService(context: Context, contractId: Int, smsCode: Int, signatureBase64: String) {
            val intent = Intent(context, SendSignatureContractIntentService::class.java)
            intent.putExtra(CONTRACT_ID, contractId)
            intent.putExtra(SMS_CODE, smsCode)
            intent.putExtra(SIGNATURE_BASE_64, signatureBase64)
            enqueueWork(context, intent)
        }

        private fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, SendSignatureContractIntentService::class.java, JOB_ID, work)
        }
    }
}
