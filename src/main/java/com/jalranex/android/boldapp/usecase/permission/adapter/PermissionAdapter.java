/*
 * Binds each Permission to a row with a round badge made from its abbreviation and colour, its
 * capitalized name, a dates text and a status label. The click listener is set again on every
 * bind, so a recycled row always opens the detail of the permission it currently shows.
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
import com.jalranex.android.boldapp.usecase.permission.PermissionDetailActivity;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.util.DateUtils;

import org.joda.time.DateTime;

import java.util.List;

/**
 * Rows of the permissions list. It keeps the caller's list, so the caller's changes show after a
 * notify call. Tapping a row opens its detail.
 */
public class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

    /**
     * Read on every bind and count, so it is the caller's live list.
     */
    private List<Permission> permissionsList;
    /**
     * Only used to start the detail screen from a row tap.
     */
    private Context context;
    private PrettyString prettyString = new PrettyString();

    public PermissionAdapter(Context context, List<Permission> permissionsList) {
        this.context = context;
        this.permissionsList = permissionsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Permission permission = permissionsList.get(position);

        // Color.parseColor throws IllegalArgumentException when the colour string cannot be
        // parsed.
        holder.ivCircleLetter.setImageDrawable(TextDrawable.builder()
                .buildRound(permission.getAbbreviation(), Color.parseColor(permission.getColour())));
        holder.tvPermissionType.setText(prettyString.capitalizeFirstCharIgnoringRomanNumerals(permission.getName()));
        holder.tvDates.setText(getDatesText(permission));

        // 0: pending, 1: denied, 2: approved, 3: cancelled
        if (permission.getStatus() == 0) {
            holder.tvStatus.setText(R.string.status_pending);
        } else if (permission.getStatus() == 1) {
            holder.tvStatus.setText(R.string.screens_status_denied);
        } else if (permission.getStatus() == 2) {
            holder.tvStatus.setText(R.string.screens_status_approved);
        } else if (permission.getStatus() == 3) {
            holder.tvStatus.setText(R.string.screens_status_cancelled);
        } else {
            // The text is set even for unknown statuses, because rows are recycled and would
            // otherwise keep an earlier row's label.
            holder.tvStatus.setText("");
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PermissionDetailActivity.lauch(context, permission);
            }
        });
    }

    @Override
    public int getItemCount() {
        return permissionsList.size();
    }

    /**
     * One day shows its date, with the hours unless it is a full-day permission; several days show
     * the first and the last date.
     */
    private String getDatesText(Permission permission) {
        // Both values go through Joda's DateTime constructor, which throws on a type or string it
        // cannot convert.
        DateTime start = new DateTime(permission.getStartDate());
        DateTime end = new DateTime(permission.getEndDate());
        // On the same day a by-hours permission shows "d MMMM yyyy, HH:mm - HH:mm", and a
        // permission whose getIsFullDay() is 1 shows the date alone.
        if (DateUtils.isSameDayDates(start, end)) {
            if (permission.getIsFullDay() == 1) {
                return start.toString("d MMMM yyyy");
            }
            return start.toString("d MMMM yyyy, HH:mm") + " - " + end.toString("HH:mm");
        }
        // Across several days the hours are left out even for a by-hours permission.
        return start.toString("d MMMM yyyy") + " - " + end.toString("d MMMM yyyy");
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView ivCircleLetter;
        TextView tvPermissionType;
        TextView tvDates;
        TextView tvStatus;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            ivCircleLetter = itemView.findViewById(R.id.iv_circle_letter);
            tvPermissionType = itemView.findViewById(R.id.tv_permission_type);
            tvDates = itemView.findViewById(R.id.tv_dates);
            tvStatus = itemView.findViewById(R.id.tv_status);
        }
    }
}
