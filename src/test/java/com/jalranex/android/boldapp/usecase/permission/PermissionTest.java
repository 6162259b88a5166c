/*
 * Robolectric tests of the permission-request screens: the list and its saved copy in preferences,
 * detail and cancel, a new request through its preview, personal counters by year, and the offline
 * list. Each test logs in, then opens screens through open() and next(), which drain Host.runWork
 * and record every screen in a static list. tearDown unregisters any recorded screen still on the
 * EventBus before stopping the backend, so one test's screens don't answer the next test's events.
 * The public static helpers pick dates, read texts and snackbars, and drain the main looper.
 */
package com.jalranex.android.boldapp.usecase.permission;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.util.HttpUtil;
import com.jalranex.boldapp.api.util.JsonBodyManager;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Permissions list, detail and cancel, new request, personal counters (user test, worker 101). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class PermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Static, so it holds screens from the current test only until release() clears it in
     * tearDown.
     */
    private static final List<Activity> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Host.startApp();
        // The returned user is not kept; tests read it back with PrefsManager.loadUser.
        Host.login("0001", "test", "test");
    }

    @After
    public void tearDown() {
        // Unregistering has to happen while the recorded screens are still known, before the
        // backend stops.
        release();
        Host.stopBackend();
    }

    /** The seeded permissions (the cancelled one not listed); a status changed since the saved list is remembered. */
    @Test
    public void listShowsPermissionsAndRemembersChangedStatus() {
        // The saved list holds only 502, with status 2; the server's status for 502 differs, so
        // the load records 502 as not seen and saves status 0.
        Permission seen = new Permission();
        seen.setID(502);
        seen.setStatus(2);
        PermissionsList saved = new PermissionsList();
        saved.add(seen);
        PrefsManager.savePermissions(app, saved);

        PermissionActivity list = open(PermissionActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        assertEquals(7, rv.getAdapter().getItemCount()); // the next page, asked from row 8 on, adds none
        String shown = texts(rv);
        // The joined row text is the failure message, to show what was actually listed.
        assertTrue(shown, shown.contains("Asuntos propios") && shown.contains("Pending") && shown.contains("Denied") && shown.contains("Approved"));
        assertEquals(View.VISIBLE, list.findViewById(R.id.fab).getVisibility());
        assertEquals("[502]", PreferenceManager.getDefaultSharedPreferences(app).getString("notSeenNewPermissions", null));
        assertEquals(0, find(PrefsManager.loadSavedPermissions(app), 502).getStatus());
    }

    /** A pending permission's detail, cancelled: toast, back to the list, which no longer has it. */
    @Test
    public void pendingPermissionCancelledFromItsDetail() {
        PermissionActivity list = open(PermissionActivity.class);
        PermissionDetailActivity detail = openRow(list, 502);
        // Full-day permission 502 is seeded 14 days ahead, so start and finish show the same day.
        String day = new DateTime().plusDays(14).toString("d MMMM");
        assertEquals("502", text(detail, R.id.tv_form_id));
        assertEquals("Asuntos propios", text(detail, R.id.tv_permission_type));
        assertEquals(day, text(detail, R.id.tv_start));
        assertEquals(day, text(detail, R.id.tv_finish));
        // The change date is two days back at 10:00, shown with the year.
        assertEquals(new DateTime().minusDays(2).toString("d MMMMM yyyy") + " - 10:00", text(detail, R.id.tv_change_date));

        detail.findViewById(R.id.but_remove).performClick();
        Host.runWork();
        assertEquals(app.getString(R.string.cancel_form_ok), ShadowToast.getTextOfLatestToast());
        PermissionActivity back = next(detail, PermissionActivity.class);
        // Seven rows less the cancelled 502 leaves 6, and 502 is also removed from the saved list.
        assertEquals(6, ((RecyclerView) back.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertNull(find(PrefsManager.loadSavedPermissions(app), 502));
    }

    /** Cancel rules: a decided permission can't be cancelled; a part-day one shows its hours; the server's refusal is shown. */
    @Test
    public void decidedPermissionNotCancellableAndRefusalShown() throws Exception {
        PermissionActivity list = open(PermissionActivity.class);
        assertEquals(View.GONE, openRow(list, 503).findViewById(R.id.but_remove).getVisibility());

        PermissionDetailActivity detail = openRow(list, 506);
        // Part-day permission 506 shows its date and start hour, while the finish shows only the
        // hour.
        assertEquals(new DateTime().plusDays(8).toString("d MMMMM") + " - 10:00", text(detail, R.id.tv_start));
        assertEquals("12:00", text(detail, R.id.tv_finish));
        // Cancelling through the API first makes the screen's own cancel fail on the server, whose
        // message then appears in a dialog and keeps the detail open.
        Flavors.getAPIClient(app).cancelForm(PrefsManager.loadUser(app), 506); // meanwhile cancelled elsewhere
        detail.findViewById(R.id.but_remove).performClick();
        Host.runWork();
        assertEquals("La solicitud ya no está pendiente y no se puede anular",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    /** From the list's button, a part-day request with a note is previewed, sent and listed as pending. */
    @Test
    public void requestedPermissionAppearsAsPending() throws Exception {
        PermissionActivity list = open(PermissionActivity.class);
        list.findViewById(R.id.fab).performClick();
        RequestPermissionActivity request = next(list, RequestPermissionActivity.class);
        Spinner type = request.findViewById(R.id.sp_permission_type);
        // Three types are offered; index 2 is a part-day type, so once a date is picked the hours
        // row is shown.
        assertEquals(3, type.getCount());
        type.setSelection(2);
        // Drains what the selection change posted to the main thread before the date is picked.
        idle();
        DateTime day = new DateTime().plusDays(400).withTimeAtStartOfDay();
        pickDate(request, R.id.tv_start_date, day);
        assertEquals(View.VISIBLE, request.findViewById(R.id.ll_hours).getVisibility());
        request.findViewById(R.id.but_next).performClick();

        PreviewPermissionRequestActivity preview = next(request, PreviewPermissionRequestActivity.class);
        assertEquals("Consulta médica", text(preview, R.id.tv_permission_type));
        // With no hours changed, the request uses the default 09:00 to 10:00.
        assertEquals(day.toString("d MMMMM") + " - 09:00", text(preview, R.id.tv_start));
        assertEquals(day.toString("d MMMMM") + " - 10:00", text(preview, R.id.tv_finish));
        preview.findViewById(R.id.ll_add_note).performClick();
        idle();
        AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.et_comment)).setText("Dentist");
        note.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Dentist", text(preview, R.id.tv_note));
        preview.findViewById(R.id.but_next).performClick();
        Host.runWork();

        assertEquals(app.getString(R.string.permission_processed), ShadowToast.getTextOfLatestToast());
        PermissionActivity back = next(preview, PermissionActivity.class);
        RecyclerView rv = back.findViewById(R.id.recyclerView);
        // The sent request is listed first, making 8 rows; the row text is trimmed because texts()
        // appends a space after each TextView.
        assertEquals(8, rv.getAdapter().getItemCount());
        assertEquals("Consulta médica " + day.toString("d MMMM yyyy") + ", 09:00 - 10:00 Pending", texts(rv.getChildAt(0)).trim());
        User user = PrefsManager.loadUser(app); // the note reached the server with the request
        // Fetches the permissions list over HTTP and checks the raw JSON for the quoted note.
        assertTrue(HttpUtil.getJsonWithReconnect(user, JsonBodyManager.getJSONBodyForPermissionsList(user, 1, 1), "http://backend.example/api",
                ServerConstants.PATH_PERMISSIONS, "", "", "", "").getStringResult().contains("\"Dentist\""));
    }

    /** From a calendar day: a full-day type is requested by days, and an end before the start is refused. */
    @Test
    public void calendarDayRequestByFullDaysRefusesEndBeforeStart() {
        DateTime day = new DateTime().plusDays(400).withTimeAtStartOfDay();
        RequestPermissionActivity request = open(RequestPermissionActivity.class,
                new Intent(app, RequestPermissionActivity.class).putExtra(RequestPermissionActivity.INTENT_EXTRA_START_DATE, day.toString()));
        assertEquals(day.toString("d MMMM yyyy"), text(request, R.id.tv_start_date));
        assertEquals(View.GONE, request.findViewById(R.id.ll_hours).getVisibility());
        assertFalse(request.findViewById(R.id.sw_full_day).isEnabled());
        // An end date one day before the start is refused with a snackbar, and nothing is started.
        pickDate(request, R.id.tv_end_date, day.minusDays(1));
        request.findViewById(R.id.but_next).performClick();
        assertEquals(app.getString(R.string.screens_error_end_before_start), snackbar(request));
        assertNull(shadowOf(request).getNextStartedActivity());

        // An end on the same day as the start is accepted.
        pickDate(request, R.id.tv_end_date, day);
        request.findViewById(R.id.but_next).performClick();
        PreviewPermissionRequestActivity preview = next(request, PreviewPermissionRequestActivity.class);
        assertEquals("Vacaciones", text(preview, R.id.tv_permission_type));
        assertEquals(day.toString("d MMMM"), text(preview, R.id.tv_start));
        assertEquals(day.toString("d MMMM"), text(preview, R.id.tv_finish));
    }

    /** This year's counters; the year picker reloads last year's (after the session expired). */
    @Test
    public void countersOfTheYearAndOfAnotherPickedYear() {
        PersonalCountersActivity counters = open(PersonalCountersActivity.class);
        int year = new DateTime().getYear();
        RecyclerView rv = counters.findViewById(R.id.recyclerView);
        assertEquals(3, rv.getAdapter().getItemCount());
        // The second argument is the joined row text, used as the failure message.
        assertTrue(texts(rv), texts(rv).contains("Vacaciones 5 de 22 días"));

        shadowOf(counters).clickMenuItem(R.id.but_year_picker);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.np_year)).setValue(year - 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sessions expire before the reload is drained, so last year's counters arrive only after
        // the expired session is dealt with.
        Host.backend.expireSessions();
        Host.runWork();
        assertTrue(texts(rv), texts(rv).contains("Vacaciones 14 de 22 días"));
        assertTrue(texts(rv), texts(rv).contains("Asuntos propios 1 de 3 días"));
        // The menu title then shows the picked year.
        assertEquals(String.valueOf(year - 1), shadowOf(counters).getOptionsMenu().findItem(R.id.but_year_picker).getTitle().toString());
    }

    /** Error path: without a connection the list shows the no-internet message and no request button. */
    @Test
    public void listWithoutConnectionShowsNoInternet() {
        Host.stopBackend();
        PermissionActivity list = open(PermissionActivity.class);
        assertEquals(app.getString(R.string.error_no_internet), snackbar(list));
        // Offline, the request button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.fab).getVisibility());
    }

    // ---- helpers (ExchangeTest uses them too)

    /** The screens still registered on the event bus would answer the next test's events. */
    public static void release() {
        // Unregisters only the recorded screens that are still registered, then clears the list so
        // it does not grow across tests.
        for (Activity a : opened) if (EventBus.getDefault().isRegistered(a)) EventBus.getDefault().unregister(a);
        opened.clear();
    }

    public static <T extends Activity> T open(Class<T> cls) {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Drains the work the screen queued on start, then records it for release().
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.runWork();
        opened.add(activity);
        return activity;
    }

    /** The next screen; the one left behind is paused as Android would, so it no longer takes events. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        if (EventBus.getDefault().isRegistered(from)) EventBus.getDefault().unregister(from);
        T activity = Host.next(from, cls);
        opened.add(activity);
        return activity;
    }

    public static void idle() {
        // Runs everything posted to the main looper, such as dialog and snackbar work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private PermissionDetailActivity openRow(PermissionActivity list, int id) {
        PermissionsList saved = PrefsManager.loadSavedPermissions(app);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The row position is the permission's index in the saved list, so the list on screen must
        // follow the saved order.
        rv.findViewHolderForAdapterPosition(saved.indexOf(find(saved, id))).itemView.performClick();
        return next(list, PermissionDetailActivity.class);
    }

    private static Permission find(PermissionsList list, int id) {
        for (Permission p : list) if (p.getID() == id) return p;
        // null when the id is absent, which is what the assertNull checks test.
        return null;
    }

    public static void pickDate(Activity activity, int id, DateTime day) {
        activity.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Joda months run 1 to 12 and DatePicker months 0 to 11; for example, March is 3 in Joda
        // and 2 here.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String snackbar(Activity activity) {
        // Drains the main looper first so a posted snackbar is in the view tree before its text is
        // read.
        idle();
        return text(activity, com.google.android.material.R.id.snackbar_text);
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Only a TextView's own visibility is checked; children of a hidden ViewGroup are still
        // visited.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) sb.append(((TextView) view).getText()).append(' ');
        // Depth-first, each visible TextView's text followed by a space, so callers trim or search
        // within the result.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}
