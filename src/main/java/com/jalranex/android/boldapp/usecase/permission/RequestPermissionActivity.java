/*
 * Collects a permission type, a day range and either an hour range or the full-day choice, and
 * turns them into extras for PreviewPermissionRequestActivity. onCreate fixes both days from the
 * calendar extra or today and starts LoadAvailablePermissionsIntentService. Next stays disabled
 * until a LoadAvailablePermissionsEvent arrives through EventBus, and the activity is subscribed
 * only between onResume and onPause. That event fills availablePermissions and the spinner with
 * the same order of entries. The pickers update separate day and hour fields that paintDates and
 * paintHours redraw, and openPreview joins them into two full DateTimes.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;

import com.fewlaps.prettystrings.PrettyString;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.permission.event.LoadAvailablePermissionsEvent;
import com.jalranex.android.boldapp.usecase.permission.task.LoadAvailablePermissionsIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.bean.permission.AvailablePermission;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * First step of a new permission request: the type, the dates and either the hours or the full
 * day. Next opens PreviewPermissionRequestActivity, which shows the request and sends it.
 */
public class RequestPermissionActivity extends BaseActivity {

    /**
     * Set by the calendar's long click: the pressed day as DateTime's ISO-8601 string.
     */
    public static final String INTENT_EXTRA_START_DATE = "intent_extra_start_date";

    // Extra keys read by PreviewPermissionRequestActivity.
    static final String EXTRA_SELECTED_PERMISSION = "selectedPermission";
    /**
     * Both dates go as DateTime.toString() strings with the time already applied, and
     * EXTRA_FULL_DAY goes as a boolean.
     */
    static final String EXTRA_START_DATE = "startDate";
    static final String EXTRA_END_DATE = "endDate";
    static final String EXTRA_FULL_DAY = "key full day switch";

    private View rootView;
    private Spinner spPermissionType;
    private TextView tvStartDate;
    private TextView tvEndDate;
    private TextView tvStartHour;
    private TextView tvEndHour;
    private SwitchCompat swFullDay;
    private View llHours;
    private Button butNext;

    /**
     * Kept in the same order as the spinner's names, so a spinner position indexes this list
     * directly.
     */
    private List<AvailablePermission> availablePermissions = new ArrayList<>();
    // Position of the chosen type; -1 before the types are loaded.
    private int selectedTypePosition = -1;
    /**
     * Capitalizes the type names shown in the spinner.
     */
    private PrettyString prettyString = new PrettyString();

    // Days of the request (start of day); the hours are kept apart.
    private DateTime startDate;
    private DateTime endDate;
    /**
     * 24-hour values from the TimePickerDialogs, 09:00 to 10:00 by default. They are joined to the
     * days only in openPreview, so changing a day never touches them.
     */
    private int startHour = 9;
    private int startMinute = 0;
    private int endHour = 10;
    private int endMinute = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_request_permission);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "New permission request");

        rootView = findViewById(R.id.rootView);
        spPermissionType = findViewById(R.id.sp_permission_type);
        tvStartDate = findViewById(R.id.tv_start_date);
        tvEndDate = findViewById(R.id.tv_end_date);
        tvStartHour = findViewById(R.id.tv_start_hour);
        tvEndHour = findViewById(R.id.tv_end_hour);
        swFullDay = findViewById(R.id.sw_full_day);
        llHours = findViewById(R.id.ll_hours);
        butNext = findViewById(R.id.but_next);

        // From the calendar the request starts on the pressed day; otherwise on today.
        String extraStartDate = getIntent().getStringExtra(INTENT_EXTRA_START_DATE);
        // withTimeAtStartOfDay drops any time in the extra, so both days always sit at midnight. A
        // string that DateTime cannot parse makes the constructor throw.
        startDate = (extraStartDate != null ? new DateTime(extraStartDate) : new DateTime()).withTimeAtStartOfDay();
        // Joda DateTime is immutable, so sharing the instance is harmless; the request starts as a
        // single day.
        endDate = startDate;
        paintDates();
        paintHours();

        setListeners();

        // Enabled once the permission types have been loaded.
        butNext.setEnabled(false);
        if (Flavors.isMultiURLEnabled()) {
            butNext.setBackgroundColor(ConfigurationProvider.getSecondaryColor(this));
        }

        // The event handler stops the loading icon for every result code.
        LoadingIconUtil.startLoading(this);
        LoadAvailablePermissionsIntentService.launchService(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void setListeners() {
        tvStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(RequestPermissionActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // DatePicker months run 0 to 11 and Joda months run 1 to 12, hence month +
                        // 1 here and the - 1 when the dialog is opened. For example, picker month
                        // 0 becomes January.
                        startDate = new DateTime(year, month + 1, day, 0, 0);
                        // The end follows a start moved past it.
                        if (endDate.isBefore(startDate)) {
                            endDate = startDate;
                        }
                        paintDates();
                    }
                }, startDate.getYear(), startDate.getMonthOfYear() - 1, startDate.getDayOfMonth()).show();
            }
        });

        tvEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(RequestPermissionActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // This may leave the end before the start, and openPreview catches that
                        // case.
                        endDate = new DateTime(year, month + 1, day, 0, 0);
                        paintDates();
                    }
                }, endDate.getYear(), endDate.getMonthOfYear() - 1, endDate.getDayOfMonth()).show();
            }
        });

        tvStartHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(RequestPermissionActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // The hours are not checked against each other here, and openPreview's
                        // check compares only the days.
                        startHour = hour;
                        startMinute = minute;
                        paintHours();
                    }
                }, startHour, startMinute, true).show();
            }
        });

        tvEndHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(RequestPermissionActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        endHour = hour;
                        endMinute = minute;
                        paintHours();
                    }
                }, endHour, endMinute, true).show();
            }
        });

        swFullDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the row is hidden, and the hour fields keep their values for when the
                // switch is turned off again.
                llHours.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        spPermissionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner also reports its initial selection after setAdapter. The event
                // handler has already set position 0 and updated the switch, so the guard stops
                // that callback from resetting the switch a second time.
                if (position != selectedTypePosition) {
                    selectedTypePosition = position;
                    // The position is valid because the adapter was built from this same list.
                    updateFullDaySwitch(availablePermissions.get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        butNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPreview();
            }
        });
    }

    /**
     * Types assigned by full days are always requested as full days; types assigned by hours may
     * be requested by hours (the default) or as full days.
     */
    private void updateFullDaySwitch(AvailablePermission permission) {
        // An assign type equal to PERMISSION_TYPE_FULL_DAYS gives a checked, disabled switch with
        // the hours hidden. Any other value gives an unchecked, enabled switch with the hours
        // shown. Each change of type therefore drops the user's earlier choice on the switch.
        boolean onlyFullDays = permission.getAssignType() == ServerConstants.PERMISSION_TYPE_FULL_DAYS;
        swFullDay.setChecked(onlyFullDays);
        swFullDay.setEnabled(!onlyFullDays);
        llHours.setVisibility(onlyFullDays ? View.GONE : View.VISIBLE);
    }

    private void paintDates() {
        // MMMM prints the month name in the default locale.
        tvStartDate.setText(startDate.toString("d MMMM yyyy"));
        tvEndDate.setText(endDate.toString("d MMMM yyyy"));
    }

    private void paintHours() {
        // For example, 9 and 5 become "09:05".
        tvStartHour.setText(String.format("%02d:%02d", startHour, startMinute));
        tvEndHour.setText(String.format("%02d:%02d", endHour, endMinute));
    }

    /**
     * A full-day request covers its days from 00:00 to 23:59; a request by hours runs from the
     * start hour of the first day to the end hour of the last one.
     */
    private void openPreview() {
        // Both days are at midnight, so equal days pass, and only an end day strictly earlier than
        // the start is rejected.
        if (endDate.isBefore(startDate)) {
            Snackbar.make(rootView, R.string.screens_error_end_before_start, Snackbar.LENGTH_LONG).show();
            return;
        }

        // selectedTypePosition is at least 0 here, because Next is enabled only after a non-empty
        // load has set it.
        AvailablePermission selectedPermission = availablePermissions.get(selectedTypePosition);
        boolean isFullDay = swFullDay.isChecked();
        DateTime start;
        DateTime end;
        // For a full day from day A to day C the range is A 00:00 to C 23:59. By hours at 09:00 to
        // 10:00 it is A 09:00 to C 10:00, one span and not a slot on each day.
        if (isFullDay) {
            start = startDate.withTime(0, 0, 0, 0);
            end = endDate.withTime(23, 59, 0, 0);
        } else {
            start = startDate.withTime(startHour, startMinute, 0, 0);
            end = endDate.withTime(endHour, endMinute, 0, 0);
        }

        Intent intent = new Intent(this, PreviewPermissionRequestActivity.class);
        // The whole type goes as a Gson JSON string, so the preview screen must read it back from
        // JSON.
        intent.putExtra(EXTRA_SELECTED_PERMISSION, new Gson().toJson(selectedPermission));
        // DateTime.toString() gives ISO-8601 with the zone offset.
        intent.putExtra(EXTRA_START_DATE, start.toString());
        intent.putExtra(EXTRA_END_DATE, end.toString());
        intent.putExtra(EXTRA_FULL_DAY, isFullDay);
        startActivity(intent);
    }

    // EVENTBUS
    // -----------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadAvailablePermissionsEvent event) {
        // Stopped before the branches, so success and every error alike end the loading state.
        LoadingIconUtil.stopLoading(this);

        // Code 0 replaces the types and rebuilds the spinner. Code 3 shows NO_INTERNET, 1 shows
        // WRONG_CREDENTIALS, 7 shows DISABLED_USER, and any other code shows the generic ERROR.
        if (event.code == 0) {
            availablePermissions.clear();
            availablePermissions.addAll(event.availablePermissions);
            List<String> names = new ArrayList<>();
            for (AvailablePermission permission : availablePermissions) {
                names.add(prettyString.capitalizeFirstCharIgnoringRomanNumerals(permission.getDescr()));
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPermissionType.setAdapter(adapter);
            // With an empty list the spinner is empty, Next stays disabled and
            // selectedTypePosition keeps its earlier value.
            if (!availablePermissions.isEmpty()) {
                selectedTypePosition = 0;
                updateFullDaySwitch(availablePermissions.get(0));
                butNext.setEnabled(true);
            }

        } else if (event.code == 3) {
            ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);
        } else if (event.code == 1) {
            ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);
        } else if (event.code == 7) {
            ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }
    }
}
