/*
 * Tests the login and launcher screens: choosing a client identifier, logging in and out, drawer
 * items set by the server, the configuration update screen, the update prompt and the clocking
 * screen as main screen. Before each test, fresh() starts the app through Host and clears two
 * static fields by reflection, the configuration cache and the default EventBus, so nothing loaded
 * in one test leaks into the next. until() polls a condition while running the main looper, for
 * work the app does on its own threads. Tests that change the backend clear the default shared
 * preferences and call reset() before logging in again.
 */
package com.jalranex.android.boldapp.usecase.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.UpdateConfigurationActivity;
import com.jalranex.android.boldapp.configuration.ConfigurationDataStore;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.clocking.ClockingActivity;
import com.jalranex.android.boldapp.utils.PrefsManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** From the launcher/login screens through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** A fresh backend; the app's static configuration cache and event bus don't outlive a test. */
    public static void fresh() throws Exception {
        Host.startApp();
        reset();
    }

    /**
     * Setting both static fields to null forgets the cached configuration. EventBus.getDefault()
     * then builds a new bus on its next call, dropping earlier subscribers.
     */
    static void reset() throws Exception {
        for (Field f : new Field[]{ConfigurationProvider.class.getDeclaredField("configurationCache"),
                EventBus.class.getDeclaredField("defaultInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static int shown(Activity a, int id) { return a.findViewById(id).getVisibility(); }

    public static Menu drawer(Activity a) { return ((NavigationView) a.findViewById(R.id.nav_view)).getMenu(); }

    /**
     * Runs the tasks already posted to the main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Waits for work on the app's own threads, running the main looper meanwhile. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 800 times at 25 ms, about 20 s, idling the main looper each time so results
        // posted from other threads are delivered. The final assert fails if the condition never
        // held.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception { fresh(); }

    @After
    public void tearDown() { Host.stopBackend(); }

    private static LoginActivity type(LoginActivity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
        // Returns the activity so that typing and clicking can be chained.
        return a;
    }

    @Test
    public void chooseClientByIdentifier() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, shown(a, R.id.but_test_client_code));
        // Unknown identifier: 404 on the configuration server and the HTTPS alternative is out of
        // reach here, so the error that getConfiguration found (no internet) stays on screen.
        type(a, R.id.et_identifier, "9999").findViewById(R.id.but_test_client_code).performClick();
        Host.runWork();
        assertEquals(a.getString(R.string.error_no_internet), text(a, R.id.tv_error));
        assertEquals(View.GONE, shown(a, R.id.but_login));
        // No configuration is saved for the unknown identifier.
        assertNull(ConfigurationProvider.getSavedConfiguration(app(), "9999"));

        type(a, R.id.et_identifier, "0001").findViewById(R.id.but_test_client_code).performClick();
        Host.runWork();
        assertEquals("0001", PrefsManager.getIdentifier(app()));
        assertTrue(ConfigurationProvider.getSavedConfiguration(app(), "0001").isValid());
        assertEquals(View.VISIBLE, shown(a, R.id.but_login));
        assertEquals(View.GONE, shown(a, R.id.tv_error));
        assertEquals("0001", text(a, R.id.tv_connected_to));
        // The configured client also sets the screen's opaque background colour and the
        // forgotten-password link checked below.
        assertEquals(0xFFBBDEFB, ((ColorDrawable) a.findViewById(R.id.relativeLayout).getBackground()).getColor());
        TextView link = a.findViewById(R.id.forgotten_pwd);
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals("http://backend.example/recover",
                ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class)[0].getURL());

        // Servers out of reach: the saved configuration takes over, with no error event before it.
        Host.stopBackend();
        // Registered before the clicks, so it records every identifier event in order. Being an
        // ArrayList, it equals List.of(8) only when exactly that one code arrived.
        Codes codes = new Codes();
        EventBus.getDefault().register(codes);
        // Reopens the identifier field and tests it again while the servers are stopped.
        a.findViewById(R.id.tv_change_identifier).performClick();
        a.findViewById(R.id.but_test_client_code).performClick();
        Host.runWork();
        assertEquals(java.util.List.of(8), codes);
    }

    /** The codes of the identifier events posted. */
    public static class Codes extends java.util.ArrayList<Integer> {
        /**
         * The annotation lets EventBus deliver each LoginWithIdentifierEvent to this method.
         */
        @org.greenrobot.eventbus.Subscribe
        public void on(com.jalranex.android.boldapp.usecase.login.event.LoginWithIdentifierEvent e) { add(e.code); }
    }

    private static void login(LoginActivity a, String user, String password) {
        // Fills in user and password, taps login and lets the request finish.
        type(type(a, R.id.et_user, user), R.id.et_password, password).findViewById(R.id.but_login).performClick();
        Host.runWork();
    }

    @Test
    public void logIn() {
        // With the identifier saved, the login form is used directly.
        PrefsManager.saveIdentifier(app(), "0001");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty or wrong password gives the wrong-login error, a disabled account gives its own
        // error, and no user is saved in any of these cases.
        login(a, "test", "");
        assertEquals(a.getString(R.string.error_wrong_login), text(a, R.id.tv_error));
        login(a, "test", "wrong");
        assertEquals(a.getString(R.string.error_wrong_login), text(a, R.id.tv_error));
        login(a, "off", "off");
        assertEquals(a.getString(R.string.error_disabled_login), text(a, R.id.tv_error));
        assertNull(PrefsManager.loadUser(app()));

        // Ticks "stay logged" before the successful login, which saves the user, finishes this
        // screen and opens MainActivity.
        a.findViewById(R.id.checkBoxStayLogged).performClick();
        login(a, "test", "test");
        assertEquals("test", PrefsManager.loadUser(app()).getUser());
        assertTrue(PrefsManager.isStayLoggedEnabled(app()));
        assertTrue(a.isFinishing());
        MainActivity main = Host.next(a, MainActivity.class);
        assertFalse(main.isFinishing());
    }

    @Test
    public void logOutFromTheDrawer() {
        Host.login("0001", "test", "test");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Host.runWork();
        // Triggers the logout item as if it were tapped, and the confirmation dialog must then be
        // accepted.
        drawer(main).performIdentifierAction(R.id.nav_logout, 0);
        idle();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(PrefsManager.loadUser(app()));
        assertTrue(main.isFinishing());
        LoginActivity login = Host.next(main, LoginActivity.class);
        assertEquals(View.VISIBLE, shown(login, R.id.but_login));
        // Android then destroys the finished main screen, with its calendar fragment.
        controller.pause().stop().destroy();
    }

    @Test
    public void menuOptionsFromTheServersAnswer() throws Exception {
        Host.login("0001", "test", "test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clockings item is hidden until the server's answer has been handled.
        assertFalse(drawer(main).findItem(R.id.nav_clockings).isVisible());
        Host.runWork();
        assertTrue(drawer(main).findItem(R.id.nav_clockings).isVisible());
        assertTrue(drawer(main).findItem(R.id.nav_exchanges).isVisible());

        // A server that disables mobile clocking and exchanges; "old" names server 1.8.5, the pre-1.9 call.
        Host.startBackend(seed -> seed.replace("\"mobileClocking\": true", "\"mobileClocking\": false")
                .replace("\"showAppInterchange\": true", "\"showAppInterchange\": false"));
        // A 1.9 server that turns exchanges off hides the item the configuration allows.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        reset();
        Host.login("0001", "test", "test");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runWork();
        assertFalse(drawer(main).findItem(R.id.nav_exchanges).isVisible());
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        reset();
        Host.login("0001", "old", "old");
        // The flag is set to true first, so that the server's answer is what hides the item and
        // clears the flag.
        PrefsManager.setMobileClockingEnabled(app(), true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(drawer(main).findItem(R.id.nav_clockings).isVisible());
        Host.runWork();
        assertFalse(drawer(main).findItem(R.id.nav_clockings).isVisible());
        assertFalse(PrefsManager.isMobileClockingEnabled(app()));
    }

    /**
     * Removes only the stored configuration, keeping the login.
     */
    private static void dropConfiguration() throws Exception {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .remove(ConfigurationDataStore.CONFIGURATION_DATA_STORE).commit();
        reset();
    }

    /**
     * With no configuration, MainActivity starts UpdateConfigurationActivity, which is then built
     * with that same intent. With serverUp false the backend is stopped first, so the download
     * fails.
     */
    private static UpdateConfigurationActivity updateScreen(boolean serverUp) throws Exception {
        Host.login("0001", "test", "test");
        dropConfiguration();
        if (!serverUp) Host.stopBackend();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateConfigurationActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdateConfigurationActivity.class, next).setup().get();
    }

    @Test
    public void updateConfigurationDownloadsAndCloses() throws Exception {
        UpdateConfigurationActivity u = updateScreen(true);
        until(u::isFinishing);
        assertTrue(ConfigurationProvider.isValidConfigurationAvailable(app()));
        // The downloaded configuration belongs to client "demo".
        assertEquals("demo", ConfigurationProvider.getSavedConfiguration(app(), "0001").getClient());
    }

    @Test
    public void updateConfigurationFailureOffersRetryAndLogout() throws Exception {
        UpdateConfigurationActivity u = updateScreen(false);
        until(() -> shown(u, R.id.but_retry) == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(u, R.id.but_logout));
        // While the download has failed, back does not close the screen.
        u.onBackPressed();
        assertFalse(u.isFinishing());
        assertFalse(ConfigurationProvider.isValidConfigurationAvailable(app()));

        // Logout clears the user and opens LoginActivity, while this screen stays available for
        // the retry below.
        u.findViewById(R.id.but_logout).performClick();
        assertNull(PrefsManager.loadUser(app()));
        assertEquals(LoginActivity.class.getName(), shadowOf(u).getNextStartedActivity().getComponent().getClassName());

        // Once the backend is back, a retry downloads the configuration and closes the screen.
        Host.startBackend();
        u.findViewById(R.id.but_retry).performClick();
        until(u::isFinishing);
        assertTrue(ConfigurationProvider.isValidConfigurationAvailable(app()));
    }

    @Test
    public void updatePromptOnlyLeftByTheUpdateButton() {
        // User "old" brings up the update prompt, which back does not dismiss. Its positive button
        // opens the app's Play Store page.
        Host.login("0001", "old", "old");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_the_app), shadowOf(prompt).getMessage().toString());
        prompt.onBackPressed();
        idle();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void clockingAsMainScreen() {
        // For identifier 0002, MainActivity finishes at once and opens the clocking screen as main
        // screen, with the clockings item visible and checked in its drawer.
        Host.login("0002", "test", "test");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        ClockingActivity clocking = Host.next(main, ClockingActivity.class);
        assertTrue(clocking.isMainScreen());
        assertTrue(drawer(clocking).findItem(R.id.nav_clockings).isChecked());
        assertTrue(drawer(clocking).findItem(R.id.nav_clockings).isVisible());
    }
}
