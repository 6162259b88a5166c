/*
 * Runs as a periodic background task for the stored user: it fetches that user's permissions and
 * this year's calendar events, then posts notifications for permissions whose status has changed.
 * If either fetch throws, it logs in once more and repeats both fetches; if that retry also fails,
 * the failure is recorded and the task asks to be rescheduled. onRunTask builds the intent, icon
 * and prettyString fields before any fetch, and the notification methods read them, so those
 * methods only work once a run has set them. Changed permissions are added to a stored "notified"
 * list, so each status change is announced at most once.
 */
package com.jalranex.android.boldapp.usecase.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import com.fewlaps.prettystrings.PrettyString;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.R;
import com.jalranex.android.boldapp.usecase.permission.PermissionActivity;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.Logger;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.bean.permission.Permission;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;

import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class FetchPermissionsAndCalendarService extends GcmTaskService {

    /**
     * These two bounds go straight to getPermissionsList as the range of permissions to request.
     */
    private static final int FIRST_PERMISSION = 0;
    private static final int LAST_PERMISSION = 30;

    /**
     * Serves as both the notification id and the pending intent request code for the summary
     * notification; single notifications use the permission ID for both instead.
     */
    private static final int DEFAULT_PERMISSIONS_NOTIFICATION_ID = 1212;
    /**
     * Rebuilt on every run with a user and shared by both notification builders, so they must run
     * after onRunTask sets it.
     */
    private Intent intent;

    /**
     * Only single-permission notifications use this as their large icon; the summary notification
     * sets none.
     */
    private Bitmap icon;
    private PrettyString prettyString;

    /**
     * With no saved user nothing is fetched, and the task still reports success, so it is not
     * rescheduled.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {

        User user = PrefsManager.loadUser(this);
        if (user != null) {
            prettyString = new PrettyString();
            icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            APIClient apiClient = Flavors.getAPIClient(this);

            // The fetch covers the whole current year: for a run in year Y, it goes from 1 January
            // Y to 31 December Y, and both ends keep the current time of day because withDate
            // changes only the date.
            int year = new DateTime(System.currentTimeMillis()).getYear();
            DateTime startDate = new DateTime().withDate(year, 1, 1);
            DateTime endDate = new DateTime().withDate(year, 12, 31);

            // Both kinds of notification open this intent, each through its own one-shot pending
            // intent whose request code is the notification id.
            intent = new Intent(this, PermissionActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Permissions are fetched before events, so an exception from the permissions call
            // skips the first events fetch and goes straight to the retry.
            try {
                fetchPermissions(user, apiClient);
                fetchCalendarEvents(user, apiClient, startDate, endDate);
            } catch (Exception e) {
                // The retry logs in again and then repeats both fetches; the user returned by
                // login is discarded, so the fetches use the same user object as before.
                try {
                    login(user, apiClient);
                    fetchPermissions(user, apiClient);
                    fetchCalendarEvents(user, apiClient, startDate, endDate);
                    // The first exception is reported only when the retry succeeds; if the retry
                    // fails, only the second exception is reported.
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception e2) {
                    FirebaseCrashlytics.getInstance().recordException(e2);
                    return GcmNetworkManager.RESULT_RESCHEDULE;
                }
            }
        }

        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Logs the client's current token, then replaces the stored user with the one the server
     * returns, putting the password read before the call back onto it so the saved user can log in
     * again later.
     */
    private User login(User user, APIClient apiClient) throws Exception {
        String currentPass = user.getPassword();
        Logger.logTokenSendedToServer(apiClient.getCurrentToken());
        user = apiClient.login(user.getUser(), user.getPassword());
        user.setPassword(currentPass);
        PrefsManager.saveUser(this, user);
        return user;
    }

    /**
     * Compares the fresh permissions with the saved ones. Three or more changes produce one
     * summary notification, and one or two produce a notification each; for example, four changes
     * give one summary. In every case, each changed ID is then added to the notified list.
     */
    private void fetchPermissions(User user, APIClient apiClient) throws Exception {

        PermissionsList oldPermissions = PrefsManager.loadSavedPermissions(this);
        PermissionsList currentPermissions = apiClient.getPermissionsList(user, FIRST_PERMISSION, LAST_PERMISSION);

        // Runs after the request so that any session change the client picked up during the call
        // is persisted.
        PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);

        PermissionsList statusChanged = getPermissionsWithUpdatedStatus(currentPermissions, oldPermissions);

        if (statusChanged.size() > 0) {
            if (statusChanged.size() >= 3) {
                showDefaultPermissionNotification();
            } else {
                for (Permission changedPermission : statusChanged) {
                    showSinglePermissionNotification(changedPermission);
                }
            }
            for (Permission permission : statusChanged) {
                PrefsManager.addNotifiedPermission(this, permission.getID());
            }
        }
    }

    /**
     * Returns current permissions whose ID matches a saved one with a different status, skipping
     * IDs already in the notified list. When nothing is saved, the result is empty, so a first run
     * never notifies. Each current permission is checked against every saved one, so a saved list
     * holding the same ID twice, both times with a different status, adds that permission twice.
     */
    private PermissionsList getPermissionsWithUpdatedStatus(PermissionsList currentPermissions, PermissionsList oldPermissions) {
        PermissionsList updatedPermissions = new PermissionsList();

        List<Integer> notifiedPermissions = PrefsManager.getNotifiedPermissions(this);

        if (oldPermissions != null && !oldPermissions.isEmpty()) {
            for (Permission currentPermission : currentPermissions) {
                for (Permission oldPermission : oldPermissions) {
                    boolean permissionsAreTheSame = currentPermission.getID() == oldPermission.getID();
                    if (permissionsAreTheSame && currentPermission.getStatus() != oldPermission.getStatus()) {
                        if (!notifiedPermissions.contains(currentPermission.getID())) {
                            updatedPermissions.add(currentPermission);
                        }
                    }
                }
            }
        }
        return updatedPermissions;
    }

    /**
     * Builds a message from the capitalised name plus the start date formatted as day and full
     * month name (for example "5 March" in the default locale), followed by a denied or approved
     * string. A status other than 1 or 2 posts the notification with no title or text set. The
     * permission ID is the notification id, so a later notification for the same permission
     * replaces the earlier one.
     */
    private void showSinglePermissionNotification(Permission permission) {
        String formattedStartDate = new DateTime(permission.getStartDate()).toString("d MMMM");
        String rawName = permission.getName();
        String permissionName = prettyString.capitalizeFirstCharIgnoringRomanNumerals(rawName);

        // The permission ID as request code gives each notification its own one-shot pending
        // intent instead of reusing another permission's.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
                                                                                             .setSmallIcon(R.drawable.ic_notification_permissions)
                                                                                             .setLargeIcon(icon)
                                                                                             .setContentIntent(PendingIntent.getActivity(this, permission.getID(), intent, PendingIntent.FLAG_ONE_SHOT))
                                                                                             .setDefaults(Notification.DEFAULT_ALL);

        // 1: denied, 2: approved
        if (permission.getStatus() == 1) {
            String message = permissionName + " " + formattedStartDate + getString(R.string.permission_has_been_denied);
            notificationBuilder.setContentTitle(getString(R.string.single_permission_notification_title_denied));
            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        } else if (permission.getStatus() == 2) {
            String message = permissionName + " " + formattedStartDate + getString(R.string.permission_has_been_accepted);
            notificationBuilder.setContentTitle(getString(R.string.single_permission_notification_title_approved));
            notificationBuilder.setContentText(message);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(permission.getID(), notificationBuilder.build());
    }

    /**
     * Uses a fixed id, so each new summary replaces any summary still showing.
     */
    private void showDefaultPermissionNotification() {
        String text = getString(R.string.default_permissions_notification_text);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.app_name))
                                                                                             .setContentText(text)
                                                                                             .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                                                                                             .setAutoCancel(true)
                                                                                             .setSmallIcon(R.drawable.ic_notification_permissions)
                                                                                             .setContentIntent(PendingIntent.getActivity(this, DEFAULT_PERMISSIONS_NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT))
                                                                                             .setDefaults(Notification.DEFAULT_ALL);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(DEFAULT_PERMISSIONS_NOTIFICATION_ID, notificationBuilder.build());

    }

    /**
     * The whole map of events for the range is saved, after the session check, in the same way as
     * for permissions.
     */
    private void fetchCalendarEvents(User user, APIClient apiClient, DateTime startDate, DateTime endDate) throws Exception {
        HashMap<String, List<CalendarEvent>> allEvents = apiClient.getCalendarEventsMap(user, startDate, endDate);
        PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
        PrefsManager.saveEvents(this, allEvents);
    }
}
