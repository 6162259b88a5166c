/*
 * Records analytics events by writing each one as a line to Logger under the tag "TRACKER". Each
 * public method passes a fixed event name, and sometimes a detail string, to track(), which builds
 * the message; nothing is stored or sent anywhere else by the shown code.
 */
package com.jalranex.android.boldapp.base.util;

import android.content.Context;

import com.jalranex.android.boldapp.utils.Logger;

/**
 * Records the app's analytics events. Each call records one named event through the Logger.
 */
public class Tracker {

    private static final String TAG = "TRACKER";

    private void track(String event, String detail) {
        // With a detail the message is "event: detail", e.g. trackLogin with false logs "login:
        // failed"; with a null detail only the event name is logged.
        Logger.log(TAG, detail == null ? event : event + ": " + detail);
    }

    public void trackContentView(Context context, String screenName) {
        track("content_view", screenName);
    }

    public void trackLogin(Context context, boolean success) {
        track("login", success ? "success" : "failed");
    }

    public void trackLogout(Context context, String reason) {
        // A null reason logs just "logout".
        track("logout", reason);
    }

    public void trackForceUpdateConfiguration(Context context) {
        track("force_update_configuration", null);
    }

    public void trackAppOpenedFromPush(Context context) {
        track("app_opened_from_push", null);
    }

    public void trackNewPushNotificationReceived(Context context) {
        track("push_notification_received", null);
    }

    public void trackCalendarGoToToday(Context context) {
        track("calendar_go_to_today", null);
    }

    public void trackCalendarGoToDate(Context context) {
        track("calendar_go_to_date", null);
    }

    public void trackCalendarChangedMonth(Context context) {
        track("calendar_changed_month", null);
    }

    public void trackNewPermissionRequest(Context context, String origin) {
        // The origin is logged as the detail, e.g. "new_permission_request: calendar" for origin
        // "calendar".
        track("new_permission_request", origin);
    }

    public void trackNewPermissionRequestSuccess(Context context) {
        track("new_permission_request_success", null);
    }

    public void trackNewPermissionRequestFailed(Context context) {
        track("new_permission_request_failed", null);
    }
}
