/*
 * Tests the exchanges list, the request form and the profile screen for worker 101, logged in
 * through Host in setUp. Screens are opened, followed and read with the helpers static-imported
 * from PermissionTest (open, next, pickDate, text, texts, snackbar, release), and tearDown
 * releases them before stopping the backend. The Config qualifier gives a tall 480 x 1600 dp
 * screen. Tests that change the seed restart the backend and log in again before opening a screen.
 */
package com.jalranex.android.boldapp.usecase.exchanges;

import android.app.Application;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.profile.ProfileActivity;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.jalranex.android.boldapp.usecase.permission.PermissionTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Exchanges list, new exchange request, profile (user test, worker 101). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class ExchangeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Host.startApp();
        Host.login("0001", "test", "test");
    }

    @After
    public void tearDown() {
        // Screens are released while the backend is still running.
        release();
        Host.stopBackend();
    }

    /** The user's exchanges, either way round, newest first, with the pending count. */
    @Test
    public void exchangesListedWithPendingCount() {
        ExchangesActivity list = open(ExchangesActivity.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        // The seed holds three exchanges for this user.
        assertEquals(3, rv.getAdapter().getItemCount());
        assertEquals("1 pending exchange", text(list, R.id.tv_pending_exchanges));
        // A row's texts run ID and name, status, date, optional return date and observations, with
        // dates relative to today through day().
        assertEquals("201 - Ana García Pending " + day(3) + " Return: " + day(10) + " Cita con el banco", texts(rv.getChildAt(0)).trim());
        assertEquals("202 - Luis Pérez Approved " + day(-6) + " Boda familiar", texts(rv.getChildAt(1)).trim());
    }

    /** Paging: exchanges past the first page of ten come in as the list is scrolled, each once. */
    @Test
    public void exchangesPastTheFirstPageListedOnceEach() {
        StringBuilder more = new StringBuilder();
        // Twenty-two extra approved exchanges, IDs 400 to 421, between workers 101 and 202, dated
        // with the seed's {D-30} form.
        for (int i = 0; i < 22; i++) {
            more.append("{\"ID\": ").append(400 + i).append(", \"status\": 1, \"first\": 101, \"second\": 202, \"interchangeWithReturn\": 0,"
                    + " \"iniDirect\": \"{D-30}T08:00:00\", \"endDirect\": \"{D-30}T15:00:00\", \"iniInvers\": \"\", \"endInvers\": \"\", \"observations\": \"\"},");
        }
        // Inserts them at the front of the seed's exchanges array, then logs in again against the
        // new backend.
        Host.startBackend(seed -> seed.replace("\"exchanges\": [", "\"exchanges\": [" + more));
        Host.login("0001", "test", "test");
        RecyclerView rv = open(ExchangesActivity.class).findViewById(R.id.recyclerView);
        // Each scroll to the last item lets the next page load. With pages of ten, the list grows
        // 10, 20, 25, so three loads suffice and the fourth shows nothing more arrives.
        for (int i = 0; i < 4; i++) {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            Host.runWork();
        }
        // 3 seeded plus 22 added make 25, and any duplicate would push the count higher.
        assertEquals(25, rv.getAdapter().getItemCount());
    }

    /** From the list's button, an exchange with return, candidate and observations is sent and listed as pending. */
    @Test
    public void requestedExchangeAppearsInTheList() {
        ExchangesActivity list = open(ExchangesActivity.class);
        list.findViewById(R.id.fab).performClick();
        RequestExchangeActivity request = next(list, RequestExchangeActivity.class);
        pickDate(request, R.id.tv_direct_from, new DateTime().plusDays(30));
        // The candidate spinner is read only after the work started by the date choice has run.
        Host.runWork();
        Spinner candidate = request.findViewById(R.id.sp_candidate);
        // Three candidates, of which the second is chosen.
        assertEquals(3, candidate.getCount());
        candidate.setSelection(1);
        ((SwitchCompat) request.findViewById(R.id.sw_with_return)).setChecked(true);
        pickDate(request, R.id.tv_return_from, new DateTime().plusDays(37));
        ((EditText) request.findViewById(R.id.et_observations)).setText("Médico");
        request.findViewById(R.id.but_send).performClick();
        Host.runWork();

        assertEquals(app.getString(R.string.screens_exchange_requested), ShadowToast.getTextOfLatestToast());
        // After sending, the request screen leads back to a list showing four exchanges and two
        // pending.
        ExchangesActivity back = next(request, ExchangesActivity.class);
        RecyclerView rv = back.findViewById(R.id.recyclerView);
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("2 pending exchanges", text(back, R.id.tv_pending_exchanges));
        assertEquals("201 - Ana García Pending " + day(30) + " Return: " + day(37) + " Médico", texts(rv.getChildAt(0)).trim());
    }

    /** An end before the start is refused before anything is sent. */
    @Test
    public void exchangeEndingBeforeItsStartNotSent() {
        RequestExchangeActivity request = open(RequestExchangeActivity.class);
        // Only the end date is set, to yesterday.
        pickDate(request, R.id.tv_direct_to, new DateTime().minusDays(1));
        request.findViewById(R.id.but_send).performClick();
        assertEquals(app.getString(R.string.screens_error_end_before_start), snackbar(request));
        // No service was started, so nothing was sent.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Error path: a saved password the server no longer takes, once the session expired, shows the wrong-login message. */
    @Test
    public void exchangesWithStalePasswordShowWrongLogin() {
        User user = PrefsManager.loadUser(app);
        user.setPassword("changed");
        PrefsManager.saveUser(app, user);
        // The saved password changes and the sessions are expired, so the list's request must log
        // in again and is refused.
        Host.backend.expireSessions();
        assertEquals(app.getString(R.string.error_wrong_login), snackbar(open(ExchangesActivity.class)));
    }

    /** The worker's personal data from the server, kept for the next visit. */
    @Test
    public void profileShowsPersonalDataFromTheServer() {
        ProfileActivity profile = open(ProfileActivity.class);
        String shown = texts(profile.findViewById(R.id.ll_personal_data));
        // The personal-data block shows label and value pairs.
        assertTrue(shown, shown.contains("Nombre Tomás ") && shown.contains("Nif 12345678Z ") && shown.contains("Puesto Mozo de almacén "));
        assertTrue(PrefsManager.loadPersonalData(app).contains("12345678Z"));
    }

    private static String day(int fromToday) {
        // Uses the "d MMMM yyyy" pattern in the default locale, matching the dates the rows show.
        return new DateTime().plusDays(fromToday).toString("d MMMM yyyy");
    }
}
