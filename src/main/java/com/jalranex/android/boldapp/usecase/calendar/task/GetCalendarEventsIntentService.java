/*
 * Fetches calendar events for a date range in the background and reports the outcome over
 * EventBus. Callers use launchService, which packs the range as strings and a save flag into an
 * Intent and enqueues it under JOB_ID. onHandleWork parses the range, asks the API client for a
 * map of day keys to event lists, updates the shared CalendarEventCache, persists the map when
 * asked, and posts a GetCalendarEventsEvent. Each failure type becomes a numeric code on that
 * event, which the calendar fragment switches on.
 */
package com.jalranex.android.boldapp.usecase.calendar.task;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalranex.android.boldapp.usecase.calendar.event.GetCalendarEventsEvent;
import com.jalranex.android.boldapp.usecase.calendar.util.CalendarEventCache;
import com.jalranex.android.boldapp.utils.Flavors;
import com.jalranex.android.boldapp.utils.PrefsManager;
import com.jalranex.boldapp.api.APIClient;
import com.jalranex.boldapp.api.bean.User;
import com.jalranex.boldapp.api.bean.calendar.CalendarEvent;
import com.jalranex.boldapp.api.exception.DisabledUserException;
import com.jalranex.boldapp.api.exception.NoInternetException;
import com.jalranex.boldapp.api.exception.ServerDownException;
import com.jalranex.boldapp.api.exception.UnknownErrorException;
import com.jalranex.boldapp.api.exception.WrongCredentialsException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class GetCalendarEventsIntentService extends JobIntentService {

    /**
     * JobIntentService groups work by this id, so it must not clash with the ids of other
     * JobIntentService classes in the app.
     */
    public static final int JOB_ID = 8;
    private static final String EXTRA_DATE_FROM = "extraDateFrom";
    private static final String EXTRA_DATE_TO = "extraDateTo";
    private static final String EXTRA_MUST_SAVE_EVENTS = "extraMustSaveEvents";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GetCalendarEventsIntentService.class, JOB_ID, work);
    }

    /**
     * The date strings must be in a form DateTime.parse accepts, such as Joda's toString output.
     */
    public static void launchService(Context context, String dateFrom, String dateTo, boolean mustSaveEvents) {
        Intent intent = new Intent(context, GetCalendarEventsIntentService.class);
        intent.putExtra(EXTRA_DATE_FROM, dateFrom);
        intent.putExtra(EXTRA_DATE_TO, dateTo);
        intent.putExtra(EXTRA_MUST_SAVE_EVENTS, mustSaveEvents);
        enqueueWork(context, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        User user = PrefsManager.loadUser(this);
        // Without a saved user the work ends and no event is posted.
        if (user == null) {
            return;
        }
        APIClient apiClient = Flavors.getAPIClient(this);

        String dateFromStr = intent.getStringExtra(EXTRA_DATE_FROM);
        String dateToStr = intent.getStringExtra(EXTRA_DATE_TO);
        boolean mustSaveEvents = intent.getBooleanExtra(EXTRA_MUST_SAVE_EVENTS, false);

        DateTime dateFrom = DateTime.parse(dateFromStr);
        DateTime dateTo = DateTime.parse(dateToStr);

        try {
            // Obtain the map of events and send it
            HashMap<String, List<CalendarEvent>> map = apiClient.getCalendarEventsMap(user, dateFrom, dateTo);
            // Hands the client's current user to PrefsManager before any listener sees the result.
            PrefsManager.saveUserIfChangedSession(this, apiClient.myUser);
            GetCalendarEventsEvent event = new GetCalendarEventsEvent(0);
            event.map = map;

            // Only a save request with a non-empty result clears the whole cache and writes the
            // map to preferences; an empty result keeps the existing data.
            if (mustSaveEvents && !map.isEmpty()) {
                CalendarEventCache.removeAll();
                PrefsManager.saveEvents(this, map);
            }

            // The cache is filled here in the worker, so it holds the result even if no subscriber
            // is registered.
            for (Map.Entry<String, List<CalendarEvent>> e : map.entrySet()) {
                CalendarEventCache.addEventsList(e.getKey(), e.getValue());
            }

            EventBus.getDefault().post(event);
        } catch (WrongCredentialsException e) {
            postEvent(e, 1);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (DisabledUserException e) {
            postEvent(e, 7);
        } catch (ServerDownException e) {
            postEvent(e, 2);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (UnknownErrorException e) {
            postEvent(e, 4);
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (NoInternetException e) {
            postEvent(e, 3);
        } catch (Exception e) {
            postEvent(e, 4);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Failure events carry the exception but no map.
     */
    private void postEvent(Exception ex, int code) {
        GetCalendarEventsEvent event = new GetCalendarEventsEvent(code);
        event.exception = ex;
        EventBus.getDefault().post(event);
    }
}
