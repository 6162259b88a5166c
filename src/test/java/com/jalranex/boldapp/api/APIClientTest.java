/*
 * Runs APIClient against a local BackendServer seeded from a JSON file. The client reaches that
 * server because the JVM's HTTP proxy properties point at the server's port. setUp starts a fresh
 * server and client for each test, and tearDown stops the server. One test expires every session
 * mid-use, then checks that the next call logs in again as the same worker, keeps the password and
 * retries. The other test feeds server error replies to HttpUtil.parseError and checks which
 * exception type each one becomes.
 */
package com.jalranex.boldapp.api;

import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.clockings.ClockingList;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.SessionExpiredException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;
import com.jalranex.boldapp.api.util.HttpUtil;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Paths;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The API client against the backend stand-in, reached through the JVM proxy setting as the app reaches it. */
public class APIClientTest {
    private BackendServer backend;
    private APIClient api;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start(0, Paths.get("stubs/backend/seed.json"));
        // With these JVM properties, plain-HTTP requests go through the local server whatever host
        // API_URL_BASE names, so the port must be the one the server reports.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        api = new APIClient(BuildConfig.API_URL_BASE, "", "demo", BuildConfig.VERSION_NAME, "tok");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // A logged-in user as LoginActivity keeps it: the password stays on the device.
    private User login() throws Exception {
        User user = api.login("test", "test", "", "demo");
        user.setPassword("test");
        return user;
    }

    @Test
    public void expiredSessionLogsInAgainAsSameWorkerAndRetries() throws Exception {
        User user = login();
        // Switching to worker 102 lets the test tell a renewal that keeps the chosen worker from a
        // plain login, which would not restore it.
        user = api.requestChangeWorkerId(user, 102);
        String oldSession = user.getSession();
        // Every session the server issued so far is now rejected, so the next call first meets an
        // expired-session reply.
        backend.expireSessions();

        String day = new DateTime().minusDays(1).toString("yyyy-MM-dd'T'HH:mm:ss");
        ClockingList yesterday = api.getClockingsForDay(user, day);

        // The renewed user is read from api.myUser because getClockingsForDay returns only the
        // clockings.
        User renewed = api.myUser;
        assertTrue(renewed.hasChangedSession());
        assertNotEquals(oldSession, renewed.getSession());
        assertEquals(102, renewed.getWorkerID());
        assertEquals("test", renewed.getPassword());
        // the retried call ran with the new session, as worker 102
        assertEquals(2, yesterday.size());
        assertEquals("15:00", yesterday.get(0).getDate());
        assertEquals("Entrada", yesterday.get(0).getDescription());
        // the renewed session is live on the server
        assertEquals(2, api.getClockingsForDay(renewed, day).size());
    }

    @Test
    public void parseErrorTurnsServerTextsIntoExceptions() throws Exception {
        assertParse("{\"ok\":false,\"err\":\"El usuario o la contraseña no son válidos\"}", WrongCredentialsException.class);
        assertParse("{\"ok\":false,\"err\":\"El usuario no tiene acceso a la aplicación\"}", DisabledUserException.class);
        assertParse("{\"ok\":false,\"err\":\"Su sesión había caducado\"}", SessionExpiredException.class);
        assertParse("{\"msg\":\"servidor no disponible\"}", ServerDownException.class);
        // UnknownErrorException is checked apart because assertParse compares only the class, not
        // the message carried over from "err".
        try {
            HttpUtil.parseError("{\"ok\":false,\"err\":\"Fecha no válida\"}");
            fail("no exception");
        } catch (UnknownErrorException e) {
            assertEquals("Fecha no válida", e.getMessage());
        }
    }

    private static void assertParse(String reply, Class<? extends Exception> expected) {
        try {
            HttpUtil.parseError(reply);
            fail("no exception for " + reply);
        } catch (Exception e) {
            // The reply is the assertion message, so a failure names the input that mapped
            // wrongly. The AssertionError from fail is an Error, not an Exception, so it escapes
            // this catch and fails the test.
            assertEquals(reply, expected, e.getClass());
        }
    }
}
