/*
 * Shows a Caldroid month grid of calendar events and loads each month's events on demand. When the
 * visible month changes, the fragment builds a year-month key, and if CalendarEventCache lacks it,
 * getEvents enqueues GetCalendarEventsIntentService for that month. The service's
 * GetCalendarEventsEvent comes back over EventBus only while the fragment is resumed; on success
 * the events go into the cache and every page adapter is redrawn. A server or unknown failure
 * triggers one silent relogin per resume, and a successful LoginEvent refetches the month held in
 * the static currentMonth and currentYear. Tapping a day opens a day detail dialog, a long press
 * starts a permission request, and tapping the title opens a date picker that moves this grid.
 */
package com.jalranex.android.boldapp.usecase.calendar.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.customview.ErrorMessage;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.calendar.adapter.CalendarMonthViewAdapter;
import com.jalranex.android.boldapp.usecase.calendar.event.GetCalendarEventsEvent;
import com.jalranex.android.boldapp.usecase.calendar.fragment.dialog.DayDetailDialogFragment;
import com.jalranex.android.boldapp.usecase.calendar.task.GetCalendarEventsIntentService;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.usecase.login.event.LoginEvent;
import com.jalranex.android.boldapp.usecase.login.task.LoginIntentService;
import com.jalranex.android.boldapp.usecase.permission.RequestPermissionActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.util.DateUtils;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class CalendarMonthViewFragment extends CaldroidFragment {

    /**
     * Bundle key under which the creator passes the height the month grid may use; onCreateView
     * reads it.
     */
    public static final String AVAILABLE_HEIGHT_FOR_CALENDARFRAGMENT = "available_height_for_calendar";
    /**
     * Static, so the month and year last shown are shared by all instances; they are stored as
     * Caldroid reports them and later passed to Joda's withDate, which takes months 1 to 12.
     */
    public static int currentMonth;
    public static int currentYear;
    /**
     * Last instance whose view was created; DatePickerFragment moves this instance because it has
     * no other reference to the grid.
     */
    private static CalendarMonthViewFragment fragment;

    private int availableHeightForCalendar;
    private View rootView;
    /**
     * Number of silent relogins tried since the last onResume; onMessageEvent allows at most one.
     */
    private int retryConnection = 0;

    @Override
    public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
        // Caldroid asks for one adapter per month page; passing availableHeightForCalendar lets
        // the custom adapter size its cells, so the field must be set before the base class builds
        // pages.
        return new CalendarMonthViewAdapter(getActivity(), month, year, getCaldroidData(), extraData, availableHeightForCalendar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Height available for the month grid
        availableHeightForCalendar = getArguments().getInt(CalendarMonthViewFragment.AVAILABLE_HEIGHT_FOR_CALENDARFRAGMENT);

        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Tracker().trackContentView(getActivity().getBaseContext(), "Calendar");

        // React to date selection, month changes and long clicks
        setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {

                // The pattern uses the default locale, so day 5 of March renders as "5 March" in
                // English; this string is only the dialog title, while the day argument comes from
                // DateUtils.
                SimpleDateFormat dayOfMonthFormatter = new SimpleDateFormat("d MMMM");
                String dayTitle = dayOfMonthFormatter.format(date);
                DateTime dt = new DateTime(date);
                DayDetailDialogFragment.launch(getActivity().getSupportFragmentManager(), dayTitle, DateUtils.getYearMonthDay(dt));

            }

            @Override
            public void onChangeMonth(int month, int year) {
                new Tracker().trackCalendarChangedMonth(getContext());

                // Stored before any fetch so that a later LoginEvent refetches this same month.
                currentMonth = month;
                currentYear = year;

                // Builds a zero-padded key: month 3 gives a key ending in "-03" and month 11 one
                // ending in "-11". Only months whose key is not cached cause a network fetch.
                String monthKey = String.valueOf(year).concat("-");
                if (month < 10) {
                    monthKey = monthKey.concat("0").concat(String.valueOf(month));
                } else {
                    monthKey = monthKey.concat(String.valueOf(month));
                }
                if (!CalendarEventCache.isMonthCached(monthKey)) {
                    getEvents(getActivity(), year, month);
                }
            }

            @Override
            public void onLongClickDate(Date date, View view) {

                // Long presses do nothing unless the permissions preference is on.
                if (!PrefsManager.getShowPermissions(getContext())) {
                    return;
                }
                DateTime dt = new DateTime(date);
                Intent intent = new Intent(getActivity(), RequestPermissionActivity.class);
                // The pressed day travels as Joda's ISO string in the default time zone.
                intent.putExtra(RequestPermissionActivity.INTENT_EXTRA_START_DATE, dt.toString());
                startActivity(intent);

                new Tracker().trackNewPermissionRequest(getContext(), "Calendar");
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        Button leftArrow = this.getLeftArrowButton();
        Button rightArrow = this.getRightArrowButton();

        // Published statically for DatePickerFragment, which reaches the grid only through this
        // field.
        fragment = this;

        // Multi-URL builds take the title colour from the chosen configuration; other builds use
        // the primary colour resource.
        if (Flavors.isMultiURLEnabled()) {
            getMonthTitleTextView().setTextColor(ConfigurationProvider.getSecondaryColor(getContext()));
        } else {
            getMonthTitleTextView().setTextColor(getActivity().getResources().getColor(R.color.primary));
        }
        getMonthTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });

        setIconsToNextBackButtons(leftArrow, rightArrow);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume allows one new silent relogin.
        retryConnection = 0;
        // Being registered only while resumed means results arriving while paused are not handled
        // here, although the service has already put them in the cache.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void refreshView() {
        // Skips all work while month or year is still -1.
        if (this.month != -1 && this.year != -1) {
            // Refresh title
            updateMonthTitle();

            // Refresh view
            for (CaldroidGridAdapter adapter : datePagerAdapters) {
                // Every month page adapter gets the current Caldroid data and extra data, then
                // redraws.
                adapter.setCaldroidData(getCaldroidData());
                adapter.setExtraData(extraData);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public int getCurrentYear() {
        return currentYear;
    }

    public int getCurrentMonth() {
        return currentMonth;
    }

    private void setIconsToNextBackButtons(Button leftArrow, Button rightArrow) {
        Drawable rightDrawable = getActivity().getResources().getDrawable(R.drawable.arrow_right);
        // The primary tint is applied first and replaced below for multi-URL builds.
        rightDrawable.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
        Drawable leftDrawable = getActivity().getResources().getDrawable(R.drawable.arrow_left);
        leftDrawable.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);

        if (Flavors.isMultiURLEnabled()) {
            rightDrawable.setColorFilter(ConfigurationProvider.getSecondaryColor(getContext()), PorterDuff.Mode.SRC_IN);
            leftDrawable.setColorFilter(ConfigurationProvider.getSecondaryColor(getContext()), PorterDuff.Mode.SRC_IN);
        }

        rightArrow.setBackground(rightDrawable);
        leftArrow.setBackground(leftDrawable);
    }

    private void updateMonthTitle() {
        refreshMonthTitleTextView();

        // Spanish titles: drop " de " and show the heading in upper case
        if (Locale.getDefault().toString().contains("es")) {
            // Applies when the default locale string contains "es": a title such as "marzo de ..."
            // becomes "MARZO ...".
            String output = getMonthTitleTextView().getText().toString().toLowerCase();
            getMonthTitleTextView().setText(output.replace(" de ", " ").toUpperCase());
        }
    }

    private static void saveToCache(HashMap<String, List<CalendarEvent>> map) {
        // Merges each day key's list into the shared cache through addEventsList.
        for (Map.Entry<String, List<CalendarEvent>> e : map.entrySet()) {
            CalendarEventCache.addEventsList(e.getKey(), e.getValue());
        }
    }

    public static void getEvents(Activity activity, int year, int month) {
        // Configuration not chosen yet.
        if (!ConfigurationProvider.isValidConfigurationAvailable(activity) && Flavors.isMultiURLEnabled()) {
            return;
        }
        // Starts the spinner on the refresh button; onMessageEvent stops it when any result
        // arrives.
        LoadingIconUtil.startLoading(activity, activity.findViewById(R.id.but_refresh));

        // The range starts on day 1 at the current time of day and ends on the last day of the
        // same month, so month 2 of a non-leap year ends on day 28.
        DateTime dateFrom = new DateTime().withDate(year, month, 1);
        // Both bounds go to the service as ISO strings, and false asks it not to replace the
        // persisted events.
        DateTime dateTo = dateFrom.dayOfMonth().withMaximumValue();

        // Call the API
        GetCalendarEventsIntentService.launchService(activity, dateFrom.toString(), dateTo.toString(), false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GetCalendarEventsEvent event) {
        // Codes handled: 0 success, 3 no connection, 2, 4 and 5 server or unknown failures, 1 and
        // 7 credential messages; any other code only stops the spinner.
        if (event != null) {
            if (event.code == 0) {
                // Adding the returned days to the cache means onChangeMonth will not fetch those
                // months again.
                saveToCache(event.map);
                refreshView();
            } else if (event.code == 3) {
                ErrorMessage.show(getActivity(), rootView, ErrorMessage.NO_INTERNET);
            } else if (event.code == 2 ||
                    event.code == 4 ||
                    event.code == 5) {
                // The first server or unknown failure after resume triggers a silent relogin of the
                // saved user; the LoginEvent handler then refetches. Any further failure shows an
                // error instead.
                if (retryConnection < 1) {
                    retryConnection++;
                    /* Quick relogin */
                    User user = PrefsManager.loadUser(getActivity());
                    if (user != null) {
                        // The result comes back as a LoginEvent. With no saved user nothing is
                        // retried, but the counter has already been spent.
                        LoginIntentService.launchService(getActivity(), user.getUser(), user.getPassword());
                    }

                } else {
                    User user = PrefsManager.loadUser(getActivity());
                    if (user != null) {
                        user.getUser().equals("example_operator");
                    }
                    ErrorMessage.show(getActivity(), rootView, ErrorMessage.ERROR);
                }
            } else if (event.code == 1) {
                ErrorMessage.show(getActivity(), rootView, ErrorMessage.WRONG_CREDENTIALS);
            } else if (event.code == 7) {
                ErrorMessage.show(getActivity(), rootView, ErrorMessage.WRONG_CREDENTIALS);
            }
        }

        // Runs for every event, including null and unhandled codes, so the refresh spinner always
        // stops.
        LoadingIconUtil.stopLoading(getActivity().findViewById(R.id.but_refresh));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginEvent event) {
        // Only a successful relogin refetches, using the static month and year last shown.
        if (event.code == 0) {
            getEvents(getActivity(), currentYear, currentMonth);
        }
    }

    /**
     * Dialog opened from the month title; picking a date moves the grid held in the static
     * fragment field.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Calendar.getInstance keeps the current time of day, and set takes the same
            // zero-based month as DatePicker, so picking month 2 lands in March.
            Date dateSelected = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);
            dateSelected.setTime(calendar.getTimeInMillis());
            fragment.moveToDate(dateSelected);

            new Tracker().trackCalendarGoToDate(getContext());
        }
    }
}
