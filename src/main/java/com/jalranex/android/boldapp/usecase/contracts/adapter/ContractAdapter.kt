/*
 * Shows each contract of a ContractsList as a row with its start and end dates and two buttons,
 * each opening PreviewContractPdfActivity. onCreateViewHolder inflates a row, onBindViewHolder
 * fills it and wires the buttons, and openPreviewScreen puts the contract id, the formatted dates
 * and a PreviewMode into the intent under the companion keys.
 */
package com.jalranex.android.boldapp.usecase.contracts.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView

import com.jalranex.android.boldapp.R
import com.jalranex.android.boldapp.usecase.contracts.PreviewContractPdfActivity
import com.jalranex.android.boldapp.utils.gone
import com.jalranex.android.boldapp.utils.visible
import com.jalranex.boldapp.api.bean.contracts.Contract
import com.jalranex.boldapp.api.bean.contracts.ContractsList

import org.joda.time.DateTime

class ContractAdapter(private val context: Context, private val contractsList: ContractsList) :
    RecyclerView.Adapter<ContractAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.row_contract, viewGroup, false);
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val contract = contractsList.get(position)

        // Both dates are formatted once here and reused for the row text and the intent extras, so
        // the preview gets the same strings the row shows.
        val dateFrom = DateTime(contract.dateStart).toText()
        val dateTo =  DateTime(contract.dateEnd).toText()

        with(holder) {
            tvDateFrom.text = dateFrom
            tvDateTo.text = dateTo
            // Each flag sets visibility both ways because a recycled holder keeps the last row's
            // state; the listeners are set again on every bind for the same reason.
            if(contract.isDocumentReadyToDownload) butPdf.visible() else butPdf.gone()
            if(contract.isSignaturePending) butSignature.visible() else butSignature.gone()
            butSignature.setOnClickListener{
                openPreviewScreen(contract, dateFrom, dateTo, PreviewMode.SIGN)
            }
            butPdf.setOnClickListener{
                openPreviewScreen(contract, dateFrom, dateTo, PreviewMode.VIEW_ONLY)
            }
        }
    }

    private fun openPreviewScreen(
        contract: Contract,
        dateFrom: String,
        dateTo: String,
        previewMode: PreviewMode
    ){
        val intent = Intent(context, PreviewContractPdfActivity::class.java).apply {
            // PreviewMode is an enum, so it travels as a Serializable extra.
            putExtra(EXTRA_MODE, previewMode)
            putExtra(EXTRA_CONTRACT_ID, contract.id)
            putExtra(EXTRA_CONTRACT_DATE_INIT, dateFrom)
            putExtra(EXTRA_CONTRACT_DATE_END, dateTo)
        }
        context.startActivity(intent)
    }

    override fun getItemCount(): Int {
        return contractsList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvDateFrom: TextView = view.findViewById(R.id.tv_date_from)
        var tvDateTo: TextView = view.findViewById(R.id.tv_date_to)
        var butSignature: AppCompatImageButton = view.findViewById(R.id.but_signature)
        var butPdf: AppCompatImageButton= view.findViewById(R.id.but_pdf)
    }

    companion object {
        const val EXTRA_MODE = "mode"
        const val EXTRA_CONTRACT_ID = "contractId"
        const val EXTRA_CONTRACT_DATE_INIT = "date_init"
        const val EXTRA_CONTRACT_DATE_END = "date_end"
    }
}

/**
 * Gives the day without a leading zero, the full month name in the default locale and a four-digit
 * year.
 */
fun  DateTime.toText() : String = this.toString("d MMMM yyyy")
