/*
 * Shows a contract's id and dates, lets the user draw a signature or replace it with a camera or
 * gallery image, then asks for an SMS code and passes the contract id, code and Base64 signature
 * to SendSignatureContractIntentService. Signature state is held in isSigned and signatureBase64.
 * Drawing or picking an image sets isSigned, which enables Next. A picked bitmap is encoded at
 * once, while a drawing is encoded only when Next is pressed. The activity listens on EventBus
 * from onCreate to onDestroy, and the SendSignatureContractEvent it receives either closes the
 * screen or reopens the code dialog with an error.
 */
package com.jalranex.android.boldapp.usecase.contracts

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu

import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.base.BaseActivity
import com.jalranex.android.boldapp.configuration.ConfigurationProvider
import com.jalranex.android.boldapp.customviews.SignatureView
import com.jalranex.android.boldapp.usecase.contracts.adapter.ContractAdapter
import com.jalranex.android.boldapp.usecase.contracts.event.SendSignatureContractEvent
import com.jalranex.android.boldapp.usecase.contracts.task.SendSignatureContractIntentService
import com.jalranex.android.boldapp.utils.BitmapUtils
import com.jalranex.android.boldapp.utils.LoadingIconUtil
import com.jalranex.android.boldapp.utils.gone
import com.jalranex.android.boldapp.utils.visible

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SignContractActivity : BaseActivity() {

    /**
     * Falls back to 0 when the starting intent carries no contract id extra.
     */
    private var contractId = 0
    /**
     * Empty means no encoding exists yet. The Next handler fills it from the drawing only in that
     * case, so an encoding taken from a picked image is kept.
     */
    private var signatureBase64 = ""
    /**
     * The last code submitted. 0 means none has been sent yet, and any other value is put back
     * into the field when the dialog is reopened.
     */
    private var smsCode = 0
    /**
     * Read by updateNextButtonStatus. It is cleared whenever a new drawing surface is created.
     */
    var isSigned: Boolean = false

    private lateinit var frameLayout: FrameLayout
    private lateinit var over: View
    private lateinit var btClearSignature: View
    private lateinit var btNext: Button
    private lateinit var btAddSignature: AppCompatImageButton
    private lateinit var ivSignature: ImageView
    private lateinit var tvDateInit: AppCompatTextView
    private lateinit var tvDateEnd: AppCompatTextView
    private lateinit var tvContractId: AppCompatTextView

    private lateinit var signatureView: SignatureView

    /**
     * Replaced by a new dialog on every showSmsContractDialog call. The cancel and send handlers
     * dismiss whichever instance is current when they are clicked.
     */
    private lateinit var smsCodeDialog: AlertDialog


    /**
     * The request codes tell the two image sources apart in onActivityResult. The length bounds
     * decide when the send button is enabled.
     */
    companion object {
        const val REQUEST_IMAGE_CAPTURE = 1
        const val REQUEST_PICK_FROM_GALLERY = 2
        const val SMS_CODE_MIN_LENGTH = 4
        const val SMS_CODE_MAX_LENGTH = 6
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_contract)

        contractId = intent.getIntExtra(ContractAdapter.EXTRA_CONTRACT_ID, 0)
        val dateInit = intent.getStringExtra(ContractAdapter.EXTRA_CONTRACT_DATE_INIT)
        val dateEnd = intent.getStringExtra(ContractAdapter.EXTRA_CONTRACT_DATE_END)

        frameLayout = findViewById(R.id.frame)
        over = findViewById(R.id.over)
        btClearSignature = findViewById(R.id.bt_clear_signature)
        btNext = findViewById(R.id.bt_next)
        btAddSignature = findViewById(R.id.bt_add_signature)
        ivSignature = findViewById(R.id.iv_signature)
        tvDateInit = findViewById(R.id.tv_date_init)
        tvDateEnd = findViewById(R.id.tv_date_end)
        tvContractId = findViewById(R.id.tv_contract_id)
        tvContractId.text = contractId.toString()
        tvDateInit.text = dateInit
        tvDateEnd.text = dateEnd

        // The camera and gallery entry point is offered only when the configuration allows signing
        // with an image.
        if (ConfigurationProvider.isContractSignWithCameraEnabled(this)){
            btAddSignature.visibility = View.VISIBLE
        }else {
            btAddSignature.visibility = View.GONE
        }

        // Must run after frameLayout and over are looked up, because it touches both.
        initSignatureView()
        // The subscription lasts until destroy, so a send result that comes while the screen is
        // away is still delivered.
        EventBus.getDefault().register(this)

        btClearSignature.setOnClickListener{
            resetSignature()
        }

        btNext.setOnClickListener {
            // After a picked image, or after a Next with no further strokes, this check skips
            // re-encoding. Any touch on the overlay clears the value, so a changed drawing is
            // captured again.
            if(signatureBase64.isBlank()){
                signatureBase64 = BitmapUtils.getBase64StringFromView(signatureView)
            }
            showSmsContractDialog(false)
        }

        // The popup sends each menu item to the matching intent. Returning true marks the click as
        // handled.
        btAddSignature.setOnClickListener { v ->
            val popup = PopupMenu(this, v)
            popup.menuInflater.inflate(R.menu.popup_select_image_menu, popup.menu)
            popup.setOnMenuItemClickListener {
                when(it.itemId) {
                    R.id.menu_camera -> dispatchTakePictureIntent()
                    R.id.menu_gallery -> dispatchPickFromGalleryIntent()
                }
                true
            }
            popup.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Builds a new dialog on each call. The error line is shown only when errorMessage is
     * non-null.
     */
    private fun showSmsContractDialog(
            showErrorMessage: Boolean,
            errorMessage: String? = null
    ) {

        smsCodeDialog = AlertDialog.Builder(this)
                .create()

        val smsCodeDialogView = layoutInflater.inflate(
                R.layout.dialogfragment_sms_code,
                null)

        val btCancel: Button = smsCodeDialogView.findViewById(R.id.bt_cancel)
        val btSendSignature: Button = smsCodeDialogView.findViewById(R.id.bt_send_signature)
        val etSmsCode: AppCompatEditText = smsCodeDialogView.findViewById(R.id.et_sms_code)
        val tvError: AppCompatTextView = smsCodeDialogView.findViewById(R.id.tv_error)

        if (errorMessage!= null){
            tvError.visible()
            tvError.text = errorMessage
        }else{
            tvError.gone()
        }

        if (smsCode != 0) {
            etSmsCode.setText(smsCode.toString())
        }

        etSmsCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tvError.gone()
                // Enables sending only for 4 to 6 characters. For example, "1234" enables it and
                // "1234567" disables it. Any edit also hides an earlier error.
                btSendSignature.isEnabled = (s.length >= SMS_CODE_MIN_LENGTH && s.length <= SMS_CODE_MAX_LENGTH)
            }
        })

        btCancel.setOnClickListener {
            smsCodeDialog.dismiss()
        }

        // Loading starts and the buttons lock before the service launches. They are unlocked again
        // only in onEventMainThread.
        btSendSignature.setOnClickListener {
            LoadingIconUtil.startLoading(this)
            disableButtons()
            smsCodeDialog.dismiss()
            smsCode = etSmsCode.text.toString().toInt()
            SendSignatureContractIntentService.launchService(
                    this,
                    contractId,
                    smsCode,
                    signatureBase64)
        }

        smsCodeDialog.setView(smsCodeDialogView)
        smsCodeDialog.show()
    }

    /**
     * Drops both the encoding and the drawing. The new SignatureView clears isSigned, so Next
     * becomes disabled, and the overlay returns in place of the image.
     */
    private fun resetSignature() {
        signatureBase64 = ""
        initSignatureView()
        updateNextButtonStatus()
        over.visible()
        ivSignature.gone()
    }

    internal fun dispatchTakePictureIntent() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    internal fun dispatchPickFromGalleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // The gallery request goes through a system chooser with an empty title.
        startActivityForResult(Intent.createChooser(
                intent, ""),
                REQUEST_PICK_FROM_GALLERY)
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed pick leaves the current signature as it was.
        if (resultCode == Activity.RESULT_OK) {
            resetSignature()
            // Removes the empty SignatureView that resetSignature just added, so only the image
            // stays on screen.
            frameLayout.removeAllViews()

            // For the camera, the bitmap comes from the result's "data" extra. For the gallery,
            // the picked content is decoded with 400 by 400 as the target size. Any other request
            // code gives null.
            val bitmap = if (requestCode == REQUEST_IMAGE_CAPTURE) {
                data?.extras?.get("data") as Bitmap
            } else if (requestCode == REQUEST_PICK_FROM_GALLERY) {
                BitmapUtils.decodeSampledBitmapFromUri(this, data?.data, 400, 400)
            } else {
                null
            }
            // Set after resetSignature, which clears it, so Next ends up enabled.
            isSigned = true
            ivSignature.setImageBitmap(bitmap)
            signatureBase64 = BitmapUtils.getBase64StringFromBitmap(bitmap)
            over.gone()
            ivSignature.visible()
            updateNextButtonStatus()
        }
    }

    /**
     * Each call creates a new view, so all earlier strokes are discarded.
     */
    private fun initSignatureView() {
        signatureView = SignatureView(this)
        frameLayout.removeAllViews()
        frameLayout.addView(signatureView)
        frameLayout.invalidate()
        isSigned = false

        // The listener returns false, so it does not consume the touch. It only records that the
        // user has started signing.
        over.setOnTouchListener { _, _ ->
            isSigned = true
            // The drawing changes, so an encoding of it made for an earlier Next is stale.
            signatureBase64 = ""
            updateNextButtonStatus()
            false
        }
    }

    private fun updateNextButtonStatus() {
        btNext.isEnabled = isSigned
    }

    /**
     * Keeps the signature from being changed, and Next from being pressed again, while a send is
     * running.
     */
    private fun disableButtons() {
        btNext.isEnabled = false
        btClearSignature.isEnabled = false
        btAddSignature.isEnabled = false
    }

    /**
     * Turns Next back on without checking isSigned. That is safe only because a send needs a
     * signature first.
     */
    private fun enableButtons() {
        btNext.isEnabled = true
        btClearSignature.isEnabled = true
        btAddSignature.isEnabled = true
    }

    /**
     * Runs on the main thread. The result code 0 counts as success, which shows a toast and closes
     * the screen. Any other code reopens the code dialog with the event's message and the last
     * code filled in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: SendSignatureContractEvent) {
        LoadingIconUtil.stopLoading(this)
        enableButtons()
        if (event.code == 0) {
            Toast.makeText(
                    this,
                    R.string.signature_sent_successfully,
                    Toast.LENGTH_LONG
            ).show()
            finish()
        }else {
            showSmsContractDialog(
                    errorMessage = event.errorMessage,
                    showErrorMessage = true
            )
        }
    }

}
