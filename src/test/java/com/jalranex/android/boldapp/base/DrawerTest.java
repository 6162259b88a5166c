/*
 * Drives MainActivity's navigation drawer under Robolectric. The header must show the logged-in
 * worker, and each menu item must start its screen. Logout must show a dialog fragment, and a tap
 * on the worker ID must switch to another worker, clear that worker's cached data and restart
 * MainActivity. Activities built here are kept in the open list so tearDown can unregister them
 * and their fragments from the process-wide EventBus. Host.runWork is called after actions whose
 * results come from enqueued background work.
 */
package com.jalranex.android.boldapp.base;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.usecase.clocking.ClockingActivity;
import com.jalranex.android.boldapp.usecase.contracts.ContractsActivity;
import com.jalranex.android.boldapp.usecase.exchanges.ExchangesActivity;
import com.jalranex.android.boldapp.usecase.message.MessageActivity;
import com.jalranex.android.boldapp.usecase.permission.PermissionActivity;
import com.jalranex.android.boldapp.usecase.permission.PersonalCountersActivity;
import com.jalranex.android.boldapp.usecase.profile.ProfileActivity;
import com.jalranex.android.boldapp.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every activity a test creates or reaches through Host.next is added here; tearDown depends
     * on it.
     */
    private final List<Activity> open = new ArrayList<>();

    @Before
    public void setUp() {
        Host.startApp();
        // Empties the static event cache, so a month cached by an earlier test cannot mask the
        // clearing checked after a worker switch.
        CalendarEventCache.removeAll();
    }

    @After
    public void tearDown() {
        for (Activity a : open) {
            // Copied into a new list so that adding the activity leaves the fragment manager's own
            // list unchanged; the activity and each of its fragments may be EventBus subscribers.
            List<Object> subscribers = new ArrayList<>(((FragmentActivity) a).getSupportFragmentManager().getFragments());
            subscribers.add(a);
            // EventBus.getDefault() is one instance per process, so a subscriber left registered
            // would keep receiving events posted by later tests; only registered objects are
            // unregistered.
            for (Object s : subscribers) if (EventBus.getDefault().isRegistered(s)) EventBus.getDefault().unregister(s);
        }
        Host.stopBackend();
    }

    @Test
    public void drawerShowsTheUserAndOpensEachItemsScreen() {
        Host.login("0001", "test", "test");
        MainActivity a = main();
        View header = a.getNavigationView().getHeaderView(0);
        assertEquals("Tomás Estévez", text(header, R.id.tv_nav_drawer_name));
        assertEquals("test", text(header, R.id.tv_nav_drawer_nick));
        assertEquals("101 - Tomás Estévez (Almacén)", text(header, R.id.tv_nav_drawer_worker_id));
        assertEquals(View.VISIBLE, header.findViewById(R.id.tv_nav_drawer_worker_id).getVisibility());
        Menu menu = a.getNavigationView().getMenu();
        // items and screens are parallel arrays: the item at index i must start the activity class
        // at the same index.
        int[] items = {R.id.nav_clockings, R.id.nav_permissions, R.id.nav_personal_counters, R.id.nav_exchanges,
                R.id.nav_message, R.id.nav_contracts, R.id.nav_personal_information};
        Class<?>[] screens = {ClockingActivity.class, PermissionActivity.class, PersonalCountersActivity.class, ExchangesActivity.class,
                MessageActivity.class, ContractsActivity.class, ProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            menu.performIdentifierAction(items[i], 0);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // screen its own item started.
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        menu.performIdentifierAction(R.id.nav_logout, 0);
        // The logout dialog is a fragment; idling the main looper lets the pending transaction run
        // before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("LogOutDialogFragment"));
    }

    @Test
    public void workerIdInTheHeaderChangesTheWorkerAndRestartsMain() {
        Host.login("0001", "test", "test");
        MainActivity a = main();
        // Before the switch, the Clockings screen shows the first worker's schedule; the same
        // check after the restart expects the second worker's.
        assertEquals("08:00 - 15:00", schedule(a));
        // Personal data is stored by hand so that its removal by the switch can be checked below.
        PrefsManager.savePersonalData(app, "{\"puesto\":\"Mozo de almacén\"}");
        a.getNavigationView().getHeaderView(0).findViewById(R.id.tv_nav_drawer_worker_id).performClick();
        // The header tap shows an AlertDialog listing the workers; position 1 is the second
        // worker, 102.
        ListView workers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("102 - Tomás Estévez (Tienda)", workers.getItemAtPosition(1));
        workers.performItemClick(null, 1, 1);
        // The switch enqueues background work, and the assertions that follow expect it to have
        // run.
        Host.runWork();

        assertEquals(102, PrefsManager.loadUser(app).getWorkerID());
        // Saved events, personal data and the current month's cache must all be cleared for the
        // new worker; the month key is the yyyy-MM prefix, the first seven characters of the ISO
        // date.
        assertNull(PrefsManager.loadSavedEvents(app));
        assertNull(PrefsManager.loadPersonalData(app));
        assertFalse(CalendarEventCache.isMonthCached(LocalDate.now().toString().substring(0, 7)));
        assertTrue(a.isFinishing());
        // The restart must use CLEAR_TASK together with NEW_TASK; peek leaves the intent queued,
        // unlike getNextStartedActivity.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(a).peekNextStartedActivity().getFlags());
        MainActivity b = Host.next(a, MainActivity.class);
        open.add(b);
        assertEquals("102 - Tomás Estévez (Tienda)", text(b.getNavigationView().getHeaderView(0), R.id.tv_nav_drawer_worker_id));
        String events = new Gson().toJson(PrefsManager.loadSavedEvents(app));
        // The new events must hold the 15:00-22:00 shift and none of the first worker's training
        // entries.
        assertTrue(events.contains("T 15:00-22:00") && !events.contains("Formación"));
        assertEquals("15:00 - 22:00", schedule(b));
    }

    /** The schedule shown by the Clockings screen opened from the drawer. */
    private String schedule(MainActivity from) {
        // Opens Clockings from the drawer, records the new screen in open and reads its
        // schedule_text through the window's decor view.
        from.getNavigationView().getMenu().performIdentifierAction(R.id.nav_clockings, 0);
        ClockingActivity c = Host.next(from, ClockingActivity.class);
        open.add(c);
        return text(c.getWindow().getDecorView(), R.id.schedule_text);
    }

    private MainActivity main() {
        // setup() takes the activity through create, start and resume; runWork then lets the loads
        // it enqueued finish before tests read the screen.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        open.add(a);
        Host.runWork();
        return a;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
