/*
 * Covers the calendar shown in MainActivity: month-view cells and paging, the day detail dialog,
 * PDF report downloads, the guards plan calendar, the refresh icon on error, and the month cache
 * check. Background services go into the job queue that HostJobScheduler keeps; tests call
 * Host.runWork to process it, and pending reads the queue by reflection to count what a click
 * enqueued. Each test starts from an emptied CalendarEventCache and a login. Activities are
 * tracked in open so tearDown can unregister them and their fragments from the shared EventBus.
 * Steps that finish on other threads are awaited by polling with short sleeps.
 */
package com.jalranex.android.boldapp.usecase.calendar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.calendar.fragment.CalendarMonthViewFragment;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.usecase.plancalendar.PlanCalendarActivity;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.roomorama.caldroid.CaldroidGridAdapter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import hirondelle.date4j.DateTime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> open = new ArrayList<>();
    /**
     * Read once per test instance; every expected cell, month and report date is derived from it.
     */
    private final LocalDate today = LocalDate.now();

    @Before
    public void setUp() {
        Host.startApp();
        // The cache is static, so months loaded in an earlier test would change the pending counts
        // checked below.
        CalendarEventCache.removeAll();
        Host.login("0001", "test", "test");
    }

    @After
    public void tearDown() {
        for (Activity a : open) {
            List<Object> subscribers = new ArrayList<>(((FragmentActivity) a).getSupportFragmentManager().getFragments());
            subscribers.add(a);
            for (Object s : subscribers) if (EventBus.getDefault().isRegistered(s)) EventBus.getDefault().unregister(s);
        }
        Host.stopBackend();
    }

    @Test
    public void monthViewShowsTheYearsEventsAndLoadsEachOtherMonthOnce() throws Exception {
        MainActivity a = main();
        CalendarMonthViewFragment f = calendar(a);
        // The first load must save the whole year, so Christmas of the current year is present
        // even while another month is shown.
        assertTrue(texts(PrefsManager.loadSavedEvents(app).get(today.getYear() + "-12-25")).contains("Navidad"));
        View cell = cell(f, today);
        assertEquals(0xFFBBDEFB, ((ColorDrawable) cell.getBackground()).getColor());

        // Moving two days ahead and running the work loads that day's events into the cache.
        a.moveToDate(date(today.plusDays(2)));
        Host.runWork();
        List<CalendarEvent> day = CalendarEventCache.getEventsToShowOnTheCalendarMonthView(d4j(today.plusDays(2)));
        assertTrue(texts(day).containsAll(List.of("Formación", "Reunión", "Inventario")));
        cell = cell(f, today.plusDays(2));
        // A cell shows its first two events as text and the rest as a counter: three events give a
        // counter of +1.
        assertEquals(day.get(0).getMonthText(), text(cell, R.id.tv_day_cell_event_1));
        assertEquals(day.get(1).getMonthText(), text(cell, R.id.tv_day_cell_event_2));
        assertEquals("+" + (day.size() - 2), text(cell, R.id.tv_day_cell_counter));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.tv_day_cell_counter).getVisibility());
        a.moveToDate(date(today.plusDays(5)));
        Host.runWork();
        // The date five days ahead is expected to be a holiday in the seeded data, so its day
        // number uses the holiday colour.
        assertEquals(app.getColor(R.color.holidays_day_number),
                ((TextView) cell(f, today.plusDays(5)).findViewById(R.id.tv_day_cell_day_number)).getCurrentTextColor());

        // title tap picks a date; paging then loads each month not loaded yet, once
        LocalDate later = today.plusYears(1);
        // Picking a date a year ahead moves the view to that month, and its events load through
        // the work run next.
        pickDate(a, f, later);
        Host.runWork();
        assertEquals(later.getMonthValue() + "/" + later.getYear(), f.getMonth() + "/" + f.getYear());
        f.getRightArrowButton().performClick();
        // Paging right once enqueues exactly one event load for the next month, which then runs
        // and caches it.
        assertEquals(1, pending("GetCalendarEventsIntentService"));
        Host.runWork();
        assertTrue(CalendarEventCache.isMonthCached(later.plusMonths(1).toString().substring(0, 7)));
        f.getLeftArrowButton().performClick();
        f.getRightArrowButton().performClick();
        // Going back and forward again reaches only months already cached, so nothing new is
        // enqueued.
        assertEquals(0, pending("GetCalendarEventsIntentService"));

        clickMenu(a, R.id.but_go_to_today);
        Host.runWork();
        assertEquals(today.getMonthValue() + "/" + today.getYear(), f.getMonth() + "/" + f.getYear());
        // With the cache emptied, refresh must enqueue one load, and running it caches the current
        // month again.
        CalendarEventCache.removeAll();
        clickMenu(a, R.id.but_refresh);
        assertEquals(1, pending("GetCalendarEventsIntentService"));
        Host.runWork();
        assertTrue(CalendarEventCache.isMonthCached(today.toString().substring(0, 7)));
    }

    @Test
    public void tappingADayListsItsDetailEvents() {
        MainActivity a = main();
        CalendarMonthViewFragment f = calendar(a);
        LocalDate d = today.plusDays(2);
        a.moveToDate(date(d));
        Host.runWork();
        GridView grid = grid(f);
        // The grid position is the day's index in the adapter's date list; it is passed both as
        // position and as id.
        int pos = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(d4j(d));
        grid.performItemClick(cell(f, d), pos, pos);
        Host.runWork();
        // The detail dialog is a DialogFragment tagged daydetaildialogfragment, and its event rows
        // are the TextView children of ll_day_detail_events.
        View dialog = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("daydetaildialogfragment")).getDialog().findViewById(R.id.ll_day_detail_events);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((LinearLayout) dialog).getChildCount(); i++) rows.add(((TextView) ((LinearLayout) dialog).getChildAt(i)).getText().toString());
        assertTrue(rows.containsAll(List.of("Formación en prevención 09:00", "Reunión de equipo 12:00", "Inventario del almacén")));
        // The row count must equal the cache's detail list for that day, so each event appears
        // once.
        assertEquals(CalendarEventCache.getEventsToShowOnTheDetailDayView(d.toString()).size(), rows.size());
    }

    @Test
    public void reportsAreDownloadedToDownloadsAndShownAfterAskingForStorage() throws Exception {
        MainActivity a = main();
        clickMenu(a, R.id.but_download_monthly_report);
        // The first tap only asks for storage permission, so no download is enqueued yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertEquals(0, pending("DownloadPdfReportIntentService"));
        // Robolectric records the permission request as a started activity with this action;
        // reading it also removes it from the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand with code 0, PackageManager.PERMISSION_GRANTED, after
        // which the download is enqueued.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        // The monthly register runs up to the last day of the month shown.
        Field work = Host.class.getClassLoader().loadClass("com.jalranex.android.boldapp.HostJobScheduler").getDeclaredField("WORK");
        work.setAccessible(true);
        // peekLast is the most recently enqueued job; element 1 of each entry is the JobWorkItem
        // that carries the service intent.
        Intent report = ((JobWorkItem) ((Deque<Object[]>) work.get(null)).peekLast()[1]).getIntent();
        // Only the date part of dateTo, its first ten characters, is compared with the month's
        // last day, which lengthOfMonth puts between 28 and 31.
        assertEquals(today.withDayOfMonth(today.lengthOfMonth()).toString(), report.getStringExtra("dateTo").substring(0, 10));
        assertTrue(viewedPdf().contains("Fichajes de"));

        clickMenu(a, R.id.but_download_year_calendar);
        assertTrue(viewedPdf().contains("Festivo: Navidad"));

        // Without an app that shows PDFs the report is saved and nothing crashes.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions from any thread without a handler of its own are collected here instead of
        // ending the run; the previous handler is restored after the wait.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // checkActivities(true) makes starting an activity that nothing handles throw, as when no
        // PDF viewer is installed.
        shadowOf(app).checkActivities(true);
        clickMenu(a, R.id.but_download_monthly_report);
        Host.runWork();
        // Waits at most 40 × 50 ms, two seconds, and stops early once a crash is recorded.
        for (int i = 0; i < 40 && crashes.isEmpty(); i++) Thread.sleep(50);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Comparing with an empty list prints any collected exception in the failure message.
        assertEquals(List.of(), crashes);

        // The server no longer holds the file it named: the download answers 404 and fails.
        Host.startBackend(seed -> seed.replaceFirst("\\{", "{\"keepFiles\": false,"));
        clickMenu(a, R.id.but_download_year_calendar);
        Host.runWork();
        String error = app.getString(R.string.error_downloading_document);
        // The toast is awaited for up to 200 × 50 ms, ten seconds, idling the main looper on each
        // pass so that a toast posted from a worker thread gets shown.
        for (int i = 0; i < 200 && !error.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(error, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardsOpensTheTeamCalendarOfTheAllowedPlanAreas() {
        MainActivity a = main();
        clickMenu(a, R.id.but_guards);
        PlanCalendarActivity p = Host.next(a, PlanCalendarActivity.class);
        open.add(p);
        Spinner areas = p.findViewById(R.id.sp_plan_area);
        // Both allowed areas fill the spinner in order; the first is selected, so only its workers
        // are listed.
        assertEquals(List.of("Almacén", "Tienda"), List.of(areas.getItemAtPosition(0), areas.getItemAtPosition(1)));
        ListView entries = p.findViewById(R.id.lv_calendar_entries);
        assertTrue(items(entries).contains("201 - Ana García") && !items(entries).contains("Marta Ruiz"));
        // Selecting the second area enqueues a load for it; after it runs, the list must hold only
        // that area's workers.
        areas.setSelection(1);
        Host.runWork();
        assertTrue(items(entries).contains("203 - Marta Ruiz") && !items(entries).contains("Ana García"));
    }

    @Test
    public void aServerErrorWithNoSavedUserStopsTheLoadingIcon() {
        MainActivity a = main();
        clickMenu(a, R.id.but_refresh);
        View refresh = a.findViewById(R.id.but_refresh);
        // The refresh button animates while its load is pending.
        assertNotNull(refresh.getAnimation());
        PrefsManager.removeUser(app);
        // Posting this event directly while no user is saved must stop the animation at once.
        EventBus.getDefault().post(new com.jalranex.android.boldapp.usecase.calendar.event.GetCalendarEventsEvent(2));
        assertNull(refresh.getAnimation());
    }

    @Test
    public void monthCheckCountsAMonthLoadedWhenAnyOfItsDaysIs() {
        CalendarEventCache.removeAll();
        assertFalse(CalendarEventCache.isMonthCached("2023-02"));
        // One cached day is enough for its month to count, so the last days of February and of
        // January each mark their month.
        CalendarEventCache.addEventsList("2023-02-28", Collections.emptyList());
        CalendarEventCache.addEventsList("2023-01-31", Collections.emptyList());
        assertTrue(CalendarEventCache.isMonthCached("2023-02"));
        assertTrue(CalendarEventCache.isMonthCached("2023-01"));
        assertFalse(CalendarEventCache.isMonthCached("2023-03"));
        // The same month in another year does not count, because the whole year-month prefix is
        // matched.
        assertFalse(CalendarEventCache.isMonthCached("2024-02"));
        CalendarEventCache.removeAll();
        assertFalse(CalendarEventCache.isMonthCached("2023-02"));
    }

    private MainActivity main() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        open.add(a);
        // Lets the initial loads the activity enqueued run before the test reads the calendar.
        Host.runWork();
        return a;
    }

    private static CalendarMonthViewFragment calendar(MainActivity a) {
        // The month view is the fragment placed in R.id.frame.
        return (CalendarMonthViewFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** Taps a toolbar menu item that must be shown. */
    private static void clickMenu(Activity a, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the menu is built on the next frame
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
    }

    private static GridView grid(CalendarMonthViewFragment f) {
        // The pager index is taken modulo 4 to pick one of the fragments, so pager item 6 maps to
        // fragment 2.
        return f.getFragments().get(f.getDateViewPager().getCurrentItem() % 4).getGridView();
    }

    private static View cell(CalendarMonthViewFragment f, LocalDate d) {
        GridView grid = grid(f);
        int pos = ((CaldroidGridAdapter) grid.getAdapter()).getDatetimeList().indexOf(d4j(d));
        // getChildAt counts only visible children, so the first visible position is subtracted:
        // position 20 with 7 first shown gives child 13.
        return grid.getChildAt(pos - grid.getFirstVisiblePosition());
    }

    private static void pickDate(MainActivity a, CalendarMonthViewFragment f, LocalDate d) {
        f.getMonthTitleTextView().performClick();
        Host.runWork();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog months start at 0, hence the minus one: May, month value 5, is passed
        // as 4.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, so the view has moved before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work of that service waiting in the host's job queue. */
    @SuppressWarnings("unchecked")
    private static long pending(String service) throws Exception {
        Field work = Host.class.getClassLoader().loadClass("com.jalranex.android.boldapp.HostJobScheduler").getDeclaredField("WORK");
        work.setAccessible(true);
        return ((Collection<Object[]>) work.get(null)).stream()
                .filter(j -> ((JobInfo) j[0]).getService().getClassName().endsWith(service)).count();
    }

    /** Runs the download, waits for the viewer intent and returns the text of the PDF it shows. */
    private String viewedPdf() throws Exception {
        Host.runWork();
        Intent view = null;
        // Polls for up to 200 × 50 ms, ten seconds, because the viewer intent is only started once
        // the download finishes off the main thread.
        for (int i = 0; i < 200 && view == null; i++) {
            Thread.sleep(50);
            view = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewed file is looked up in the public Downloads folder by the last segment of the
        // intent's URI.
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), view.getData().getLastPathSegment());
        // ISO-8859-1 maps every byte to one character, so the binary file converts without loss
        // and plain text inside it can be searched.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static List<String> texts(List<CalendarEvent> events) {
        List<String> texts = new ArrayList<>();
        for (CalendarEvent e : events) texts.add(e.getMonthText());
        return texts;
    }

    private static String items(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) s.append(list.getItemAtPosition(i)).append('\n');
        return s.toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Date date(LocalDate d) {
        // Start of day in the system zone, so moveToDate gets midnight of that local date.
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static DateTime d4j(LocalDate d) {
        // All time fields are zero, so the value equals the adapter's date entries when indexOf
        // compares them.
        return new DateTime(d.getYear(), d.getMonthValue(), d.getDayOfMonth(), 0, 0, 0, 0);
    }
}
