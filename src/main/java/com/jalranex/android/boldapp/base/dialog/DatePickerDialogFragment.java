/*
 * Dialog fragment that shows a date picker opened at today's date and passes the picked date to
 * the host activity, which must implement DatePickerDialogListener. onAttach captures the host as
 * the listener, and launch shows the fragment. onCreateDialog builds the picker from the current
 * Joda DateTime, and onDateSet turns the picked year, month and day into a Calendar for the
 * listener.
 */
package com.jalranex.android.boldapp.base.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;

import org.joda.time.DateTime;

public class DatePickerDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    public interface DatePickerDialogListener {
        void onDateSet(Calendar selectedCalendar);
    }

    /**
     * Assigned in onAttach, so it is null until the fragment is attached to a host.
     */
    DatePickerDialogListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the host as the listener so we can send events to it
            listener = (DatePickerDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(getActivity().toString()
                    + " must implement NoticeDialogListener");
        }
    }

    public static void launch(FragmentManager fragmentManager) {
        DialogFragment dialogFragment = new DatePickerDialogFragment();
        // The fixed tag identifies this fragment in the FragmentManager.
        dialogFragment.show(fragmentManager, "datepickerdialogfragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DateTime currentDateTime = new DateTime();

        // Samsung devices on the affected Android versions get the standard Holo light dialog theme.
        Context context = getActivity();
        // Matches only when the manufacturer is samsung, ignoring case, and the API level is 21 or
        // 22.
        if (isBrokenSamsungDevice()) {
            context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
        }
        // Joda months run 1 to 12 while the platform picker expects 0 to 11, so March (3 in Joda)
        // is passed as 2.
        return new DatePickerDialog(context, this,
                currentDateTime.getYear(),
                currentDateTime.getMonthOfYear() - 1,
                currentDateTime.getDayOfMonth());
    }

    private static boolean isBrokenSamsungDevice() {
        return (Build.MANUFACTURER.equalsIgnoreCase("samsung") && isAffectedVersion());
    }

    private static boolean isAffectedVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // The received month is already 0-based like Calendar's, so it is set unchanged (2 is
        // Calendar.MARCH); the time-of-day fields keep the current time.
        calendar.set(year, month, day);

        listener.onDateSet(calendar);
    }
}
