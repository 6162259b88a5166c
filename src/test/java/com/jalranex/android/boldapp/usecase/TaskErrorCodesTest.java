/*
 * Checks the result codes posted by each background loading service when the session, the password
 * or the server fails. setUp logs in, registers the test itself on the default EventBus and fills
 * an ordered map from event name to a launch action. run launches one task, lets Host.runWork
 * process the enqueued work, and reads the code that onEvent captured by reflection under the
 * event's simple class name. Keys in the task map must therefore equal the simple names of the
 * events the services post.
 */
package com.jalranex.android.boldapp.usecase;

import android.app.Application;

import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.usecase.calendar.task.GetCalendarEventsIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadAvailableClockingOptionsIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadClockTimeIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadClockingsIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.LoadScheduleIntentService;
import com.jalranex.android.boldapp.usecase.clocking.task.SendNewClockingIntentService;
import com.jalranex.android.boldapp.usecase.contracts.task.LoadContractsIntentService;
import com.jalranex.android.boldapp.usecase.exchanges.task.LoadExchangesIntentService;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.usecase.message.task.LoadMessageIntentService;
import com.jalranex.android.boldapp.usecase.permission.task.LoadPermissionsIntentService;
import com.jalranex.android.boldapp.usecase.plancalendar.task.LoadAllowedPlanAreasIntentService;
import com.jalranex.android.boldapp.usecase.profile.task.LoadPersonalDataIntentService;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The codes that the background tasks post, and their re-login: a stale session is renewed and
 * saved, a password the server no longer takes gives 1, an unreachable server 3.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskErrorCodesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last code seen per event class; run clears its entry first, so an earlier value is
     * never mistaken for a new one.
     */
    private final Map<String, Integer> codes = new HashMap<>();
    /**
     * LinkedHashMap keeps insertion order, so tasks run in the same sequence every time; each
     * assertion message names the task.
     */
    private final Map<String, Runnable> tasks = new LinkedHashMap<>();

    @Before
    public void setUp() {
        Host.startApp();
        Host.login("0001", "test", "test");
        EventBus.getDefault().register(this);
        // One day string in yyyy-MM-dd form for the services that take a date as text.
        String today = new DateTime().toString("yyyy-MM-dd");
        tasks.put("LoadScheduleEvent", () -> LoadScheduleIntentService.launchService(app));
        tasks.put("LoadClockingsEvent", () -> LoadClockingsIntentService.launchService(app, new DateTime()));
        tasks.put("LoadAvailableClockingOptionsEvent", () -> LoadAvailableClockingOptionsIntentService.launchService(app, today));
        tasks.put("SendNewClockingEvent", () -> SendNewClockingIntentService.launchService(app, "AndroidApp", 40.4, -3.7, 5f, "", 1, false, new DateTime().toString()));
        tasks.put("GetCalendarEventsEvent", () -> GetCalendarEventsIntentService.launchService(app, new DateTime().minusDays(3).toString(), new DateTime().toString(), false));
        tasks.put("LoadMessageEvent", () -> LoadMessageIntentService.launchService(app, 0, 25));
        tasks.put("LoadPermissionsEvent", () -> LoadPermissionsIntentService.launchService(app, 0, 30));
        tasks.put("LoadContractsEvent", () -> LoadContractsIntentService.Companion.launchService(app, 0, 50));
        tasks.put("LoadExchangesEvent", () -> LoadExchangesIntentService.launchService(app, 0, 10));
        tasks.put("LoadPersonalDataEvent", () -> LoadPersonalDataIntentService.launchService(app));
        tasks.put("LoadAllowedPlanAreasEvent", () -> LoadAllowedPlanAreasIntentService.launchService(app, today));
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        Host.stopBackend();
    }

    @Subscribe
    public void onEvent(Object event) {
        try {
            codes.put(event.getClass().getSimpleName(), event.getClass().getField("code").getInt(event));
        } catch (ReflectiveOperationException ignored) {
        }
    }

    private int run(String task) {
        codes.remove(task);
        tasks.get(task).run();
        Host.runWork();
        Integer code = codes.get(task);
        // -1 stands for no event with a code, which the last test expects when no user is saved.
        return code == null ? -1 : code;
    }

    @Test
    public void staleSessionIsRenewedWithTheSavedPasswordAndTheNewSessionSaved() {
        for (String task : tasks.keySet()) {
            // Sessions are expired before each task so every one must renew; the stale session is
            // read first to prove a different one was saved.
            Host.backend.expireSessions();
            String stale = PrefsManager.loadUser(app).getSession();
            assertEquals(task, 0, run(task));
            User saved = PrefsManager.loadUser(app);
            assertNotEquals(task, stale, saved.getSession());
            assertEquals(task, "test", saved.getPassword());
            // The saved session is the server's: the next run needs no renewal.
            assertEquals(task, 0, run(task));
            // The second run must leave the saved session unchanged.
            assertEquals(task, saved.getSession(), PrefsManager.loadUser(app).getSession());
        }
    }

    @Test
    public void passwordNoLongerValidGivesCode1() {
        User user = PrefsManager.loadUser(app);
        // The saved password no longer matches the server's, and expiring sessions forces a
        // re-login that must fail.
        user.setPassword("changed");
        PrefsManager.saveUser(app, user);
        Host.backend.expireSessions();
        for (String task : tasks.keySet()) {
            // The send reports every failure that is not a connection one as 4.
            assertEquals(task, task.equals("SendNewClockingEvent") ? 4 : 1, run(task));
        }
    }

    @Test
    public void unreachableServerGivesCode3() {
        // With the backend stopped, every service must post 3, including LoadClockTimeEvent, which
        // is added only here.
        Host.stopBackend();
        tasks.put("LoadClockTimeEvent", () -> LoadClockTimeIntentService.launchService(app));
        for (String task : tasks.keySet()) {
            assertEquals(task, 3, run(task));
        }
    }

    @Test
    public void withoutSavedUserTheClockingLoadsOpenTheLoginScreen() {
        // With no saved user these three loads post no code and start LoginActivity instead, once
        // per task, since getNextStartedActivity consumes each intent.
        PrefsManager.removeUser(app);
        for (String task : new String[]{"LoadScheduleEvent", "LoadClockingsEvent", "LoadAvailableClockingOptionsEvent"}) {
            assertEquals(task, -1, run(task));
            assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
