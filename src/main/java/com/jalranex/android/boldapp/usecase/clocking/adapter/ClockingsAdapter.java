/*
 * Adapter that shows a ClockingList as rows, each with the clocking's date and description.
 * onCreateViewHolder inflates a row and its ViewHolder looks up both text views once;
 * onBindViewHolder then fills them for each position. The list is used by reference, so a change
 * to it appears only after the adapter is notified.
 */
package com.jalranex.android.boldapp.usecase.clocking.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.R;
import com.jalranex.boldapp.api.bean.clockings.Clocking;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;

/**
 * Rows of a day's clockings: time and description. An offline clocking comes in as a Clocking
 * whose description is the "(pending)" text, so it is listed as pending.
 */
public class ClockingsAdapter extends RecyclerView.Adapter<ClockingsAdapter.ViewHolder> {

    /**
     * The same list given to the constructor; positions and the item count both come from it.
     */
    private ClockingList clockingList;
    private Context context;

    public ClockingsAdapter(Context context, ClockingList clockingList) {
        this.context = context;
        this.clockingList = clockingList;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout parameters but not attached, since RecyclerView adds
        // the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_clocking, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position runs from 0 to getItemCount() - 1.
        Clocking clocking = clockingList.get(position);
        holder.tvDate.setText(clocking.getDate());
        holder.tvDescription.setText(clocking.getDescription());
    }

    @Override
    public int getItemCount() {
        return clockingList.size();
    }


    /**
     * Holds the two text views so binding a reused row does not search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvDate;
        TextView tvDescription;

        public ViewHolder(View itemView) {
            super(itemView);
            tvDate = itemView.findViewById(R.id.tv_clocking_date);
            tvDescription = itemView.findViewById(R.id.tv_clocking_description);
        }
    }
}
