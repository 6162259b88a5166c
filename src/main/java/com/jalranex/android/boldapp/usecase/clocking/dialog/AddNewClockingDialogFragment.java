package com.jalranex.android.boldapp.usecase.clocking.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.clocking.event.LoadClockTimeEvent;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadClockTimeIntentService;
import com.jalranex.boldapp.api.bean.clockings.ClockingOption;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

/**
 * Shows the clocking time and the available clocking options, and hands the chosen option to the
 * host activity. The time shown is the device's until the server's clock time arrives.
 */
public class AddNewClockingDialogFragment extends DialogFragment {

    public interface AddNewClockingDialogListener {
        /**
         * The option is null when there was none to choose.
         */
        void onClockingAdded(ClockingOption clockingOption);

        /**
         * Called whenever the dialog goes away, after onClockingAdded too.
         */
        void onClockingDialogDismissed();
    }

    private static final String CLOCKING_OPTIONS = "clockingOptions";

    private AddNewClockingDialogListener listener;
    private TextView tvClockTime;


    /**
     * The options travel as JSON in the arguments, so they survive the dialog being recreated.
     */
    public static void launch(FragmentManager fragmentManager, ClockingOptionList clockingOptionList) {
        AddNewClockingDialogFragment dialogFragment = new AddNewClockingDialogFragment();
        Bundle args = new Bundle();
        args.putString(CLOCKING_OPTIONS, new Gson().toJson(clockingOptionList));
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "addnewclockingdialogfragment");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity receives the chosen option.
        try {
            listener = (AddNewClockingDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddNewClockingDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_new_clocking, null);
        tvClockTime = view.findViewById(R.id.tv_clock_time);
        final RadioGroup rgOptions = view.findViewById(R.id.rg_clocking_options);

        tvClockTime.setText(new DateTime().toString("HH:mm"));

        ClockingOptionList clockingOptionList = new Gson().fromJson(
                getArguments().getString(CLOCKING_OPTIONS), ClockingOptionList.class);
        for (ClockingOption option : clockingOptionList) {
            RadioButton rbOption = (RadioButton) inflater.inflate(R.layout.item_clocking_option, rgOptions, false);
            rbOption.setId(View.generateViewId());
            rbOption.setText(option.getName());
            rbOption.setTag(option);
            rgOptions.addView(rbOption);
        }
        // The first option is chosen unless the user picks another. With no options, none is
        // handed on.
        if (rgOptions.getChildCount() > 0) {
            rgOptions.check(rgOptions.getChildAt(0).getId());
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.label_new_clocking)
                .setView(view)
                .setPositiveButton(R.string.clocking_dialog_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        View checked = rgOptions.findViewById(rgOptions.getCheckedRadioButtonId());
                        listener.onClockingAdded(checked != null ? (ClockingOption) checked.getTag() : null);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // Asked after registering, so the reply can't be missed. The server's clock time
        // replaces the device time when LoadClockTimeEvent arrives.
        LoadClockTimeIntentService.launchService(requireActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        listener.onClockingDialogDismissed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadClockTimeEvent event) {
        // On an error the device time stays shown.
        if (event.code == 0) {
            tvClockTime.setText(event.clockTime);
        }
    }
}
