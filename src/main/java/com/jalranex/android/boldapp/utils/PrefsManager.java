/*
 * Keeps app state in the default shared preferences. Simple values are stored directly and objects
 * as Gson JSON through putJson and getJson. Each write uses apply, so the in-memory value changes
 * at once and the disk write happens in the background. Integer lists are rewritten whole on each
 * change and skip duplicates, and offline clockings form a list keyed by date. Two timestamps
 * throttle refreshes, and some switches combine the build flavor from Flavors with the saved
 * client configuration.
 */
package com.jalranex.android.boldapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalranex.android.boldapp.BuildConfig;
import com.jalranex.android.boldapp.base.bean.OfflineClocking;
import com.jalranex.android.boldapp.configuration.ConfigurationProvider;
import com.jalranex.android.boldapp.usecase.login.LoginActivity;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.bean.clockings.ClockingOptionList;
import com.jalranex.boldapp.api.bean.permission.PermissionsList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Everything the app keeps between runs, in the default shared preferences. Objects are stored as
 * Gson JSON.
 */
public class PrefsManager {

    /**
     * These strings are the preference names on disk. Renaming one leaves the value saved under
     * the old name unread.
     */
    private static final String KEY_USER = "user";
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_STAY_LOGGED = "stayLogged";
    private static final String KEY_LAST_SESSION_TIME = "lastSessionTime";
    private static final String KEY_PUSH_TOKEN = "pushNotificationsToken";
    private static final String KEY_SAVED_EVENTS = "savedEvents";
    private static final String KEY_SAVED_PERMISSIONS = "savedPermissions";
    private static final String KEY_NOT_SEEN_NEW_PERMISSIONS = "notSeenNewPermissions";
    private static final String KEY_NOTIFIED_PERMISSIONS = "notifiedPermissions";
    private static final String KEY_SEEN_MESSAGES = "seenMessages";
    private static final String KEY_OFFLINE_CLOCKINGS = "offlineClockings";
    private static final String KEY_CLOCKING_OPTIONS = "clockingOptions";
    private static final String KEY_MOBILE_CLOCKING_ENABLED = "mobileClockingEnabled";
    private static final String KEY_MENU_OPTIONS_LAST_UPDATE = "menuOptionsLastUpdate";
    private static final String KEY_EXCHANGES_ENABLED = "exchangesEnabled";
    private static final String KEY_SCHEDULE_LAST_UPDATE = "scheduleLastUpdate";
    private static final String KEY_PERSONAL_DATA = "personalData";

    /**
     * The menu options are asked again after 30 minutes, the schedule after 5 minutes.
     */
    private static final long MENU_OPTIONS_DELAY_MILLISECONDS = 30 * 60 * 1000;
    private static final long SCHEDULE_DELAY_MILLISECONDS = 5 * 60 * 1000;

    /**
     * TypeTokens keep the generic element types that erasure removes. Without them Gson would read
     * an ArrayList<Integer> back with Double elements and the other lists with maps instead of
     * beans.
     */
    private static final Type INTEGER_LIST_TYPE = new TypeToken<ArrayList<Integer>>() {
    }.getType();
    private static final Type OFFLINE_CLOCKING_LIST_TYPE = new TypeToken<ArrayList<OfflineClocking>>() {
    }.getType();
    private static final Type EVENTS_MAP_TYPE = new TypeToken<HashMap<String, List<CalendarEvent>>>() {
    }.getType();

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void putJson(Context context, String key, Object value) {
        // A fresh Gson serializes each value. A null value is stored as the text null, which
        // getJson parses back to null.
        prefs(context).edit().putString(key, new Gson().toJson(value)).apply();
    }

    private static <T> T getJson(Context context, String key, Type type) {
        // A missing key returns null without parsing.
        String json = prefs(context).getString(key, null);
        return json == null ? null : new Gson().<T>fromJson(json, type);
    }

    private static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    // USER

    public static void saveUser(Context context, User user) {
        putJson(context, KEY_USER, user);
    }

    /**
     * Returns null when no user is saved.
     */
    public static User loadUser(Context context) {
        return getJson(context, KEY_USER, User.class);
    }

    public static void removeUser(Context context) {
        remove(context, KEY_USER);
    }

    /**
     * Saves the user only when its session was renewed by the last API call.
     */
    public static void saveUserIfChangedSession(Context context, User user) {
        // The flag is cleared on the caller's object before saving, so the stored copy never
        // carries a pending session change. A null user is ignored.
        if (user != null && user.hasChangedSession()) {
            user.setHasChangedSession(false);
            saveUser(context, user);
        }
    }

    // CLIENT IDENTIFIER

    public static void saveIdentifier(Context context, String identifier) {
        prefs(context).edit().putString(KEY_IDENTIFIER, identifier).apply();
    }

    /**
     * Until a client is chosen, the identifier is LoginActivity.TEST.
     */
    public static String getIdentifier(Context context) {
        // A client chosen earlier replaces this default.
        return prefs(context).getString(KEY_IDENTIFIER, LoginActivity.TEST);
    }

    // SESSION

    public static void setStatyLogged(Context context, boolean stayLogged) {
        prefs(context).edit().putBoolean(KEY_STAY_LOGGED, stayLogged).apply();
    }

    public static boolean isStayLoggedEnabled(Context context) {
        // Defaults to false when never set.
        return prefs(context).getBoolean(KEY_STAY_LOGGED, false);
    }

    public static void saveCurrentSessionTime(Context context) {
        prefs(context).edit().putLong(KEY_LAST_SESSION_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * Milliseconds since the last saved session time, or 0 when none was saved yet.
     */
    public static long getTimeSinceLastSession(Context context) {
        long last = prefs(context).getLong(KEY_LAST_SESSION_TIME, 0);
        // Example: a session saved at 1000 ms and checked at 61000 ms gives 60000. A never-saved
        // time gives 0 rather than the time since the epoch.
        return last == 0 ? 0 : System.currentTimeMillis() - last;
    }

    // PUSH NOTIFICATIONS

    public static void savePushNotificationsToken(Context context, String token) {
        prefs(context).edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public static String getPushNotificationsToken(Context context) {
        // An empty string stands for no token, never null.
        return prefs(context).getString(KEY_PUSH_TOKEN, "");
    }

    // CALENDAR EVENTS

    public static void saveEvents(Context context, HashMap<String, List<CalendarEvent>> events) {
        putJson(context, KEY_SAVED_EVENTS, events);
    }

    /**
     * Returns null when no events are saved.
     */
    public static HashMap<String, List<CalendarEvent>> loadSavedEvents(Context context) {
        return getJson(context, KEY_SAVED_EVENTS, EVENTS_MAP_TYPE);
    }

    public static void resetSavedEvents(Context context) {
        remove(context, KEY_SAVED_EVENTS);
    }

    // PERMISSIONS

    public static void savePermissions(Context context, PermissionsList permissions) {
        putJson(context, KEY_SAVED_PERMISSIONS, permissions);
    }

    /**
     * Returns null when no permissions are saved.
     */
    public static PermissionsList loadSavedPermissions(Context context) {
        return getJson(context, KEY_SAVED_PERMISSIONS, PermissionsList.class);
    }

    public static void resetSavedPermissions(Context context) {
        remove(context, KEY_SAVED_PERMISSIONS);
    }

    private static List<Integer> getIntegerList(Context context, String key) {
        List<Integer> list = getJson(context, key, INTEGER_LIST_TYPE);
        // Never null. Each call parses a new list, so a caller's changes are kept only if the list
        // is written back with putJson.
        return list == null ? new ArrayList<Integer>() : list;
    }

    private static void addToIntegerList(Context context, String key, int value) {
        List<Integer> list = getIntegerList(context, key);
        // Example: with [3, 5] stored, adding 5 changes nothing and writes nothing, while adding 7
        // writes [3, 5, 7].
        if (!list.contains(value)) {
            list.add(value);
            putJson(context, key, list);
        }
    }

    /**
     * Remembers a permission whose status changed and that the user has not seen yet.
     */
    public static void addNotSeenNewPermission(Context context, int permissionId) {
        addToIntegerList(context, KEY_NOT_SEEN_NEW_PERMISSIONS, permissionId);
    }

    public static void resetNotSeedNewPermissions(Context context) {
        remove(context, KEY_NOT_SEEN_NEW_PERMISSIONS);
    }

    public static void addNotifiedPermission(Context context, int permissionId) {
        addToIntegerList(context, KEY_NOTIFIED_PERMISSIONS, permissionId);
    }

    public static List<Integer> getNotifiedPermissions(Context context) {
        return getIntegerList(context, KEY_NOTIFIED_PERMISSIONS);
    }

    public static void resetNotifiedPermissions(Context context) {
        remove(context, KEY_NOTIFIED_PERMISSIONS);
    }

    /**
     * Multi-URL builds take the switch from the client's configuration, single-URL builds show
     * permissions.
     */
    public static boolean getShowPermissions(Context context) {
        // Single-URL builds always show permissions.
        return Flavors.isMultiURLEnabled() ? ConfigurationProvider.isShowPermissionsEnabled(context) : true;
    }

    /**
     * Multi-URL builds take the switch from the client's configuration, single-URL builds from
     * BuildConfig.
     */
    public static boolean getShowInterchanges(Context context) {
        // Both switches must be on. The server's switch defaults to true until setExchangesEnabled
        // records it. Example: a configuration that enables exchanges, combined with a server that
        // last answered false, gives false.
        return (Flavors.isMultiURLEnabled() ? ConfigurationProvider.isShowInterchangesEnabled(context) : BuildConfig.IS_EXCHANGES_ENABLED)
                && prefs(context).getBoolean(KEY_EXCHANGES_ENABLED, true);
    }

    /** The server's exchanges switch from the last menu options check. */
    public static void setExchangesEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_EXCHANGES_ENABLED, enabled).apply();
    }

    public static int getColorSecundary(Context context) {
        // Reads the configuration, not these preferences.
        return ConfigurationProvider.getSecondaryColor(context);
    }

    // MESSAGES

    public static void addSeenMessage(Context context, int messageId) {
        addToIntegerList(context, KEY_SEEN_MESSAGES, messageId);
    }

    public static List<Integer> getSeenMessagesList(Context context) {
        return getIntegerList(context, KEY_SEEN_MESSAGES);
    }

    // CLOCKINGS

    /**
     * The date identifies a clocking, so a clocking stored again replaces the one with its date.
     */
    public static void saveOfflineClocking(Context context, OfflineClocking clocking) {
        List<OfflineClocking> list = getOfflineClockingList(context);
        // Example: with clockings dated D1 and D2 stored, saving a new D1 drops the old one and
        // appends the new one, giving D2, D1; the replaced clocking moves to the end.
        removeByDate(list, clocking.getDate());
        list.add(clocking);
        putJson(context, KEY_OFFLINE_CLOCKINGS, list);
    }

    /**
     * Never null: an empty list when nothing is stored.
     */
    public static List<OfflineClocking> getOfflineClockingList(Context context) {
        List<OfflineClocking> list = getJson(context, KEY_OFFLINE_CLOCKINGS, OFFLINE_CLOCKING_LIST_TYPE);
        return list == null ? new ArrayList<OfflineClocking>() : list;
    }

    public static void removeOfflineClocking(Context context, String date) {
        List<OfflineClocking> list = getOfflineClockingList(context);
        removeByDate(list, date);
        // The list is written back even when no clocking had that date.
        putJson(context, KEY_OFFLINE_CLOCKINGS, list);
    }

    private static void removeByDate(List<OfflineClocking> list, String date) {
        Iterator<OfflineClocking> iterator = list.iterator();
        while (iterator.hasNext()) {
            String itemDate = iterator.next().getDate();
            // Null-safe match: a null date removes only clockings whose date is null.
            if (itemDate == null ? date == null : itemDate.equals(date)) {
                iterator.remove();
            }
        }
    }

    public static void resetOfflineClockingList(Context context) {
        remove(context, KEY_OFFLINE_CLOCKINGS);
    }

    public static void saveClockingOptions(Context context, ClockingOptionList clockingOptions) {
        putJson(context, KEY_CLOCKING_OPTIONS, clockingOptions);
    }

    /**
     * Returns null when no options are saved.
     */
    public static ClockingOptionList getSavedClockingOptions(Context context) {
        return getJson(context, KEY_CLOCKING_OPTIONS, ClockingOptionList.class);
    }

    // MENU OPTIONS AND SCHEDULE REFRESH

    public static void setMobileClockingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MOBILE_CLOCKING_ENABLED, enabled).apply();
    }

    public static boolean isMobileClockingEnabled(Context context) {
        // Mobile clocking stays off until a menu options check enables it.
        return prefs(context).getBoolean(KEY_MOBILE_CLOCKING_ENABLED, false);
    }

    public static void setMenuOptionsEnabledUpdated(Context context) {
        prefs(context).edit().putLong(KEY_MENU_OPTIONS_LAST_UPDATE, System.currentTimeMillis()).apply();
    }

    public static boolean mustUpdateMenuOptionsEnabled(Context context) {
        long lastUpdate = prefs(context).getLong(KEY_MENU_OPTIONS_LAST_UPDATE, 0);
        // A never-set timestamp reads as 0, so the first check returns true. At exactly 30 minutes
        // after an update the check is false; it turns true one millisecond later.
        return System.currentTimeMillis() - lastUpdate > MENU_OPTIONS_DELAY_MILLISECONDS;
    }

    public static void setScheduleUpdated(Context context) {
        prefs(context).edit().putLong(KEY_SCHEDULE_LAST_UPDATE, System.currentTimeMillis()).apply();
    }

    public static boolean mustUpdateScheduleInfo(Context context) {
        long lastUpdate = prefs(context).getLong(KEY_SCHEDULE_LAST_UPDATE, 0);
        // Same rule with the 5-minute delay: false at exactly 300000 ms after the last update,
        // true after that.
        return System.currentTimeMillis() - lastUpdate > SCHEDULE_DELAY_MILLISECONDS;
    }

    // USER PROFILE

    /**
     * Keeps the user's personal data (as JSON) that the profile screen shows.
     */
    public static void savePersonalData(Context context, String personalDataJson) {
        // The text is stored as given, without Gson, because it is already JSON. ProfileActivity
        // parses it back with JsonParser.
        prefs(context).edit().putString(KEY_PERSONAL_DATA, personalDataJson).apply();
    }

    /**
     * Returns null when no personal data is saved.
     */
    public static String loadPersonalData(Context context) {
        return prefs(context).getString(KEY_PERSONAL_DATA, null);
    }

    public static void resetSavedUserProfile(Context context) {
        // Clears only the personal data; the saved user and session stay.
        remove(context, KEY_PERSONAL_DATA);
    }
}
