/*
 * Downloads a calendar or clockings PDF report for a date range into the public Downloads folder
 * and opens it in a PDF viewer. The public downloadCalendarReport and downloadClockingsReport
 * enqueue work carrying the dates and a report type. onHandleWork asks the API client for the
 * report file name and its URL, then starts an asynchronous OkHttp request. The callback writes
 * the body to the file name plus .pdf, posts a DownloadPdfEvent and launches a viewer through a
 * FileProvider URI. Code 0 is posted once the file is saved, and code 4 is posted on failures in
 * either the synchronous setup or the callback.
 */
package com.jalranex.android.boldapp.usecase.reports.task

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalranex.android.boldapp.usecase.reports.event.DownloadPdfEvent
import com.jalranex.android.boldapp.utils.Flavors
import com.jalranex.android.boldapp.utils.Logger
import com.jalranex.android.boldapp.utils.PrefsManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class DownloadPdfReportIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        val context: Context = this
        val myUser = PrefsManager.loadUser(context)
        val client = Flavors.getAPIClient(context)

        // Get extras from service intent
        val dateFrom = intent.getStringExtra(EXTRA_DATE_FROM)
        val dateTo = intent.getStringExtra(EXTRA_DATE_TO)
        // -1 stands for a missing extra. The branches below recognise only 1 and 2.
        val reportType = intent.getIntExtra(EXTRA_REPORT_TYPE, -1)

        // Get filename and url of the pdf report
        var filename = ""
        try {
            if (reportType == REPORT_TYPE_CALENDAR) {
                filename = client.getCalendarReportFileName(myUser, dateFrom, dateTo)
            } else if (reportType == REPORT_TYPE_CLOCKINGS) {
                filename = client.getClockingsReportFileName(myUser, dateFrom, dateTo)
            }
            // The same name is passed for both file-name arguments.
            val pdfReportUrl = client.getPdfReportUrl(myUser, filename, filename)
            Logger.log(TAG, "Filename: $filename")
            Logger.log(TAG, "Url: $pdfReportUrl")

            // Download pdf and save to public directory
            val downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The folder is created if absent, but the result is not checked, so a failure shows
            // up only when the file is written in the callback.
            downloadsFolder.mkdirs()

            val okHttpClient = OkHttpClient()

            val request = Request.Builder()
                    .url(pdfReportUrl)
                    .build()

            // enqueue runs the request on OkHttp's own thread and returns at once, so onHandleWork
            // ends before the download finishes. Exceptions thrown inside the callbacks are not
            // caught by the outer try.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error while downloading, on failure", e)
                    postEvent(4)
                }

                override fun onResponse(call: Call, response: Response) {
                    Logger.log(TAG, "Success, onResponse")
                    // An error status brings the server's error text, not the report: nothing is
                    // written and the earlier download is kept.
                    if (!response.isSuccessful) {
                        response.close()
                        postEvent(4)
                        return
                    }
                    // A null body skips the whole block, so no event is posted for it.
                    val inputStream = response.body?.byteStream()
                inputStream?.let {
                    try {
                        val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        // For example, a name of report_2 is written as report_2.pdf in Downloads,
                        // replacing any earlier file with that name.
                        val outFile = File(downloadsDir, filename + ".pdf")
                        if (outFile.exists()) {
                            Logger.log(TAG, "Deleting file, already exists")
                            outFile.delete()
                        }
                        saveToFile(inputStream, outFile)
                        // Success is posted as soon as the file is on disk and before the viewer
                        // is launched, so a missing viewer does not change the result.
                        postEvent(0)
                        // Open file
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(
                                FileProvider.getUriForFile(this@DownloadPdfReportIntentService,
                                        applicationContext.packageName + ".provider", outFile),
                                "application/pdf")
                        // NEW_TASK is needed because the activity is started from a service rather
                        // than an activity. The read grant lets the viewer open the content URI.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                        startActivity(intent)
                    } catch (e: IOException) {
                        Log.e(TAG, "Error saving file", e)
                        postEvent(4)
                    } catch (e: ActivityNotFoundException) {
                        // The file is saved; there is just no app to show it.
                        Log.e(TAG, "No app to open the file", e)
                    } finally {
                        // Closes the response, and with it the body stream, whether saving
                        // succeeded or threw.
                        response.close()
                    }
                }
            }
            })

        } catch (e: Exception) {
            // Catches failures of the file-name and URL calls and of building the request, such as
            // a malformed URL. Each one posts 4 and is recorded in Crashlytics.
            postEvent(4)
            Log.e(TAG, "Exception: ", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    private fun postEvent(code: Int) {
        Logger.log(TAG, "Post Event $code")
        EventBus.getDefault().post(DownloadPdfEvent(code))
    }

    private fun saveToFile(inputStream: InputStream, outputFile: File) {
        Logger.log(TAG, "Saving file")
        // use closes the output stream even if copyTo throws. The input stream is closed
        // afterwards, together with the response.
        FileOutputStream(outputFile).use { fos -> inputStream.copyTo(fos) }
    }

    companion object {
        private const val JOB_ID = 27
        private const val EXTRA_DATE_FROM = "dateFrom"
        private const val EXTRA_DATE_TO = "dateTo"
        private const val EXTRA_REPORT_TYPE = "reportType"
        /**
         * These values travel as the reportType extra, and any other value matches neither branch
         * in onHandleWork.
         */
        private const val REPORT_TYPE_CALENDAR = 2
        private const val REPORT_TYPE_CLOCKINGS = 1
        private const val TAG = "DOWNLOAD_PDF_REPORT"

        /*launch the download service with the report in parameters*/
        private fun launchService(context: Context, dateFrom: String, dateTo: String, reportType: Int) {
            val intent = Intent(context, DownloadPdfReportIntentService::class.java)
            intent.putExtra(EXTRA_DATE_FROM, dateFrom)
            intent.putExtra(EXTRA_DATE_TO, dateTo)
            intent.putExtra(EXTRA_REPORT_TYPE, reportType)
            enqueueWork(context, intent)
        }

        /*enter work to queue*/
        private fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, DownloadPdfReportIntentService::class.java, JOB_ID, work)
        }

        /**
         * JvmStatic lets Java callers invoke these as static methods on the class.
         */
        @JvmStatic
        fun downloadCalendarReport(context: Context, dateFrom: String, dateTo: String) {
            launchService(context, dateFrom, dateTo, REPORT_TYPE_CALENDAR)
        }

        @JvmStatic
        fun downloadClockingsReport(context: Context, dateFrom: String, dateTo: String) {
            launchService(context, dateFrom, dateTo, REPORT_TYPE_CLOCKINGS)
        }
    }
}
