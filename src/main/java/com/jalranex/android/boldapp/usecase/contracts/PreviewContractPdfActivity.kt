/*
 * Downloads one contract's PDF through a background service, shows it once the result event
 * arrives, and can copy it to the public Downloads folder. onCreate reads the contract id, dates
 * and mode from the intent, starts the download and hides the viewer. onEventMainThread sets
 * contractPdf from the event path and calls loadPdf, which reveals the viewer and enables the
 * first menu item. In sign mode the next button opens SignContractActivity only after the viewer
 * callbacks have set endOfTheDocumentReached. The menu action saves the file, asking for storage
 * permission first if needed, and reads the contractPdf that a successful event set.
 */
package com.jalranex.android.boldapp.usecase.contracts

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.core.content.FileProvider

import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.exception.FileNotFoundException
import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.base.BaseActivity
import com.jalranex.android.boldapp.usecase.contracts.adapter.ContractAdapter
import com.jalranex.android.boldapp.usecase.contracts.adapter.PreviewMode
import com.jalranex.android.boldapp.usecase.contracts.event.DownloadContractPdfEvent
import com.jalranex.android.boldapp.usecase.contracts.task.DownloadContractPdfIntentService
import com.jalranex.android.boldapp.utils.LoadingIconUtil
import com.jalranex.android.boldapp.utils.Logger
import com.jalranex.android.boldapp.utils.PermissionUtils
import com.jalranex.android.boldapp.utils.copyTo
import com.jalranex.android.boldapp.utils.gone
import com.jalranex.android.boldapp.utils.visible

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PreviewContractPdfActivity : BaseActivity() {
    lateinit var pdfView: PDFView
    lateinit var btNext: View
    lateinit var tvDownloading: View
    /**
     * Set only by a code 0 download event; because it is lateinit, reading it before that event
     * throws.
     */
    lateinit var contractPdf: File
    /**
     * Captured in onPrepareOptionsMenu so loadPdf can enable the first item once a document is
     * shown.
     */
    lateinit var menu: Menu
    /**
     * Becomes true once the last page is scrolled to or the document has no pages, and nothing on
     * this screen sets it back to false.
     */
    var endOfTheDocumentReached = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_contract_pdf)
        pdfView = findViewById(R.id.pdfView)
        btNext = findViewById(R.id.bt_next)
        tvDownloading = findViewById(R.id.tv_downloading_document)

        // A missing id falls back to 0.
        val contractId = intent.getIntExtra(ContractAdapter.EXTRA_CONTRACT_ID, 0)
        val dateFrom = intent.getStringExtra(ContractAdapter.EXTRA_CONTRACT_DATE_INIT)
        val dateTo = intent.getStringExtra(ContractAdapter.EXTRA_CONTRACT_DATE_END)
        // EXTRA_MODE is required, because without it the cast to the non-null PreviewMode throws.
        val mode = intent.getSerializableExtra(ContractAdapter.EXTRA_MODE) as PreviewMode
        when (mode) {
            PreviewMode.SIGN -> btNext.visible()
            PreviewMode.VIEW_ONLY -> btNext.gone()
        }
        // The PDF view stays hidden until the download event arrives and loadPdf shows it. The
        // subscription lasts until destroy, so a result that comes while the screen is away is kept.
        EventBus.getDefault().register(this)
        downloadPdf(contractId)
        pdfView.gone()
        btNext.setOnClickListener {
            // Signing receives the same id and dates, and this screen then finishes, so going back
            // from signing does not return here.
            if (endOfTheDocumentReached) {
                val intent = Intent(this, SignContractActivity::class.java)
                intent.putExtra(ContractAdapter.EXTRA_CONTRACT_ID, contractId)
                intent.putExtra(ContractAdapter.EXTRA_CONTRACT_DATE_INIT, dateFrom)
                intent.putExtra(ContractAdapter.EXTRA_CONTRACT_DATE_END, dateTo)
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(this, R.string.must_reach_document_end, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.preview_contract_activity_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        this.menu = menu!!
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.but_download -> {
                // With the permission granted the copy happens at once; otherwise it waits for
                // onRequestPermissionsResult.
                if (PermissionUtils.isWriteExternalStoragePermissionGranted(this)) {
                    savePdfToDevice()
                } else {
                    PermissionUtils.requestWriteExternalStoragePermission(this, REQUEST_CODE)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array means the request was interrupted, so nothing is saved.
        if (grantResults.isEmpty()) {
            Logger.log("Permission", "User cancelled")
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.log("Permission", "Granted")
            savePdfToDevice()
        } else {
            Logger.log("Permission", "Denied")
        }
    }

    private fun savePdfToDevice() {
        // The copy keeps the downloaded file's name. mkdirs makes sure Downloads exists, and a
        // file already there with that name is deleted before copyTo writes the new one.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val fileCopy =
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                contractPdf.name
            )
        if (fileCopy.exists()) {
            fileCopy.delete()
        }
        contractPdf.copyTo(fileCopy)
        val intent = Intent(Intent.ACTION_VIEW)
        // The authority is the package name plus .provider and must match a FileProvider declared
        // for the app, or getUriForFile throws.
        val uri =
            FileProvider.getUriForFile(this, applicationContext.packageName + ".provider", fileCopy)
        intent.setDataAndType(uri, "application/pdf")
        // The read grant lets the receiving viewer open the content URI.
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The copy is saved; there is just no app to show it.
            Logger.log("Viewer", "No app to open the PDF")
        }

    }

    private fun downloadPdf(contractId: Int) {
        LoadingIconUtil.startLoading(this)
        DownloadContractPdfIntentService.launchService(this, contractId)
    }

    private fun loadPdf() {
        tvDownloading.gone()
        pdfView.visible()
        LoadingIconUtil.stopLoading(this)
        try {
            pdfView.fromFile(contractPdf)
                .onLoad {
                    // A document with no pages counts as fully read, so signing is not blocked.
                    if (pdfView.pageCount < 1) {
                        endOfTheDocumentReached = true
                    }
                }
                .onPageScroll { page, _ ->
                    if (page == pdfView.pageCount - 1) {
                        // Pages are counted from zero, so with 5 pages, scrolling to page 4 sets
                        // the flag.
                        endOfTheDocumentReached = true
                    }
                }
                .load()
            menu.getItem(0).isEnabled = true
        } catch (e: FileNotFoundException) {
            // A file that cannot be read ends the screen the same way a failed download does.
            showErrorAndExit()
        }

    }

    private fun showErrorAndExit() {
        Toast.makeText(this, R.string.error_downloading_document, Toast.LENGTH_LONG).show()
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DownloadContractPdfEvent) {
        // Code 0 means the file is at event.path; any other code shows the download error and
        // closes the screen.
        when (event.code) {
            0 -> {
                contractPdf = File(event.path)
                loadPdf()
            }
            else -> showErrorAndExit()
        }
    }

    private companion object {
        const val REQUEST_CODE = 1
    }
}
