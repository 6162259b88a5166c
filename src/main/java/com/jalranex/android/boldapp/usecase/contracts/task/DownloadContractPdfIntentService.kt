/*
 * Downloads one contract's PDF in the background and reports the outcome as a
 * DownloadContractPdfEvent on the default EventBus. launchService queues the work with the
 * contract id. onHandleWork loads the saved user and API client and calls downloadPdf, which asks
 * the API for the file names and URL, then fetches the file with OkHttp into the cache directory.
 * If the API steps fail for any reason but a lost connection, the user logs in again and
 * downloadPdf runs once more. Code 0 carries the file path; 1, 3, 4 and 7 carry failures.
 */
package com.jalranex.android.boldapp.usecase.contracts.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.jalranex.android.boldapp.usecase.contracts.event.DownloadContractPdfEvent
import com.jalranex.android.boldapp.utils.Flavors
import com.jalranex.android.boldapp.utils.Logger
import com.jalranex.android.boldapp.utils.PrefsManager
import com.jalranex.boldapp.api.APIClient
import com.jalranex.boldapp.api.bean.User
import com.jalranex.boldapp.api.exception.DisabledUserException
import com.jalranex.boldapp.api.exception.NoInternetException
import com.jalranex.boldapp.api.exception.WrongCredentialsException
import com.jalranex.boldapp.api.util.HttpClientManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.greenrobot.eventbus.EventBus

class DownloadContractPdfIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // A missing extra gives contract id 0; launchService always sets it.
        val contractId = intent.getIntExtra(CONTRACT_ID, 0)
        val context = this
        val user = PrefsManager.loadUser(context)
        val api: APIClient = Flavors.getAPIClient(context)

        try {
            downloadPdf(api, user, contractId, context)
        } catch (e: Exception) {
            // Only a lost connection skips the re-login; any other exception thrown by the API
            // steps leads to one retry.
            when (e) {
                is NoInternetException -> {
                    postEvent(e, 3)
                }
                else -> {
                    // Log in again and retry the download once
                    try {
                        val userPassword = user.password
                        Logger.logTokenSendedToServer(api.currentToken)
                        val loggedUser = api.login(user.user, user.password)
                        // The password read before login is put back so the saved user can log in
                        // again on a later failure, since this method reads user.password for
                        // that.
                        loggedUser.password = userPassword
                        PrefsManager.saveUser(context, loggedUser)
                        PrefsManager.saveUserIfChangedSession(context, api.myUser)

                        downloadPdf(api, loggedUser, contractId, context)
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

    private fun downloadPdf(
        api: APIClient,
        user: User,
        contractId: Int,
        context: DownloadContractPdfIntentService
    ) {
        val pdf = api.getContractPdfFileName(user, contractId)
        PrefsManager.saveUserIfChangedSession(this, api.myUser)
        val contractPdfUrl =
            api.getContractPdfUrl(user, pdf.tempFileName, pdf.targetFileName, contractId)
        val okHttpClient = HttpClientManager.getOkHttpClient()
        val request = Request.Builder().url(contractPdfUrl).build()
        // enqueue returns at once, so onHandleWork can finish before the file arrives, and errors
        // in these callbacks never reach the re-login; they are reported with code 4.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                postEvent(4)
            }

            override fun onResponse(call: Call, response: Response) {
                // An error status brings the server's error text, not the contract.
                if (!response.isSuccessful) {
                    // Closing releases the connection, which the early return would otherwise
                    // hold.
                    response.close()
                    postEvent(4)
                    return
                }
                val body: InputStream? = response.body?.byteStream()
                if (body != null) {
                    try {
                        // createTempFile puts a random part between the target name and .pdf, so
                        // repeated downloads do not overwrite each other.
                        val file = File.createTempFile(pdf.targetFileName, ".pdf", context.cacheDir)
                        FileOutputStream(file).use { output ->
                            body.copyTo(output)
                        }
                        postEventWithPath(file.path)
                    } catch (e: IOException) {
                        postEvent(4)
                    } finally {
                        // Runs after the copy or its failure, so the response is closed once the
                        // body has been read.
                        response.close()
                    }
                }
            }
        })
    }

    /**
     * Code 0 marks success; the path lets the receiver open the saved PDF.
     */
    private fun postEventWithPath(path: String) {
        val event = DownloadContractPdfEvent(0)
        event.path = path
        EventBus.getDefault().post(event)
    }

    private fun postEvent(errorCode: Int) {
        val event = DownloadContractPdfEvent(errorCode)
        EventBus.getDefault().post(event)
    }

    private fun postEvent(e: Exception, errorCode: Int) {
        val event = DownloadContractPdfEvent(errorCode)
        event.exception = e
        EventBus.getDefault().post(event)
    }

    companion object {
        /**
         * JobIntentService needs one fixed job id per service class; LoadContractsIntentService
         * uses 1.
         */
        private val JOB_ID = 2
        private val CONTRACT_ID = "contract_id"

        private fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, DownloadContractPdfIntentService::class.java, JOB_ID, work)
        }

        fun launchService(context: Context, contractId: Int) {
            val intent = Intent(context, DownloadContractPdfIntentService::class.java).apply {
                putExtra(CONTRACT_ID, contractId)
            }
            enqueueWork(context, intent)
        }
    }
}
