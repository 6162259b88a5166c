/*
 * Exercises the Firebase messaging service and the periodic FetchPermissionsAndCalendarService
 * under Robolectric. Push tests feed RemoteMessage bundles straight into onMessageReceived and
 * inspect the notifications posted to the shadow NotificationManager, including the activity each
 * tap would open. Background tests save a permissions list in which chosen IDs carry status 0 and
 * run the task. They then check the saved year of calendar events and the notifications raised for
 * the altered permissions.
 */
package com.jalranex.android.boldapp.usecase.background;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.messaging.RemoteMessage;
import com.jalranex.android.boldapp.Host;
import com.jalranex.android.boldapp.MainActivity;
import com.jalranex.android.boldapp.MyFirebaseMessagingService;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.exchanges.ExchangesActivity;
import com.jalranex.android.boldapp.usecase.message.MessageActivity;
import com.jalranex.android.boldapp.usecase.permission.PermissionActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, the background refresh and the permission-change notification rule. */
@RunWith(RobolectricTestRunner.class)
public class PushAndBackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager collects every posted notification for the assertions.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        Host.startApp();
    }

    @After
    public void tearDown() {
        Host.stopBackend();
    }

    @Test
    public void pushMessageNotifiesAndItsTapOpensTheScreenOfItsTypeAndNewTokenIsSaved() throws Exception {
        // The service is built and created directly by Robolectric, without any Firebase
        // connection.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // types and screens are parallel: 1, 2 and 3 map to their own screens, while the unknown 9
        // and a missing type both fall back to MainActivity.
        String[] types = {"1", "2", "3", "9", null};
        Class<?>[] screens = {MessageActivity.class, PermissionActivity.class, ExchangesActivity.class, MainActivity.class, MainActivity.class};
        for (int i = 0; i < types.length; i++) {
            // Cleared on each pass so that exactly one notification, this message's, is present.
            notifications.cancelAll();
            Bundle push = new Bundle();
            push.putString("messageId", "m" + i);
            push.putString("title", "Aviso " + i);
            push.putString("body", "Tiene novedades");
            push.putString("type", types[i]);
            // The RemoteMessage is built from the bundle, so the keys set above are what the
            // service reads.
            service.onMessageReceived(new RemoteMessage(push));
            List<Notification> posted = shadowOf(notifications).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals(screens[i].getName(), target(posted.get(0)));
            FrameLayout parent = new FrameLayout(app);
            // The custom content view is inflated into a throwaway parent to read the title it
            // shows.
            TextView title = posted.get(0).contentView.apply(app, parent).findViewById(R.id.title);
            assertEquals("Aviso " + i, title.getText().toString());
        }
        // Two of one type: after a tap on one, the other still opens its screen.
        notifications.cancelAll();
        Bundle push = new Bundle();
        push.putString("title", "Aviso");
        push.putString("type", "1");
        service.onMessageReceived(new RemoteMessage(push));
        service.onMessageReceived(new RemoteMessage(push));
        // PendingIntent.send throws CanceledException for a cancelled intent, so this loop fails
        // if tapping one notification cancelled the other.
        for (Notification n : shadowOf(notifications).getAllNotifications()) n.contentIntent.send();
        // The new token must be stored in preferences at once.
        service.onNewToken("token-2");
        assertEquals("token-2", PrefsManager.getPushNotificationsToken(app));
    }

    @Test
    public void backgroundRefreshSavesTheYearsEventsAndNotifiesAChangedPermission() throws Exception {
        // Permission 501 gets status 0 in the saved copy only, so the run sees one permission that
        // differs.
        saveListWithPendingBefore(Host.login("0001", "test", "test"), 501);
        // Expired sessions make the background run renew its login before fetching.
        Host.backend.expireSessions();
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, runTask());

        int year = new DateTime().getYear();
        HashMap<String, List<CalendarEvent>> events = PrefsManager.loadSavedEvents(app);
        // Saved events must cover the whole current year, from its first day to Christmas, but not
        // the end of the previous year.
        assertTrue(events.containsKey(year + "-01-01") && events.containsKey(year + "-12-25"));
        assertFalse(events.containsKey((year - 1) + "-12-24"));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // A single change is notified under the permission's own ID, 501, with the approved title
        // and a tap that opens PermissionActivity.
        Notification approved = shadowOf(notifications).getNotification(501);
        assertEquals(app.getString(R.string.single_permission_notification_title_approved), approved.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(approved.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Vacaciones 3 "));
        assertEquals(PermissionActivity.class.getName(), target(approved));
    }

    @Test
    public void permissionChangesNotifiedOneEachForOneOrTwoAndOneSummaryForThreeOrMore() throws Exception {
        User user = Host.login("0001", "test", "test");
        // Two altered permissions give two notifications, one per ID, each with its own approved
        // or denied title.
        saveListWithPendingBefore(user, 501, 504);
        runTask();
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        assertEquals(app.getString(R.string.single_permission_notification_title_approved), title(501));
        assertEquals(app.getString(R.string.single_permission_notification_title_denied), title(504));

        notifications.cancelAll();
        // Three altered permissions give a single summary notification, found under ID 1212,
        // instead of one each.
        saveListWithPendingBefore(user, 503, 507, 508);
        runTask();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(app.getString(R.string.default_permissions_notification_text),
                shadowOf(notifications).getNotification(1212).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notifications.cancelAll();
        // A run right after the summary must raise no notification.
        runTask();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** The list as the permissions screen saved it while the given permissions were still pending. */
    private void saveListWithPendingBefore(User user, Integer... pending) throws Exception {
        // Reads the server's current list through the app's API client, then gives the listed IDs
        // status 0 before saving it through PrefsManager.
        PermissionsList saved = Flavors.getAPIClient(app).getPermissionsList(user, 0, 30);
        for (Permission permission : saved) {
            if (Arrays.asList(pending).contains(permission.getID())) permission.setStatus(0);
        }
        PrefsManager.savePermissions(app, saved);
    }

    private int runTask() {
        // A fresh service is created for every run; the test reads the saved data and
        // notifications right after onRunTask returns its GcmNetworkManager result.
        FetchPermissionsAndCalendarService service = Robolectric.buildService(FetchPermissionsAndCalendarService.class).create().get();
        return service.onRunTask(new TaskParams("fetch"));
    }

    private String title(int id) {
        return shadowOf(notifications).getNotification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    private static String target(Notification notification) {
        // The saved intent of the tap's PendingIntent names the activity the notification opens.
        PendingIntent tap = notification.contentIntent;
        return shadowOf(tap).getSavedIntent().getComponent().getClassName();
    }
}
