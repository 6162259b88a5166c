/*
 * Shows a non-wrapping NumberPicker that starts on the current year. Accept passes the chosen
 * value to the host activity, captured in onAttach; Cancel does nothing. onAttach runs before
 * onCreateDialog, so the listener is set by the time the button can be pressed.
 */
package com.jalranex.android.boldapp.usecase.permission.dialogfragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jalranex.android.boldapp.R;

import org.joda.time.DateTime;

/**
 * Lets the user pick a year and hands it to the host activity, which must implement
 * YearSelectedListener.
 */
public class YearPickerDialogFragment extends DialogFragment {

    // Years offered around the current one.
    private static final int YEARS_BEFORE = 5;
    private static final int YEARS_AFTER = 1;

    public interface YearSelectedListener {
        void onFinishYearPickerDialog(int selectedYear);
    }

    private YearSelectedListener listener;

    public static void launch(FragmentActivity activity) {
        new YearPickerDialogFragment().show(activity.getSupportFragmentManager(), "yearpickerdialogfragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement YearSelectedListener makes this cast throw
        // ClassCastException when the fragment attaches.
        listener = (YearSelectedListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_year_picker, null);
        final NumberPicker yearPicker = view.findViewById(R.id.np_year);
        // Taken from the device clock in the default time zone.
        int currentYear = new DateTime(System.currentTimeMillis()).getYear();
        // In year Y the choices run from Y - 5 to Y + 1, seven values in all.
        yearPicker.setMinValue(currentYear - YEARS_BEFORE);
        yearPicker.setMaxValue(currentYear + YEARS_AFTER);
        yearPicker.setValue(currentYear);
        // Scrolling stops at the ends instead of jumping from the last year back to the first.
        yearPicker.setWrapSelectorWheel(false);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.screens_select_year)
                .setView(view)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The value always lies within the min and max set above.
                        listener.onFinishYearPickerDialog(yearPicker.getValue());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
