/*
 * Dialog listing one day's events as coloured rows, or an empty message when there are none.
 * launch() puts the title and the day key into the arguments, and onCreateDialog reads the events
 * for that key from CalendarEventCache and builds one row per event. Because the values travel in
 * the arguments, a recreated dialog rebuilds the same day from the cache.
 */
package com.jalranex.android.boldapp.usecase.calendar.fragment.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;

import java.util.List;

/**
 * Lists the detail events that CalendarEventCache holds for one day ("yyyy-MM-dd"), each row in
 * the event's own colours.
 */
public class DayDetailDialogFragment extends DialogFragment {

    private static final String TITLE = "title";
    private static final String YEAR_MONTH_DAY = "yearMonthDay";


    public static void launch(FragmentManager fragmentManager, String title, String yearMonthDay) {
        DayDetailDialogFragment dialogFragment = new DayDetailDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(YEAR_MONTH_DAY, yearMonthDay);
        dialogFragment.setArguments(args);
        // The tag lets the FragmentManager find this dialog again after recreation.
        dialogFragment.show(fragmentManager, "daydetaildialogfragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.dialog_day_detail, null);
        LinearLayout eventsLayout = view.findViewById(R.id.ll_day_detail_events);
        TextView emptyView = view.findViewById(R.id.tv_day_detail_empty);

        // Read when the dialog is built, so it shows what the cache holds at that moment.
        List<CalendarEvent> events = CalendarEventCache.getEventsToShowOnTheDetailDayView(getArguments().getString(YEAR_MONTH_DAY));
        for (CalendarEvent event : events) {
            // Inflated against eventsLayout so its layout parameters fit the LinearLayout, but not
            // attached until addView below.
            TextView row = (TextView) inflater.inflate(R.layout.item_day_detail_event, eventsLayout, false);
            row.setText(event.getDetailText());
            // Same colour strings as the month cells; Color.parseColor throws on an unparseable one.
            row.setBackgroundColor(Color.parseColor(event.getBgColor()));
            row.setTextColor(Color.parseColor(event.getColor()));
            eventsLayout.addView(row);
        }
        // The empty message shows only when the cache returned no events for that day.
        emptyView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);

        // The accept button has no listener, so pressing it just closes the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString(TITLE))
                .setView(view)
                .setPositiveButton(R.string.accept, null)
                .create();
    }
}
