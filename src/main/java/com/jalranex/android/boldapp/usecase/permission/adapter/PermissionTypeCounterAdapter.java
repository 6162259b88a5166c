/*
 * Binds each PersonalCounter to a row: a round badge of its abbreviation drawn in its colour, its
 * name capitalized by PrettyString, and its value. The adapter reads the list it was given on each
 * bind, so it reflects the caller's changes once the caller notifies it.
 */
package com.jalranex.android.boldapp.usecase.permission.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.fewlaps.prettystrings.PrettyString;
import com.jalranex.android.boldapp.R;
import com.jalranex.boldapp.api.bean.permission.PersonalCounter;

import java.util.List;

/**
 * Rows of the personal counters: the permission type and its amount for the year.
 */
public class PermissionTypeCounterAdapter extends RecyclerView.Adapter<PermissionTypeCounterAdapter.ViewHolder> {

    /**
     * Kept by reference, so its size gives the row count.
     */
    private List<PersonalCounter> counters;
    private PrettyString prettyString = new PrettyString();

    public PermissionTypeCounterAdapter(Context context, List<PersonalCounter> counters) {
        this.counters = counters;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_personal_counter, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PersonalCounter counter = counters.get(position);
        // Color.parseColor throws IllegalArgumentException when the counter's colour string cannot
        // be parsed.
        holder.ivCircleLetter.setImageDrawable(TextDrawable.builder()
                .buildRound(counter.getAbr(), Color.parseColor(counter.getColor())));
        holder.tvPermissionType.setText(prettyString.capitalizeFirstCharIgnoringRomanNumerals(counter.getName()));
        holder.tvCounterValue.setText(counter.getValue());
    }

    @Override
    public int getItemCount() {
        return counters.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivCircleLetter;
        TextView tvPermissionType;
        TextView tvCounterValue;

        public ViewHolder(View itemView) {
            super(itemView);
            ivCircleLetter = itemView.findViewById(R.id.iv_circle_letter);
            tvPermissionType = itemView.findViewById(R.id.tv_permission_type);
            tvCounterValue = itemView.findViewById(R.id.tv_counter_value);
        }
    }
}
