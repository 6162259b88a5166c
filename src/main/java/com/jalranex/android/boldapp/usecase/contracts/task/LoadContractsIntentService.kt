/*
 * Fetches one range of contracts for the saved user in the background and posts a
 * LoadContractsEvent on the default EventBus. launchService queues the work with the first and
 * last indices. onHandleWork calls getContracts and, on any failure but a lost connection, logs in
 * again and repeats the call once. Success posts code 0 with the list; failures post 1, 3, 4 or 7
 * with the exception.
 */
package com.jalranex.android.boldapp.usecase.contracts.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.jalranex.android.boldapp.usecase.contracts.event.LoadContractsEvent
import com.jalranex.android.boldapp.utils.Flavors
import com.jalranex.android.boldapp.utils.Logger
import com.jalranex.android.boldapp.utils.PrefsManager
import com.jalranex.boldapp.api.APIClient
import com.jalranex.boldapp.api.exception.DisabledUserException
import com.jalranex.boldapp.api.exception.NoInternetException
import com.jalranex.boldapp.api.exception.WrongCredentialsException

import org.greenrobot.eventbus.EventBus

class LoadContractsIntentService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        val pageIni: Int = intent.getIntExtra(PAGE_INI,0)
        // Without extras the range is 0 to 50; launchService always sets both.
        val pageEnd: Int = intent.getIntExtra(PAGE_END,50)

        val context =  this

        val user = PrefsManager.loadUser(this)
        val api : APIClient = Flavors.getAPIClient(this)
        // One event serves both attempts, so a successful retry posts it with code 0, just like
        // the first try.
        val event = LoadContractsEvent(0)
        try {
            val contractsList = api.getContracts(user, pageIni, pageEnd)
            PrefsManager.saveUserIfChangedSession(this, api.myUser)
            event.contractsList = contractsList
            EventBus.getDefault().post(event)
        } catch (e: Exception) {
            when(e) {
                is NoInternetException -> {
                    postEvent(e, 3)
                }
                else -> {
                    // Log in again and retry the request once
                    try {
                        val userPassword = user.password
                        Logger.logTokenSendedToServer(api.currentToken)
                        val loggedUser = api.login(user.user, user.password)
                        // The password is restored on the fresh user before saving, since the next
                        // re-login reads it from the stored user.
                        loggedUser.password = userPassword
                        PrefsManager.saveUser(context, loggedUser)
                        val contractsList = api.getContracts(loggedUser, pageIni, pageEnd)
                        PrefsManager.saveUserIfChangedSession(context, api.myUser)
                        event.contractsList = contractsList
                        EventBus.getDefault().post(event)
                    } catch (e: WrongCredentialsException) {
                        postEvent(e, 1)
                    } catch (eu: DisabledUserException) {
                        postEvent(eu, 7)
                    } catch (retryError: Exception) {
                        postEvent(e, 4)
                    }
                }
            }
        }
    }

    private fun postEvent(e: Exception, errorCode: Int) {
        val event = LoadContractsEvent(errorCode)
        event.exception = e
        EventBus.getDefault().post(event)
    }

    companion object {
        /**
         * Stays fixed for this class and distinct from the download service's id 2.
         */
        private val JOB_ID = 1
        private val PAGE_INI = "pageIni"
        private val PAGE_END = "pageEnd"

        private fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, LoadContractsIntentService::class.java, JOB_ID, work)
        }

        fun launchService(context: Context, first: Int, last: Int) {
            val intent = Intent(context, LoadContractsIntentService::class.java).apply {
                putExtra(PAGE_INI, first)
                putExtra(PAGE_END, last)
            }
            enqueueWork(context, intent)
        }
    }
}
