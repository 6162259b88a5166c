/*
 * Checks session rules through MainActivity under Robolectric. Each test resets state with
 * LoginTest.fresh and logs in through Host, then drives the activity lifecycle or reads its
 * toolbar and drawer menus. Time away is simulated by writing the lastSessionTime preference
 * directly. Backend behaviour is varied by restarting it with a seed edited by string replacement,
 * so the replaced text must match the seed exactly or the edit has no effect.
 */
package com.jalranex.android.boldapp;

import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.android.boldapp.usecase.login.LoginTest;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.android.boldapp.utils.VersionChecker;
import com.jalranex.boldapp.api.util.ServerConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The session rules: auto logout, version checks, configuration switches. */
@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    @Before
    public void setUp() throws Exception { LoginTest.fresh(); }

    /**
     * Runs after every test, including those that restarted the backend with an edited seed.
     */
    @After
    public void tearDown() { Host.stopBackend(); }

    /** The app comes back after the given minutes away (the last session time lies that far back). */
    private static void away(ActivityController<MainActivity> c, int minutes) {
        // The value is written after the pause, so the backdated time is what the resume sees even
        // if pausing stores a time of its own; 4 minutes gives now minus 240000 ms, 6 minutes
        // gives now minus 360000 ms.
        c.pause();
        // commit() writes synchronously, so the value is in place before resume runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastSessionTime", System.currentTimeMillis() - minutes * 60_000L).commit();
        c.resume();
    }

    @Test
    public void autoLogoutAfterFiveMinutesAwayUnlessStayLogged() {
        Host.login("0001", "test", "test");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Six minutes of work on the screen, then a quick switch to another one and back.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("lastSessionTime", System.currentTimeMillis() - 6 * 60_000L).commit();
        // The stored time is six minutes old, yet the user must remain, so the test expects the
        // pause itself to store a fresh session time over it.
        c.pause().resume();
        assertNotNull(PrefsManager.loadUser(c.get()));
        // Four minutes away stays under the five-minute limit the test name gives, so the user
        // stays saved.
        away(c, 4);
        assertNotNull(PrefsManager.loadUser(c.get()));
        PrefsManager.setStatyLogged(c.get(), true);
        // With the stay-logged flag set, even six minutes away keeps the user and starts no other
        // screen.
        away(c, 6);
        assertNotNull(PrefsManager.loadUser(c.get()));
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        PrefsManager.setStatyLogged(c.get(), false);
        // With the flag cleared, six minutes away removes the saved user, finishes MainActivity
        // and starts LoginActivity.
        away(c, 6);
        assertNull(PrefsManager.loadUser(c.get()));
        assertTrue(c.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionChecks() {
        String app = BuildConfig.VERSION_NAME; // v1.9.4.19
        // Only the v1.10 server version is expected to report an update; the app's own version,
        // 1.9.4 and null must not.
        assertTrue(new VersionChecker(app, "v1.10").isUpdateAvailable());
        assertFalse(new VersionChecker(app, BuildConfig.VERSION_NAME).isUpdateAvailable());
        assertFalse(new VersionChecker(app, "1.9.4").isUpdateAvailable());
        assertFalse(new VersionChecker(app, null).isUpdateAvailable());

        // The PDF reports appear in MainActivity's menu from server version 1.8.2 on.
        for (String server : new String[]{ServerConstants.MIN_VERSION_FOR_OFFLINECLOCKING_AND_PDFREPORT, "1.8.1", "1.10"}) {
            // Each pass restarts the backend with showVersion replaced by that server version and
            // logs in again, so the menu is built against it.
            Host.startBackend(seed -> seed.replace("\"showVersion\": \"1.9.5\"", "\"showVersion\": \"" + server + "\""));
            Host.login("0001", "test", "test");
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
            // Only 1.8.1 lies below the threshold; the constant and 1.10 must both show the two
            // report items.
            boolean reports = !server.equals("1.8.1");
            assertEquals(reports, menu.findItem(R.id.but_download_monthly_report) != null);
            assertEquals(reports, menu.findItem(R.id.but_download_year_calendar) != null);
        }
    }

    @Test
    public void configurationSwitchesShowAndHideDrawerItems() {
        Host.login("0001", "test", "test");
        Menu on = LoginTest.drawer(Robolectric.buildActivity(MainActivity.class).setup().get());
        // A new backend turns off the three show flags and contract listing; logging in again
        // before building the second MainActivity makes it read the new configuration.
        Host.startBackend(seed -> seed.replace("\"showPermissions\": true, \"showInterchanges\": true, \"showMessages\": true",
                "\"showPermissions\": false, \"showInterchanges\": false, \"showMessages\": false")
                .replace("\"contractListEnabled\": true", "\"contractListEnabled\": false"));
        Host.login("0001", "test", "test");
        Menu off = LoginTest.drawer(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Each of the four drawer items must be visible with the seed's defaults and hidden with
        // the switches off.
        for (int id : new int[]{R.id.nav_exchanges, R.id.nav_message, R.id.nav_contracts, R.id.nav_permissions}) {
            assertTrue(on.findItem(id).isVisible());
            assertFalse(off.findItem(id).isVisible());
        }
    }
}
