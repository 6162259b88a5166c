/*
 * Lets the user pick a plan area and browse its team calendar one month at a time. onCreate sets
 * the month to the first day of the current month and asks for the allowed plan areas. When those
 * areas arrive, they fill the spinner and planAreaIds in the same order, select position 0 and
 * request that area's calendar. The calendar event then refills the entries list behind the
 * ListView. The month arrows and spinner changes request the calendar again. All of these steps
 * share month, selectedPlanAreaPosition and planAreaIds.
 */
package com.jalranex.android.boldapp.usecase.plancalendar;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.BaseActivity;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.usecase.plancalendar.event.LoadAllowedPlanAreasEvent;
import com.jalranex.android.boldapp.usecase.plancalendar.event.LoadPlanAreaCalendarEvent;
import com.jalranex.android.boldapp.usecase.plancalendar.task.LoadAllowedPlanAreasIntentService;
import com.jalranex.android.boldapp.usecase.plancalendar.task.LoadPlanAreaCalendarIntentService;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.boldapp.api.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Team calendar (guards): the plan areas the user may see, and the calendar entries of the chosen
 * area for a month. The arrows move to the previous or next month.
 */
public class PlanCalendarActivity extends BaseActivity {

    private View rootView;
    private Spinner spPlanArea;
    private TextView tvMonth;
    private TextView tvEmpty;
    private ArrayAdapter<String> entriesAdapter;

    // IDs of the plan areas, in the spinner's order.
    private List<Integer> planAreaIds = new ArrayList<>();
    private List<String> entries = new ArrayList<>();
    // First day of the month shown.
    private DateTime month;
    // Position of the plan area shown; -1 before the areas are loaded.
    private int selectedPlanAreaPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_plan_calendar);
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(this, "Team calendar");

        rootView = findViewById(R.id.rootView);
        spPlanArea = findViewById(R.id.sp_plan_area);
        tvMonth = findViewById(R.id.tv_month);
        tvEmpty = findViewById(R.id.tv_empty_calendar);
        ListView lvEntries = findViewById(R.id.lv_calendar_entries);
        entriesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        lvEntries.setAdapter(entriesAdapter);

        // Normalises to the first day at midnight, so a mid-month afternoon becomes day 1 at
        // 00:00. The month arrows then move cleanly from day 1 to day 1, and every calendar
        // request starts at the month's first day.
        month = new DateTime().withDayOfMonth(1).withTimeAtStartOfDay();
        paintMonth();

        findViewById(R.id.but_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                month = month.minusMonths(1);
                paintMonth();
                // Before any area is selected, loadCalendar returns at once, so the arrows only
                // change the label.
                loadCalendar();
            }
        });
        findViewById(R.id.but_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                month = month.plusMonths(1);
                paintMonth();
                loadCalendar();
            }
        });

        spPlanArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner reports position 0 once its adapter is set. The areas handler has
                // already stored 0 and started a load, so this check stops a second identical
                // request.
                if (position != selectedPlanAreaPosition) {
                    selectedPlanAreaPosition = position;
                    loadCalendar();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        LoadingIconUtil.startLoading(this);
        // The areas are requested once, for the month shown at start; moving between months does
        // not reload them.
        LoadAllowedPlanAreasIntentService.launchService(this, DateUtils.getISOFormattedDate(month));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only from onResume to onPause. A service result posted while the
        // screen is paused is not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void paintMonth() {
        tvMonth.setText(month.toString("MMMM yyyy"));
    }

    /**
     * Loads the chosen area's calendar from the first day of the month shown. Nothing is loaded
     * until an area is chosen.
     */
    private void loadCalendar() {
        // -1 means no area has been selected, either before the areas load or when the list came
        // back empty.
        if (selectedPlanAreaPosition < 0) {
            return;
        }
        LoadingIconUtil.startLoading(this);
        // planAreaIds was filled in the same loop as the spinner names, so the spinner position
        // indexes the right ID.
        LoadPlanAreaCalendarIntentService.launchService(this, DateUtils.getISOFormattedDate(month),
                planAreaIds.get(selectedPlanAreaPosition));
    }

    /**
     * One line per entry: its day, the worker and the worker's shift or absence that day.
     */
    private String getEntryText(JsonObject entry) {
        // Joda parses the "date" string, and "EEE d MMMM" formats it as short weekday, day and
        // month name.
        StringBuilder text = new StringBuilder(new DateTime(entry.get("date").getAsString()).toString("EEE d MMMM"));
        for (String field : new String[]{"workerName", "text"}) {
            JsonElement value = entry.get(field);
            // Only present, non-empty primitive fields are added, each after " · ". For example,
            // with workerName missing and text "Night", the line reads "<weekday> <day> <month> ·
            // Night".
            if (value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty()) {
                text.append(" · ").append(value.getAsString());
            }
        }
        return text.toString();
    }

    private void showError(int code) {
        // The codes match the services' results: 3 means no connection, 1 wrong credentials, 7 a
        // disabled user. Anything else, such as 4, shows the generic error.
        if (code == 3) {
            ErrorMessage.show(this, rootView, ErrorMessage.NO_INTERNET);
        } else if (code == 1) {
            ErrorMessage.show(this, rootView, ErrorMessage.WRONG_CREDENTIALS);
        } else if (code == 7) {
            ErrorMessage.show(this, rootView, ErrorMessage.DISABLED_USER);
        } else {
            ErrorMessage.show(this, rootView, ErrorMessage.ERROR);
        }
    }

    // EVENTBUS
    // -----------------------------------------

    /**
     * Each plan area is an object with "ID" and "name". The first area is shown first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadAllowedPlanAreasEvent event) {
        LoadingIconUtil.stopLoading(this);
        // On an error, the spinner and the ID list keep whatever they held before.
        if (event.code != 0) {
            showError(event.code);
            return;
        }

        // The IDs are cleared and rebuilt in step with the names, so index i in both lists is the
        // same area.
        planAreaIds.clear();
        List<String> names = new ArrayList<>();
        for (JsonElement element : event.planAreas) {
            JsonObject planArea = element.getAsJsonObject();
            planAreaIds.add(planArea.get("ID").getAsInt());
            names.add(planArea.get("name").getAsString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPlanArea.setAdapter(adapter);
        if (planAreaIds.isEmpty()) {
            // With no areas, -1 keeps the arrows and loadCalendar from sending any request.
            selectedPlanAreaPosition = -1;
            tvEmpty.setText(R.string.screens_no_plan_areas);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            // The first area is selected and loaded here directly, without waiting for the
            // spinner's own callback.
            selectedPlanAreaPosition = 0;
            loadCalendar();
        }
    }

    /**
     * The calendar is a list of entries, each an object with "date", "workerName" and "text".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoadPlanAreaCalendarEvent event) {
        LoadingIconUtil.stopLoading(this);
        if (event.code != 0) {
            showError(event.code);
            return;
        }

        entries.clear();
        // A null or non-array calendar leaves the list empty, so the empty message is shown.
        if (event.calendar != null && event.calendar.isJsonArray()) {
            for (JsonElement entry : event.calendar.getAsJsonArray()) {
                entries.add(getEntryText(entry.getAsJsonObject()));
            }
        }
        entriesAdapter.notifyDataSetChanged();
        // The text is set again because tvEmpty also shows the no-plan-areas message.
        tvEmpty.setText(R.string.screens_no_calendar_entries);
        tvEmpty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
