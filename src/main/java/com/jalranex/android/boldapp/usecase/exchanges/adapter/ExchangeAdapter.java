/*
 * Binds each Exchange of the held list to an item_exchange row through ViewHolder, which looks up
 * its five text views once per inflated row. On every bind, onBindViewHolder sets each view's text
 * or visibility, so a recycled holder shows nothing from its previous row. Dates arrive as strings
 * that Joda parses and getRangeText formats. The list is the caller's own, and getItemCount reads
 * its size live, so changes to it must be followed by the adapter's notify calls.
 */
package com.jalranex.android.boldapp.usecase.exchanges.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.R;
import com.jalranex.boldapp.api.bean.exchange.Exchange;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Rows of the exchanges list: the other worker, the exchanged dates, the return dates when the
 * exchange has a return, the status and the observations. It keeps the caller's list.
 */
public class ExchangeAdapter extends RecyclerView.Adapter<ExchangeAdapter.ViewHolder> {

    private List<Exchange> exchangeList;

    public ExchangeAdapter(Context context, List<Exchange> exchangeList) {
        this.exchangeList = exchangeList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exchange, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Exchange exchange = exchangeList.get(position);

        holder.tvWorker.setText(exchange.getSecondEmployee());
        // The direct range, shown as one date or as two, depending on getRangeText.
        holder.tvDates.setText(getRangeText(exchange.getIniDirect(), exchange.getEndDirect()));

        // Return dates exist only for exchanges with return. Both branches set the visibility
        // because holders are recycled.
        if (exchange.getInterchangeWithReturn() == 1) {
            holder.tvReturnDates.setVisibility(View.VISIBLE);
            holder.tvReturnDates.setText(holder.itemView.getContext().getString(R.string.screens_exchange_return,
                    getRangeText(exchange.getIniInvers(), exchange.getEndInvers())));
        } else {
            holder.tvReturnDates.setVisibility(View.GONE);
        }

        // 0: pending, 1: denied, 2: accepted
        if (exchange.getStatus() == 0) {
            holder.tvStatus.setText(R.string.status_pending);
        } else if (exchange.getStatus() == 1) {
            holder.tvStatus.setText(R.string.screens_status_denied);
        } else if (exchange.getStatus() == 2) {
            holder.tvStatus.setText(R.string.screens_status_approved);
        } else {
            // An unknown status clears the text so that a recycled holder does not keep a stale
            // status.
            holder.tvStatus.setText("");
        }

        String observations = exchange.getObservations();
        if (observations != null && !observations.isEmpty()) {
            holder.tvObservations.setVisibility(View.VISIBLE);
            holder.tvObservations.setText(observations);
        } else {
            holder.tvObservations.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return exchangeList.size();
    }

    /**
     * "5 March 2024", or "5 March 2024 - 7 March 2024" when the range covers more than one day.
     */
    private String getRangeText(String ini, String end) {
        // Joda's DateTime parses ISO-8601 strings, and a null ini stands for the current moment.
        // The days are compared as formatted text, so an end on the same day as the start, even at
        // another hour, gives one date: start and end on day 5 show just day 5, while an end on
        // day 7 shows the range.
        String iniText = new DateTime(ini).toString("d MMMM yyyy");
        if (end == null || end.isEmpty()) {
            return iniText;
        }
        String endText = new DateTime(end).toString("d MMMM yyyy");
        return iniText.equals(endText) ? iniText : iniText + " - " + endText;
    }

    /**
     * Holds the row's views so that binding does not repeat findViewById for each item.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvWorker;
        TextView tvDates;
        TextView tvReturnDates;
        TextView tvStatus;
        TextView tvObservations;

        public ViewHolder(View itemView) {
            super(itemView);
            tvWorker = itemView.findViewById(R.id.tv_exchange_worker);
            tvDates = itemView.findViewById(R.id.tv_exchange_dates);
            tvReturnDates = itemView.findViewById(R.id.tv_exchange_return_dates);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvObservations = itemView.findViewById(R.id.tv_exchange_observations);
        }
    }
}
