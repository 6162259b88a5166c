/*
 * Shows the monthly calendar as the home screen behind the navigation drawer, and sends anyone
 * without a saved user to the login screen. onCreate starts background work for the menu options
 * and the current year's events, then adds the calendar fragment once the frame has been measured.
 * onResume registers with the event bus, checks the app version and refills the event cache from
 * preferences, and onPause unregisters. Service results come back as bus events on the main
 * thread: menu-option flags are saved and shown in the drawer, and PDF download results stop the
 * loading indicator. Report downloads keep their date range in fields, so a download retried after
 * the storage permission prompt uses the same range.
 */
package com.jalranex.android.boldapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.jalranex.android.boldapp.base.BaseDrawerActivity;
import com.jalranex.android.boldapp.base.util.Tracker;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.calendar.fragment.CalendarMonthViewFragment;
import com.jalranex.android.boldapp.usecase.calendar.task.GetCalendarEventsIntentService;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.usecase.clocking.ClockingActivity;
import com.jalranex.android.boldapp.usecase.clocking.event.IsMenuOptionsEvent;
import com.jalranex.android.boldapp.usecase.clocking.task.IsMenuOptionsEnabledIntentService;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.usecase.plancalendar.PlanCalendarActivity;
import com.jalranex.android.boldapp.usecase.reports.event.DownloadPdfEvent;
import com.jalranex.android.boldapp.usecase.reports.task.DownloadPdfReportIntentService;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.LoadingIconUtil;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PermissionUtils;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.VersionChecker;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.util.DateUtils;
import com.jalranex.boldapp.api.util.ServerConstants;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;

public class MainActivity extends BaseDrawerActivity {
    /**
     * These report types double as permission request codes, so onRequestPermissionsResult can
     * hand the request code straight back to downloadReport; they must stay distinct from each
     * other.
     */
    private static final int MONTHLY_REGISTER = 1;
    private static final int YEAR_CALENDAR = 2;
    /**
     * Set only in addCalendarMonthViewFragment, after the frame's first layout pass; going to
     * today, the report downloads and moveToDate all read it.
     */
    private CalendarMonthViewFragment calendarMonthViewFragment;
    private int availableHeightForCalendar = 0;
    private View frame;
    /**
     * ISO-formatted bounds of the pending report, together with reportDateToString; they stay in
     * fields so that a download retried after the permission prompt reuses them.
     */
    private String reportDateFromString;
    private String reportDateToString;
    private Toolbar toolbar;
    private User user;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        // With no saved user, the login screen is started and finish() is called, but onCreate
        // still runs on to the view lookups; isFinishing() below then skips the rest of the setup.
        this.user = PrefsManager.loadUser(this);
        if (this.user == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (ConfigurationProvider.isValidConfigurationAvailable(this) || !Flavors.isMultiURLEnabled()) {
            IsMenuOptionsEnabledIntentService.launchService(this);
        }
        this.toolbar = findViewById(R.id.toolbar);
        this.frame = findViewById(R.id.frame);
        if (!isFinishing()) {
            setSupportActionBar(this.toolbar);
            setToolbarTitle();
            if (isMainScreen()) {
                // isMainScreen comes from the base drawer activity; the drawer toggle is set up
                // only when it returns true.
                setupDrawer(this.toolbar, this.navigationView);
            }
            // The calendar fragment is sized to the frame, so it is added once the frame has been measured
            this.frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // The listener is removed on its first call, so later layout passes never add
                    // a second calendar fragment.
                    MainActivity.this.frame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Measured height in pixels, handed to the fragment through its arguments.
                    MainActivity.this.availableHeightForCalendar = MainActivity.this.frame.getMeasuredHeight();
                    MainActivity.this.addCalendarMonthViewFragment(MainActivity.this.availableHeightForCalendar);
                }
            });
            if (ConfigurationProvider.isValidConfigurationAvailable(this) || !Flavors.isMultiURLEnabled()) {
                loadCurrentYear();
            }
            // Configurable logos are used only in the multi-URL flavor; otherwise the layout's own
            // images stay.
            if (Flavors.isMultiURLEnabled()) {
                loadMenuDownImage();
                loadMenuImage();
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so bus events reach this activity only
        // while it is resumed.
        EventBus.getDefault().register(this);
        // Marks the calendar entry in the drawer each time this screen comes back to the front.
        this.navigationView.getMenu().findItem(R.id.nav_calendar).setChecked(true);
        // The user is read again on every resume; if none is saved, login starts without CLEAR_TOP
        // and this activity finishes.
        this.user = PrefsManager.loadUser(this);
        if (this.user == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // May start ClockingActivity and finish, but the version check and cache loading below
            // still run.
            checkAndLaunchAlternativeMainScreen();
            // Compares this build's version name with the version carried by the saved user.
            VersionChecker versionChecker = new VersionChecker(BuildConfig.VERSION_NAME, this.user.getVersionNumber());
            if (versionChecker.isUpdateAvailable()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_update_title);
                builder.setMessage(R.string.update_the_app);
                builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.jalranex.android.demoBOLDApp")));
                    }
                });
                // The dialog cannot be cancelled and its only button opens the store page, and
                // because it is built in onResume it shows again on every return while an update
                // is available.
                builder.setCancelable(false);
                builder.show();
            }
            loadSavedEventsToTheCache();
        }
        // Runs whether or not a user was found, even while the activity is finishing.
        launchScreenIfComingFromNotification();
    }

    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_month_view_menu, menu);
        User savedUser = PrefsManager.loadUser(this);
        // The team-calendar item is dropped when there is no saved user, no nested user, or the
        // team calendar is disabled in the configuration.
        if (savedUser == null || savedUser.getUser() == null) {
            menu.removeItem(R.id.but_guards);
        } else if (!ConfigurationProvider.isTeamCalendarEnabled(this)) {
            menu.removeItem(R.id.but_guards);
        }
        // Compared part by part as numbers. "1.8.2", "1.9" and "1.10" pass, "1.8.1" does not.
        if (savedUser != null && savedUser.getShowVersion() != null && VersionChecker.compare(savedUser.getShowVersion(), ServerConstants.MIN_VERSION_FOR_OFFLINECLOCKING_AND_PDFREPORT) >= 0) {
            if (ConfigurationProvider.isMonthlyReportEnabled(this)) {
                // SHOW_AS_ACTION_NEVER places the report entries in the overflow menu rather than
                // on the toolbar.
                menu.add(0, R.id.but_download_monthly_report, 0, R.string.download_monthly_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            if (ConfigurationProvider.isYearCalendarReportEnabled(this)) {
                menu.add(0, R.id.but_download_year_calendar, 0, R.string.download_year_calendar).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // Starts the loading animation on the refresh button as soon as the menu exists.
        LoadingIconUtil.startLoading(this, findViewById(R.id.but_refresh));
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.but_go_to_today) {
            this.calendarMonthViewFragment.moveToDate(new Date());
            new Tracker().trackCalendarGoToToday(this);
        } else if (id == R.id.but_refresh) {
            // Refresh reloads the month held in the fragment's static currentYear and
            // currentMonth.
            CalendarMonthViewFragment.getEvents(this, CalendarMonthViewFragment.currentYear, CalendarMonthViewFragment.currentMonth);
        } else if (id == R.id.but_guards) {
            startActivity(new Intent(this, PlanCalendarActivity.class));
        } else if (id == R.id.but_download_monthly_report) {
            downloadMonthlyRegister();
        } else if (id == R.id.but_download_year_calendar) {
            downloadYearCalendar();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a whole-year range from the year the calendar is showing: for year Y, the range runs
     * from January 1 to December 31 of Y.
     */
    private void downloadYearCalendar() {
        this.reportDateFromString = DateUtils.getISOFormattedDate(new DateTime().withDate(this.calendarMonthViewFragment.getCurrentYear(), 1, 1));
        this.reportDateToString = DateUtils.getISOFormattedDate(new DateTime().withDate(this.calendarMonthViewFragment.getCurrentYear(), 12, 31));
        downloadReport(YEAR_CALENDAR);
    }

    private void downloadMonthlyRegister() {
        // getCurrentMonth is used as a 1-based Joda month, as the fragment was given
        // Calendar.MONTH + 1; withMaximumValue gives the month's last day, so February in a leap
        // year ends on day 29 and April on day 30.
        this.reportDateFromString = DateUtils.getISOFormattedDate(new DateTime().withDate(this.calendarMonthViewFragment.getCurrentYear(), this.calendarMonthViewFragment.getCurrentMonth(), 1));
        this.reportDateToString = DateUtils.getISOFormattedDate(new DateTime().withDate(this.calendarMonthViewFragment.getCurrentYear(), this.calendarMonthViewFragment.getCurrentMonth(), 1).dayOfMonth().withMaximumValue());
        downloadReport(MONTHLY_REGISTER);
    }

    private void downloadReport(int reportType) {
        // Without storage permission, the report type goes out as the request code, and
        // onRequestPermissionsResult calls this method again with it. A type other than the two
        // constants does nothing.
        if (PermissionUtils.isWriteExternalStoragePermissionGranted(this)) {
            if (reportType == MONTHLY_REGISTER) {
                Toast.makeText(this, R.string.downloading_monthly_report, Toast.LENGTH_SHORT).show();
                LoadingIconUtil.startLoading(this);
                DownloadPdfReportIntentService.downloadClockingsReport(this, this.reportDateFromString, this.reportDateToString);
            } else if (reportType == YEAR_CALENDAR) {
                Toast.makeText(this, R.string.downloading_year_calendar, Toast.LENGTH_SHORT).show();
                LoadingIconUtil.startLoading(this);
                DownloadPdfReportIntentService.downloadCalendarReport(this, this.reportDateFromString, this.reportDateToString);
            }
        } else {
            PermissionUtils.requestWriteExternalStoragePermission(this, reportType);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the permission request was interrupted; only the first
        // result is read, as a single permission is asked for.
        if (grantResults.length <= 0) {
            Logger.log("Permission", "User cancelled");
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Logger.log("Permission", "Granted");
            // Retries the download with the stored date range, as the request code is the report
            // type.
            downloadReport(requestCode);
        } else {
            Logger.log("Permission", "Denied");
        }
    }

    private void checkAndLaunchAlternativeMainScreen() {
        // Applies only in the multi-URL flavor when the configuration names clockings as the main
        // screen; a KEY_COMING_FROM_MENU extra set to true skips the redirect, so choosing the
        // calendar from the drawer does not bounce straight back to clockings.
        if (Flavors.isMultiURLEnabled() && ConfigurationProvider.getMainScreenID(this) == ServerConstants.SCREEN_CLOCKINGS) {
            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.getBoolean(ClockingActivity.KEY_COMING_FROM_MENU, false)) {
                Intent intent = new Intent(this, ClockingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    private void launchScreenIfComingFromNotification() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString(MyFirebaseMessagingService.KEY_TYPE) != null) {
            new Tracker().trackAppOpenedFromPush(this);
            Intent intent = MyFirebaseMessagingService.getIntentByNotificationType(this, extras.getString(MyFirebaseMessagingService.KEY_TYPE));
            // The type extra is removed after use, so a later onResume with the same intent does
            // not open the target screen again.
            getIntent().removeExtra(MyFirebaseMessagingService.KEY_TYPE);
            startActivity(intent);
        }
    }

    private void addCalendarMonthViewFragment(int availableHeight) {
        this.calendarMonthViewFragment = new CalendarMonthViewFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is 0-based and the fragment takes a 1-based month, so March (2) is passed
        // as 3; weeks start on Monday.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.MONDAY);
        args.putInt(CalendarMonthViewFragment.AVAILABLE_HEIGHT_FOR_CALENDARFRAGMENT, availableHeight);
        this.calendarMonthViewFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, this.calendarMonthViewFragment);
        // commitAllowingStateLoss lets the commit go through from the layout callback even if the
        // activity state has already been saved, at the cost of that transaction not being
        // restored.
        transaction.commitAllowingStateLoss();
    }

    private void loadSavedEventsToTheCache() {
        // A null map means nothing has been saved, and the cache is left as it is; otherwise each
        // saved key's list is added to the cache.
        HashMap<String, List<CalendarEvent>> savedEvents = PrefsManager.loadSavedEvents(this);
        if (savedEvents != null) {
            for (Map.Entry<String, List<CalendarEvent>> savedEvent : savedEvents.entrySet()) {
                CalendarEventCache.addEventsList(savedEvent.getKey(), savedEvent.getValue());
            }
        }
    }

    private void loadCurrentYear() {
        // Requests the events for January 1 to December 31 of the current year; unlike the report
        // ranges, the bounds are sent as Joda's ISO 8601 toString form.
        DateTime now = new DateTime(System.currentTimeMillis());
        int currentYear = now.getYear();
        DateTime firstDateOfTheYear = new DateTime().withDate(currentYear, 1, 1);
        DateTime lastDateOfTheYear = new DateTime().withDate(currentYear, 12, 31);
        GetCalendarEventsIntentService.launchService(this, firstDateOfTheYear.toString(), lastDateOfTheYear.toString(), true);
    }

    private void loadMenuImage() {
        // The first drawer header view holds the logo; an empty configured image uses the bundled
        // logo, and a failed Glide load falls back to that same logo.
        View headerLayout = this.navigationView.getHeaderView(0);
        ImageView logo = headerLayout.findViewById(R.id.logoMenu);
        if (ConfigurationProvider.getMenuImage(this).isEmpty()) {
            logo.setImageResource(R.drawable.bold_workplanner_logo_white);
        } else {
            Glide.with(this).load(ConfigurationProvider.getMenuImage(this)).error(R.drawable.bold_workplanner_logo_white).into(logo);
        }
    }

    private void loadMenuDownImage() {
        ImageView logo = findViewById(R.id.menuDownLogo);
        // An empty configured image keeps the bundled logo, which is also shown when the Glide
        // load fails.
        if (ConfigurationProvider.getMenuDownImage(this).isEmpty()) {
            logo.setImageResource(R.drawable.logo_gps);
        } else {
            Glide.with(this).load(ConfigurationProvider.getMenuDownImage(this)).error(R.drawable.logo_gps).into(logo);
        }
    }

    public void moveToDate(Date date) {
        // Needs the calendar fragment, which exists only after the frame's first layout.
        this.calendarMonthViewFragment.moveToDate(date);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IsMenuOptionsEvent event) {
        // Code 0 marks success; the flags are saved first, so the clockings item's visibility is
        // read back from preferences and the exchanges item is set by the base class from the
        // saved state.
        if (event.code == 0) {
            PrefsManager.setMobileClockingEnabled(this, event.isEnabledClockings);
            PrefsManager.setExchangesEnabled(this, event.isEnabledExchanges);
            PrefsManager.setMenuOptionsEnabledUpdated(this);
            this.navigationView.getMenu().findItem(R.id.nav_clockings).setVisible(PrefsManager.isMobileClockingEnabled(MainActivity.this));
            setExchangesItemMenuVisibility(this.navigationView);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadPdfEvent event) {
        // The loading indicator stops for every result; an error toast, using the application
        // context, appears only for a nonzero code.
        LoadingIconUtil.stopLoading(this);
        if (event.code != 0) {
            Toast.makeText(getApplicationContext(), R.string.error_downloading_document, Toast.LENGTH_SHORT).show();
        }
    }
}
