/*
 * Drives ClockingActivity under Robolectric against the backend that Host starts, logged in with
 * identifier 0001 and user test, whose worker 101 has the seeded schedule and clockings. Each test
 * builds the screen through start(), then clicks views and calls Host.runWork after each action.
 * It reads the outcome back from views, dialogs, toasts, PrefsManager and, through reflection, the
 * backend's stored clockings. setUp turns the GPS provider on for every test, and the permission
 * test turns it off again before building the screen. tearDown winds the screen down before
 * stopping the backend.
 */
package com.jalranex.android.boldapp.usecase.clocking;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.base.bean.OfflineClocking;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The day's clockings and schedule, a new clocking, an offline clocking. */
@RunWith(RobolectricTestRunner.class)
public class ClockingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this service lets the tests switch the GPS provider on or off and
     * inject locations.
     */
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Assigned only by start(), so it stays null in a test that never builds the screen, and
     * tearDown checks for that.
     */
    private ActivityController<ClockingActivity> controller;
    private ClockingActivity activity;

    @Before
    public void setUp() {
        Host.startApp();
        Host.login("0001", "test", "test");
        // With GPS off the screen raises the location-settings prompt, as the permission test
        // shows, so GPS is on by default here.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // Follows Android's own teardown order of pause, stop and destroy before the backend goes
        // away.
        if (controller != null) controller.pause().stop().destroy();
        Host.stopBackend();
    }

    @Test
    public void scheduleAndClockingsOfTheChosenDay() {
        start();
        // Worker 101 works 08:00-15:00 Monday to Friday; the bar shows the share of a shift under way.
        DateTime now = new DateTime();
        // Counts the minutes since 08:00. At 10:30 it is 630 - 480 = 150, and the bar should show
        // 150 * 100 / 420 = 35.
        int minutes = now.getMinuteOfDay() - 8 * 60;
        // Joda numbers weekdays 1 (Monday) to 7 (Sunday), so only Monday to Friday with 0 to 419
        // minutes counts as a shift under way.
        boolean working = now.getDayOfWeek() <= 5 && minutes >= 0 && minutes < 7 * 60;
        assertEquals(working ? "Turno en curso" : "Próximo turno", text(R.id.schedule_title));
        assertEquals("08:00 - 15:00", text(R.id.schedule_text));
        assertTrue(text(R.id.schedule_detailed_info).contains("Turno de mañana"));
        // The int values widen to the double overload, so a delta of 1 absorbs rounding and a
        // minute ticking over between the test's clock and the screen's.
        assertEquals(working ? minutes * 100 / 420 : 0, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress(), 1);
        assertEquals(activity.getString(R.string.today), text(R.id.clockings_title));
        // The seed has no clockings for today.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());

        // Yesterday holds four seeded clockings, and rows() reads them back as "time description".
        activity.findViewById(R.id.but_previous).performClick();
        Host.runWork();
        assertEquals(now.minusDays(1).toString("d MMMM yyyy"), text(R.id.clockings_title));
        assertEquals(Arrays.asList("07:58 Entrada", "11:00 Inicio pausa", "11:20 Fin pausa", "15:04 Salida"), rows());

        // Going forward again returns to today, where the list is hidden and rows() would give an
        // empty list.
        activity.findViewById(R.id.but_next).performClick();
        Host.runWork();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());

        // The date row opens a DatePickerDialog, which becomes the latest dialog.
        activity.findViewById(R.id.ll_clocking_date).performClick();
        Host.runWork();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DateTime day = now.minusDays(2);
        // Joda months run 1 to 12 but the picker's run 0 to 11, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runWork();
        assertEquals(day.toString("d MMMM yyyy"), text(R.id.clockings_title));
        assertEquals(Arrays.asList("08:02 Entrada", "15:01 Salida"), rows());
    }

    @Test
    public void newClockingAsksPermissionAndGpsAndSendsTheChosenOptionWithTheFix() {
        // GPS is switched off before the screen is built, so both the permission notice and,
        // later, the GPS prompt appear.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_request_permission).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        // Without the permission, the button only requests ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission prompt is taken off Robolectric's queue of started activities, so the
        // check at the settings step reads the settings intent instead.
        shadowOf(activity).getNextStartedActivity(); // the system's permission prompt

        // The user grants it in the system prompt, which pauses the screen meanwhile.
        controller.pause();
        // Robolectric does not answer the request by itself, so the grant is recorded and the
        // result is delivered by hand with the same request code.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.resume();
        Host.runWork();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_request_permission).getVisibility());

        // GPS is off: the prompt leads to the location settings, where the user turns it on.
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runWork();
        // The positive button of the GPS prompt opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Leaving for settings stops the screen. GPS is enabled meanwhile, and restart and resume
        // mimic the user coming back.
        controller.pause().stop();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.restart().resume();
        Host.runWork();

        // An 8 m accurate GPS reading stamped with the current time, handed to the location
        // manager's listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        Host.runWork();

        // The new-clocking dialog appears once a location has arrived.
        AlertDialog dialog = clockingDialog();
        String time = ((TextView) dialog.findViewById(R.id.tv_clock_time)).getText().toString();
        // The shown time may belong to the previous minute if the clock ticked over between
        // building the dialog and this check, and the message argument shows what was displayed.
        assertTrue(time, time.equals(new DateTime().toString("HH:mm")) || time.equals(new DateTime().minusMinutes(1).toString("HH:mm")));
        RadioGroup options = dialog.findViewById(R.id.rg_clocking_options);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) names.add(((TextView) options.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Entrada", "Salida", "Inicio pausa", "Fin pausa"), names);
        // Selects the second option, "Salida".
        options.check(options.getChildAt(1).getId());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runWork();

        assertEquals(activity.getString(R.string.clocking_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith(" Salida"));
        Map<String, Object> sent = lastServerClocking(Host.backend);
        // The stored value is read through String.valueOf and parsed as a double, so any numeric
        // type matches. Salida arrives as type 2, and Entrada arrives as 1 in the offline test.
        assertEquals(2, Double.parseDouble(String.valueOf(sent.get("idType"))), 0);
        assertEquals(40.4168, Double.parseDouble(String.valueOf(sent.get("lat"))), 1e-6);
        assertEquals(-3.7038, Double.parseDouble(String.valueOf(sent.get("lon"))), 1e-6);

        // Options that can't be loaded (the password changed meanwhile) show the error and stop the icon.
        User user = PrefsManager.loadUser(app);
        // Only the saved password changes, and expiring the sessions forces the next request to
        // log in again with it.
        user.setPassword("changed");
        PrefsManager.saveUser(app, user);
        Host.backend.expireSessions();
        activity.findViewById(R.id.fab).performClick();
        Host.runWork();
        // The loading icon is found by its tag anywhere under the content view.
        assertEquals(View.GONE, activity.findViewById(android.R.id.content).findViewWithTag("loading_icon").getVisibility());
    }

    @Test
    public void offlineClockingIsStoredListedAsPendingAndResentOnResume() {
        // Restarts the backend with one seed value edited and logs in again against it.
        Host.startBackend(seed -> seed.replace("\"showVersion\": \"1.9.5\"", "\"showVersion\": \"1.10\""));
        Host.login("0001", "test", "test");
        // With the permission granted here and GPS already on, the button goes straight to the
        // clocking dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        activity.findViewById(R.id.fab).performClick();
        Host.runWork();
        // This first opening loads the options online and is then cancelled.
        clockingDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.runWork();
        // The server is out of reach before the button is pressed: the options loaded online are used.
        Host.stopBackend();
        activity.findViewById(R.id.fab).performClick();
        Host.runWork();
        // Confirms with the default selection, which the stored type 1 shows to be "Entrada".
        clockingDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runWork();

        List<OfflineClocking> stored = PrefsManager.getOfflineClockingList(app);
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).getIdType());
        // A pending row begins with the stored time as HH:mm followed by " - ", and ends with the
        // pending status in brackets.
        String pending = new DateTime(stored.get(0).getDate()).toString("HH:mm") + " - ";
        assertEquals("pending clocking shown in the list", 1, rows().size());
        assertTrue(rows().get(0), rows().get(0).startsWith(pending) && rows().get(0).endsWith(" (" + activity.getString(R.string.status_pending) + ")"));

        // A resume while the server is still away keeps it stored once.
        controller.pause().resume();
        Host.runWork();
        assertEquals(1, PrefsManager.getOfflineClockingList(app).size());

        // With a backend back, the next resume sends the stored clocking, empties the offline list
        // and shows it as a normal row.
        BackendServer back = Host.startBackend();
        controller.pause().resume();
        Host.runWork();
        assertTrue(PrefsManager.getOfflineClockingList(app).isEmpty());
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).endsWith(" Entrada"));
        // The server's record of the resent clocking carries offline = true.
        assertEquals(Boolean.TRUE, lastServerClocking(back).get("offline"));
    }

    private void start() {
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(ClockingActivity.class).setup();
        activity = controller.get();
        Host.runWork();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog clockingDialog() {
        // Looks up the dialog fragment by the tag the activity gives it, and fails unless its
        // dialog is showing.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addnewclockingdialogfragment");
        assertTrue("clocking dialog shown", fragment != null && fragment.getDialog().isShowing());
        return (AlertDialog) fragment.getDialog();
    }

    /** The visible rows of the clockings list as "date description". */
    private List<String> rows() {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows.
        if (list.getVisibility() != View.VISIBLE) return rows;
        // A RecyclerView creates its child views only on layout, so it is measured and laid out at
        // 480 x 2000 px first. Only rows fitting that height are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_clocking_date)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_clocking_description)).getText());
        }
        return rows;
    }

    /** The last clocking that the server stored for worker 101 (its state is not served to the app). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastServerClocking(BackendServer server) {
        try {
            // Reads the server's private field "db" and follows workers, then "101", then
            // clockings. An empty clockings list makes the final get throw
            // IndexOutOfBoundsException.
            Field db = BackendServer.class.getDeclaredField("db");
            db.setAccessible(true);
            Map<String, Object> worker = (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) db.get(server)).get("workers")).get("101");
            List<Object> clockings = (List<Object>) worker.get("clockings");
            return (Map<String, Object>) clockings.get(clockings.size() - 1);
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection failure into an unchecked one so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }
}
